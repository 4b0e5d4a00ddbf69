/*
 * Routes the push service's broadcasts by action; any other action is ignored. A received message
 * is forwarded only while ActivityMain reports itself in front. An opened notification starts
 * ActivityMain. Both carry the push extras under ActivityMain.KEY_EXTRAS.
 */
package com.obrozo.ziyoufang.niupp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's receiver of the push service. A custom message is handed to the main screen as its
 * MESSAGE_RECEIVED_ACTION broadcast while that screen is in front; a tapped notification opens the
 * main screen with the push extras ("extras"), which opens the npp they name.
 */
public class PushReceiver extends BroadcastReceiver {
    // The push service's intent actions and extras (JPushInterface's names), as the manifest's
    // receiver entry lists them.
    static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read before the branch because both actions pass the same extras on; it is null when the
        // push carried none.
        String extras = intent.getStringExtra(EXTRA_EXTRA);
        if (ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            // A message that arrives while the main screen is not in front is dropped, not queued.
            if (ActivityMain.isForeground) {
                Intent message = new Intent(ActivityMain.MESSAGE_RECEIVED_ACTION);
                message.putExtra(ActivityMain.KEY_MESSAGE, intent.getStringExtra(EXTRA_MESSAGE));
                message.putExtra(ActivityMain.KEY_EXTRAS, extras);
                context.sendBroadcast(message);
            }
        } else if (ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Intent main = new Intent(context, ActivityMain.class);
            main.putExtra(ActivityMain.KEY_EXTRAS, extras);
            // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP
            // closes any screens above an existing main screen.
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(main);
        }
    }
}
