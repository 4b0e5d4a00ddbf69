/*
 * Converts dp to pixels with the context's display density.
 */
package com.obrozo.ziyoufang.utils.display;

import android.content.Context;

/**
 * Unit conversions for the screen.
 */
public class DisplayUtils {

    /**
     * dp to px, rounded as SwitchPreferenceView and WiperSwitch do.
     */
    public static int dipTopx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // which gives 5.
        return (int) (dp * density + 0.5f);
    }
}
