/*
 * Base for fragments that show an AbsListView with an optional pull-to-refresh frame and an
 * optional empty view, with subclasses supplying the ids, adapter and click listeners. findView
 * looks up the views and setView then wires the adapter, listeners and refresh settings onto them,
 * so findView must run first because setView uses listView directly. All scroll listeners are
 * collected in one ScrollListenerContainer that is set on the list view. When a refresh frame
 * exists, a LoadMoreListener is added to that container and calls back onLoad on this fragment.
 * endCreateView may then start a refresh.
 */
package com.obrozo.ziyoufang.fragments.list;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.obrozo.ziyoufang.fragments.BaseFragment;
import com.obrozo.ziyoufang.utils.adapter.AddScrollListenerAccessor;
import com.obrozo.ziyoufang.utils.adapter.ScrollListenerContainer;
import com.obrozo.ziyoufang.utils.listUtils.LoadMoreListener;
import com.obrozo.ziyoufang.utils.listUtils.OnLoadListener;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public abstract class BaseListFragment extends BaseFragment
        implements AddScrollListenerAccessor, PtrHandler, OnLoadListener {

    protected AbsListView listView;
    protected View emptyView;
    protected PtrFrameLayout refreshView;
    protected BaseAdapter adapter;
    private ScrollListenerContainer onScrollListener;
    private LoadMoreListener loadMoreListener;

    @Override
    public void addOnScrollListener(AbsListView.OnScrollListener l) {
        if (onScrollListener == null) {
            onScrollListener = new ScrollListenerContainer();
        }
        onScrollListener.addScrollListener(l);
    }

    @Override
    protected void findView(View view) {
        findOtherView(view);
        listView = (AbsListView) findViewById(listViewId());
        // An id of zero or below skips the lookup and leaves the field null; for example,
        // emptyViewId returning -1 means no empty view is used.
        if (refreshViewId() > 0) {
            refreshView = (PtrFrameLayout) findViewById(refreshViewId());
        }
        if (emptyViewId() > 0) {
            emptyView = findViewById(emptyViewId());
        }
    }

    @Override
    protected void setView(View view) {
        // Subclass views are prepared before the adapter is created and set, so a header added in
        // setOtherView is in place before setAdapter.
        setOtherView(view);
        adapter = createAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(getItemClickListener());
        listView.setOnItemLongClickListener(getItemLongClickListener());

        if (emptyView != null) {
            listView.setEmptyView(emptyView);
        }

        if (refreshView != null) {
            if (refreshView instanceof PtrClassicFrameLayout) {
                ((PtrClassicFrameLayout) refreshView).setLastUpdateTimeRelateObject(this);
            }
            refreshView.setResistance(1.7f);
            refreshView.setRatioOfHeaderHeightToRefresh(1.2f);
            refreshView.setDurationToClose(200);
            refreshView.setDurationToCloseHeader(1000);
            refreshView.setPullToRefresh(false);
            refreshView.setKeepHeaderWhenRefresh(true);
            // Routes checkCanDoRefresh and onRefreshBegin for this frame to this fragment.
            refreshView.setPtrHandler(this);
        }
        if (onScrollListener == null) {
            onScrollListener = new ScrollListenerContainer();
        }
        // Load-more exists only alongside a refresh frame; without one, setCanLoad does nothing
        // and scrolling here does not trigger onLoad.
        if (refreshView != null) {
            loadMoreListener = new LoadMoreListener(refreshView).withOnLoadListener(this);
            loadMoreListener.setLoadRemainCount(2);
            onScrollListener.addScrollListener(loadMoreListener);
        }

        if (onScrollListener != null) {
            listView.setOnScrollListener(onScrollListener);
        }
    }

    @Override
    protected void endCreateView() {
        if (refreshOnEndCreateView() && refreshView != null) {
            refreshView.autoRefresh();
        }
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return (loadMoreListener != null && loadMoreListener.isLoading()) ? false
                : PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
    }

    protected abstract int listViewId();

    protected abstract int refreshViewId();

    protected abstract int emptyViewId();

    protected abstract boolean refreshOnEndCreateView();

    protected abstract BaseAdapter createAdapter();

    protected abstract AdapterView.OnItemClickListener getItemClickListener();

    protected abstract AdapterView.OnItemLongClickListener getItemLongClickListener();

    protected abstract void findOtherView(View view);

    protected abstract void setOtherView(View view);

    protected void setCanLoad(boolean canLoad) {
        if (loadMoreListener != null) {
            loadMoreListener.setCanLoad(canLoad);
        }
    }

}
