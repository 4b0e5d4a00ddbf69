/*
 * Triggers loading of more list items as the user scrolls near the end of a list inside a
 * PtrFrameLayout. onLoad is called once, and the loading flag then blocks further calls until the
 * caller runs loadComplete. setCanLoad(false) stops triggering altogether.
 */
package com.obrozo.ziyoufang.utils.listUtils;

import android.widget.AbsListView;

import com.obrozo.ziyoufang.utils.display.ControlLimit;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * 按需加载的实现，可以预加载页面
 */

public class LoadMoreListener implements AbsListView.OnScrollListener {

    private PtrFrameLayout refreshView;
    private boolean loading = false;
    private OnLoadListener onLoadListener;
    private boolean canLoad = true;
    /**
     * How many rows before the end may remain unseen when loading starts; a larger value loads
     * earlier.
     */
    private int loadRemainCount = 1;

    public LoadMoreListener(PtrFrameLayout refreshView) {
        this.refreshView = refreshView;
    }

    public LoadMoreListener withOnLoadListener(OnLoadListener onloadListener) {
        this.onLoadListener = onloadListener;
        return this;
    }

    public void loadComplete() {
        loading = false;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setCanLoad(boolean canLoad) {
        this.canLoad = canLoad;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (ControlLimit.controlTooFastOnScroll()) {// 高频调用限制
            return;
        }


        // Skips the check until the list shows a row (the first call comes before any layout, when
        // only a header may be counted), and when the whole list fits on screen.
        if (canLoad && visibleItemCount > 0 && visibleItemCount < totalItemCount) {
            // With 10 as the first visible row, 8 visible, 1 remaining and 19 in total, 10+8+1=19
            // reaches the total and a load starts.
            if (firstVisibleItem + visibleItemCount + loadRemainCount >= totalItemCount) {
                if (!refreshView.isRefreshing()) {
                    if (!loading) {
                        if (onLoadListener != null) {
                            // Set before calling out, so scroll events during onLoad cannot start
                            // a second load.
                            loading = true;
                            onLoadListener.onLoad(this);
                        }
                    }
                }

            }
        }
    }

    /**
     * 设置距离底端剩余多少项外加载更多
     */
    public void setLoadRemainCount(int loadRemainCount) {
        this.loadRemainCount = loadRemainCount;
    }
}
