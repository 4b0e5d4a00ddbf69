// Stand-in written for this project (not the push SDK's code): a push service with no network
// side. It keeps what the app registers (alias, tags, notification builders) for this process.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class JPushInterface {
    private static boolean debugMode;
    private static Context appContext;
    private static String alias;
    private static Set<String> tags = new LinkedHashSet<String>();
    private static final Map<Integer, BasicPushNotificationBuilder> builders =
            new HashMap<Integer, BasicPushNotificationBuilder>();

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        log("init " + appContext.getPackageName());
    }

    public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
        JPushInterface.alias = alias;
        // Null tags throw here, where the push SDK takes null as leaving the tags unchanged;
        // nothing is sent to a server.
        JPushInterface.tags = new LinkedHashSet<String>(tags);
        log("alias " + alias + ", tags " + JPushInterface.tags);
    }

    public static void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
        builders.put(id, builder);
        log("notification builder " + id);
    }

    private static void log(String message) {
        if (debugMode) {
            Log.d("JPush", message);
        }
    }
}
