/*
 * Fans a list's scroll callbacks out to several listeners, forwarding both callbacks to each
 * registered listener in the order they were added.
 */
package com.obrozo.ziyoufang.utils.adapter;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class ScrollListenerContainer implements OnScrollListener {
    private List<OnScrollListener> innerListeners;

    /**
     * Registers l as the first listener. A null l is stored and fails on the first forwarded
     * callback.
     */
    public ScrollListenerContainer(OnScrollListener l) {
        if (innerListeners == null) {
            innerListeners = new ArrayList<OnScrollListener>();
        }
        innerListeners.add(l);
    }

    public ScrollListenerContainer() {
        innerListeners = new ArrayList<OnScrollListener>();
    }

    /**
     * A listener added while a callback is being forwarded changes the list during iteration,
     * which ArrayList's iterator rejects with ConcurrentModificationException.
     */
    public void addScrollListener(OnScrollListener l) {
        innerListeners.add(l);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (innerListeners != null) {
            for (OnScrollListener l : innerListeners) {
                l.onScrollStateChanged(view, scrollState);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (innerListeners != null) {
            for (OnScrollListener l : innerListeners) {
                l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }


}
