/*
 * Lets the user swipe an activity away from its left edge. attachToActivity puts this layout
 * between the window's decor view and its content. ViewDragHelper is fed every touch event and
 * captures the content only when a drag starts at the left edge. On release the content settles
 * either back to 0 or out to the full width, computeScroll drives that settling frame by frame,
 * and reaching the full width finishes the activity.
 */
package com.obrozo.ziyoufang.view.swipe;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps an activity's content; dragging the content to the right past a third of the width (or
 * flinging it right) slides it out and finishes the activity, otherwise it slides back.
 */
public class SwipeBackLayout extends FrameLayout {
	private final ViewDragHelper dragHelper;
	private Activity activity;
	private View content;

	public SwipeBackLayout(Context context) {
		this(context, null);
	}

	public SwipeBackLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragHelper = ViewDragHelper.create(this, new DragCallback());
		dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
	}

	/**
	 * Moves the window's content into this layout and puts this layout in its place. Called before
	 * setContentView, the later content still goes into android.R.id.content inside this layout.
	 */
	public void attachToActivity(Activity activity) {
		this.activity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		content = decor.getChildAt(0);
		// The content is removed from the decor first because a view that still has a parent
		// cannot be added to another.
		decor.removeView(content);
		addView(content);
		decor.addView(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Before attachToActivity there is no content, so touches pass straight through.
		return content != null && dragHelper.shouldInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (content == null) {
			return super.onTouchEvent(event);
		}
		dragHelper.processTouchEvent(event);
		return true;
	}

	@Override
	public void computeScroll() {
		// Each call moves the settling view one step, and posting the next frame keeps it going
		// until the helper reports that the view has arrived.
		if (dragHelper.continueSettling(true)) {
			postInvalidateOnAnimation();
		}
	}

	private class DragCallback extends ViewDragHelper.Callback {
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Touching the child never captures it; only onEdgeDragStarted does, so drags that
			// start away from the edge stay with the content's own views.
			return false;
		}

		@Override
		public void onEdgeDragStarted(int edgeFlags, int pointerId) {
			dragHelper.captureChildView(content, pointerId);
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return getWidth();
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			// Keeps the content between its resting place and just off the right edge: with width
			// 1080, left -40 becomes 0 and 1200 becomes 1080.
			return Math.max(0, Math.min(left, getWidth()));
		}

		@Override
		public void onViewReleased(View child, float xvel, float yvel) {
			// Closes on a fast rightward fling or when more than a third is out; with width 1080,
			// left 361 closes and 360 slides back.
			boolean close = xvel > dragHelper.getMinVelocity() * 4 || child.getLeft() > getWidth() / 3;
			dragHelper.settleCapturedViewAt(close ? getWidth() : 0, 0);
			invalidate();
		}

		@Override
		public void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
			// The position stays at the full width once settling ends, so isFinishing stops a
			// second finish; the zero transition skips an exit animation after the content has
			// already slid away.
			if (left >= getWidth() && activity != null && !activity.isFinishing()) {
				activity.finish();
				activity.overridePendingTransition(0, 0);
			}
		}
	}
}
