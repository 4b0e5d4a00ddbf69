/*
 * Adds load-more to the support pull-to-refresh layout. The first AbsListView child is found at
 * layout time and gets this layout as its scroll listener. dispatchTouchEvent records where the
 * finger went down and where it last was, before any child or the refresh logic sees the event.
 * loadIfReady runs on finger up and on every scroll, so a fling that reaches the end after release
 * still counts. It marks loading, adds the ListView footer and calls the listener; the caller ends
 * the load with setLoading(false).
 */
package com.obrozo.ziyoufang.view.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;

/**
 * The support pull-to-refresh layout plus load more: pulling up at the end of the list inside it
 * calls the OnLoadListener. While loading, a ListView shows a "loading" footer.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout
		implements AbsListView.OnScrollListener {
	private final int touchSlop;
	private AbsListView listView;
	private TextView footer;
	private OnLoadListener onLoadListener;
	private boolean loading = false;
	private boolean canLoad = true;
	/** Whether a list shorter than the screen may load more. */
	private boolean loadNoFull = true;
	private float downY, lastY;

	public interface OnLoadListener {
		void onLoad();
	}

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnLoadListener(OnLoadListener listener) {
		onLoadListener = listener;
	}

	public void setCanLoad(boolean canLoad) {
		this.canLoad = canLoad;
	}

	public void setLoadNoFull(boolean loadNoFull) {
		this.loadNoFull = loadNoFull;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
		findListView();
		if (listView instanceof ListView) {
			ListView list = (ListView) listView;
			// The footer is built once and reused, so removing it before the optional add never
			// leaves two copies.
			if (footer == null) {
				footer = new TextView(getContext());
				footer.setText(R.string.loading);
				footer.setGravity(Gravity.CENTER);
				int padding = (int) (12 * getResources().getDisplayMetrics().density);
				footer.setPadding(padding, padding, padding, padding);
			}
			list.removeFooterView(footer);
			if (loading) {
				// Added as not selectable, so tapping the loading row does nothing.
				list.addFooterView(footer, null, false);
			}
		}
	}

	public boolean isLoading() {
		return loading;
	}

	private void findListView() {
		// Only the first AbsListView among the direct children is used, and it is found once;
		// registering replaces whatever scroll listener the list had.
		if (listView != null) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AbsListView) {
				listView = (AbsListView) child;
				listView.setOnScrollListener(this);
				return;
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Children are in place by layout time, so the list is found here even if setLoading is
		// never called.
		findListView();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				lastY = event.getY();
				loadIfReady();
				break;
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		loadIfReady();
	}

	/**
	 * Loads when the user pulled up at the last row, loading is allowed and nothing is running.
	 */
	private void loadIfReady() {
		// downY minus lastY is how far the finger moved up: with a slop of 16, pressing at 800 and
		// reaching 780 gives 20 and passes.
		if (listView == null || onLoadListener == null || !canLoad || loading || isRefreshing()
				|| downY - lastY < touchSlop) {
			return;
		}
		int count = listView.getCount();
		if (count == 0 || listView.getLastVisiblePosition() != count - 1) {
			return;
		}
		View last = listView.getChildAt(listView.getChildCount() - 1);
		// The list counts as full when it has scrolled past its first row or its last row reaches
		// the bottom padding edge; a shorter list loads only when loadNoFull is set.
		boolean full = listView.getFirstVisiblePosition() > 0
				|| (last != null && last.getBottom() >= listView.getHeight() - listView.getPaddingBottom());
		if (!full && !loadNoFull) {
			return;
		}
		// One pull loads one page.
		lastY = downY;
		// Loading is set before the listener runs, so an onLoad that finishes at once can clear it
		// again with setLoading(false).
		setLoading(true);
		onLoadListener.onLoad();
	}
}
