// Stand-in written for this project (not the share SDK's code): the SDK's lifetime. It keeps the
// application context between initSDK and stopSDK; there is no share service behind it.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    private static Context appContext;

    public static void initSDK(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void stopSDK(Context context) {
        appContext = null;
    }
}
