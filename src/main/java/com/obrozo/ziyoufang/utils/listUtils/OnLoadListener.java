/*
 * Single-method callback whose onLoad receives a LoadMoreListener instance.
 */
package com.obrozo.ziyoufang.utils.listUtils;

public interface OnLoadListener {
    public void onLoad(LoadMoreListener loadMoreListener);
}
