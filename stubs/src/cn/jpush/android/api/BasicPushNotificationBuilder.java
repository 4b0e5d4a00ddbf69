// Stand-in written for this project (not the push SDK's code): the notification style that
// JPushInterface keeps under a builder id.
package cn.jpush.android.api;

import android.app.Notification;
import android.content.Context;

/**
 * Fields only: unlike the SDK's builder, nothing here ever builds a notification from them.
 */
public class BasicPushNotificationBuilder {
    public int statusBarDrawable;
    public int notificationFlags = Notification.FLAG_AUTO_CANCEL;
    public int notificationDefaults = Notification.DEFAULT_ALL;
    final Context context;

    public BasicPushNotificationBuilder(Context context) {
        this.context = context;
    }
}
