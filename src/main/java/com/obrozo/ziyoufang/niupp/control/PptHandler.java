/*
 * Main-thread handler of ActivityChoosePpt. It reads only message 3 and the "listener" and "text"
 * values in its Bundle, and ignores every other what.
 */
package com.obrozo.ziyoufang.niupp.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles on the main thread message 3 of ActivityChoosePpt.postMessage: the refresh ends, the grid
 * is redrawn when "listener" is true, and "text", if any, is shown as a toast.
 */
class PptHandler extends Handler {
    private final ActivityChoosePpt activity;

    PptHandler(ActivityChoosePpt activity) {
        // Bound to the main looper, so it can touch views even when messages come from a request
        // thread.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 3) {
            return;
        }
        activity.refreshLayout.setRefreshing(false);
        // "listener" false, from a failed or bad load, stops the spinner without redrawing the old
        // rows.
        if (msg.getData().getBoolean("listener")) {
            activity.adapter.notifyDataSetChanged();
        }
        String text = msg.getData().getString("text");
        if (text != null) {
            activity.showToast(text);
        }
    }
}
