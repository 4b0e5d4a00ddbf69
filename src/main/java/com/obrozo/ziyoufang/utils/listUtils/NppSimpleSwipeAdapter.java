/*
 * Thin subclass of NppBaseSwipeAdapter that adds nothing and only forwards its constructor
 * arguments.
 */
package com.obrozo.ziyoufang.utils.listUtils;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class NppSimpleSwipeAdapter extends NppBaseSwipeAdapter {

    public NppSimpleSwipeAdapter(Context context, List<? extends Map<String, ?>> data, int resource, int swipeResource, int[] bottomButtonId, String[] from, int[] to, int[] buttonPosition) {
        super(context, data, resource, swipeResource, bottomButtonId, from, to, buttonPosition);
    }

    /**
     * Same as the other constructor but without buttonPosition, forwarding to the matching base
     * constructor.
     */
    public NppSimpleSwipeAdapter(Context context,
                                 List<? extends Map<String, ?>> data, int resource,
                                 int swipeResource, int[] bottomButtonId, String[] from, int[] to) {
        super(context, data, resource, swipeResource, bottomButtonId, from, to);
    }
}
