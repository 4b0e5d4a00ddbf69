/*
 * Exposes a way to attach an additional list scroll listener to an implementer.
 */
package com.obrozo.ziyoufang.utils.adapter;

import android.widget.AbsListView;

public interface AddScrollListenerAccessor {
    void addOnScrollListener(AbsListView.OnScrollListener l);
}
