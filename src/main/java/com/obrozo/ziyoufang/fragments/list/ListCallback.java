package com.obrozo.ziyoufang.fragments.list;

/**
 * Told by a list each time a page of data has been shown.
 */
public interface ListCallback {
    /**
     * @param count rows the list shows now
     */
    void onLoaded(int count);
}
