/*
 * Keeps one shared instance that remembers the window brightness seen when it was created. Dimming
 * sets a changed flag and writes a fraction to the window, and restoring writes the remembered
 * value back only while that flag is set. release restores the brightness and then clears the
 * shared instance, so the next getInstance reads the brightness afresh.
 */
package com.obrozo.ziyoufang.utils.display;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Dims the control screen and brings it back. The brightness is set on the activity's window
 * (0-255, like the system setting), so it overrides automatic brightness while it is set and
 * needs no permission. The brightness the window had before the first dimming is kept and put
 * back by setToOldBrightness and release.
 * Calls may come from a timer thread: the window is always changed on the UI thread.
 */
public class BrightnessUtils {

    private static BrightnessUtils instance;

    /**
     * Window brightness before dimming; BRIGHTNESS_OVERRIDE_NONE follows the system.
     */
    private float oldBrightness;
    private boolean changed;

    private BrightnessUtils(Activity activity) {
        // Read once, when the shared instance is created; activities passed to later getInstance
        // calls do not change it.
        oldBrightness = activity.getWindow().getAttributes().screenBrightness;
    }

    public static synchronized BrightnessUtils getInstance(Activity activity) {
        if (instance == null) instance = new BrightnessUtils(activity);
        return instance;
    }

    /**
     * @param brightness 0-255, e.g. 1 for an almost black screen
     */
    public void setNotAutoAndBrightness(Activity activity, int brightness) {
        changed = true;
        // Window brightness is a fraction from 0 to 1, so 255 maps to 1.0 and 1 maps to about
        // 0.004.
        setWindowBrightness(activity, brightness / 255f);
    }

    /**
     * Puts back the brightness from before the dimming; nothing happens when not dimmed.
     */
    public void setToOldBrightness(Activity activity) {
        if (!changed) return;
        // The flag is cleared before the queued write, so a second call made before the UI thread
        // runs it returns early.
        changed = false;
        setWindowBrightness(activity, oldBrightness);
    }

    /**
     * Restores the brightness and drops the shared instance, so the next screen starts afresh.
     */
    public void release(Activity activity) {
        setToOldBrightness(activity);
        synchronized (BrightnessUtils.class) {
            // Clears the field only if it still holds this instance, so a late release does not
            // drop a newer one.
            if (instance == this) instance = null;
        }
    }

    private static void setWindowBrightness(final Activity activity, final float value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.screenBrightness = value;
                activity.getWindow().setAttributes(lp);
            }
        });
    }
}
