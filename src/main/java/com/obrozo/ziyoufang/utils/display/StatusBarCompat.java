/*
 * Sets the status bar colour of an activity's window from a colour resource, on Lollipop and later
 * only; older versions are left untouched.
 */
package com.obrozo.ziyoufang.utils.display;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.obrozo.ziyoufang.R;

/**
 * Tints the status bar with the app's main colour, so it matches the action bar.
 */
public class StatusBarCompat {

    public static void compat(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // setStatusBarColor takes effect only when the translucent flag is off and the window
            // draws the system bar backgrounds.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.niupp_main_color));
        }
    }
}
