/*
 * Connects the grid's pull-down gesture to ActivityChoosePpt.loadPpts; PptHandler stops the
 * spinner once the load ends.
 */
package com.obrozo.ziyoufang.niupp.control;

import com.obrozo.ziyoufang.view.swipe.SwipeRefreshLayout;

/**
 * Pulling the grid down loads the PPT list again.
 */
class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final ActivityChoosePpt activity;

    RefreshListener(ActivityChoosePpt activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.loadPpts();
    }
}
