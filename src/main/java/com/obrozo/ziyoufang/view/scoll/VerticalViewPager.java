/*
 * Scrolls by moving the group's own scroll position while each child is laid out at position times
 * height, so scrollY divided by height gives the page. populate keeps the pages in step with
 * curItem, and touch handling turns vertical drags into scrollTo calls clamped to the page range.
 * On release a target page goes to setCurrentItem, which starts a Scroller whose steps
 * computeScroll applies frame by frame. The listener hears scroll offsets, changes between idle,
 * dragging and settling, and page selection.
 */
package com.obrozo.ziyoufang.view.scoll;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pager whose pages are stacked vertically, each as tall as the pager. Dragging up or down moves
 * between neighbouring pages; on release it settles on the nearer page, or on the next one in the
 * direction of a fling. Only the current page and its two neighbours are kept in the layout.
 */
public class VerticalViewPager extends ViewGroup {
	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	private PagerAdapter adapter;
	private OnPageChangeListener listener;
	/** Page keys from instantiateItem, by position. */
	private final SparseArray<Object> items = new SparseArray<Object>();
	private int curItem = 0;
	private int scrollState = SCROLL_STATE_IDLE;
	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop, minFlingVelocity;
	private float initialX, initialY, lastMotionY;
	private boolean isBeingDragged;

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		// Four times the system minimum, so only a clearly fast flick overrides the halfway rule
		// on release.
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
	}

	public void setAdapter(PagerAdapter adapter) {
		if (this.adapter != null) {
			// The old adapter's pages are destroyed while their keys are still known, before the
			// map is cleared.
			for (int i = 0; i < items.size(); i++) {
				this.adapter.destroyItem(this, items.keyAt(i), items.valueAt(i));
			}
		}
		items.clear();
		this.adapter = adapter;
		curItem = 0;
		scroller.abortAnimation();
		scrollTo(0, 0);
		populate();
		requestLayout();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	public int getCurrentItem() {
		return curItem;
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		// Out-of-range requests are clamped; for example, 7 with 5 pages becomes 4.
		item = Math.max(0, Math.min(item, adapter.getCount() - 1));
		boolean changed = item != curItem;
		curItem = item;
		// Runs before scrolling so the target page and its neighbours exist before they come into
		// view.
		populate();
		if (smoothScroll) {
			// Uses the current height, so before the first layout this target is 0; onLayout then
			// jumps to curItem once the size changes.
			smoothScrollTo(item * getHeight());
		} else {
			scroller.abortAnimation();
			scrollTo(0, item * getHeight());
			pageScrolled();
			setScrollState(SCROLL_STATE_IDLE);
		}
		// onPageSelected fires right away, before a smooth scroll has finished.
		if (changed && listener != null) {
			listener.onPageSelected(item);
		}
	}

	/**
	 * Instantiates the pages next to the current one and destroys those further away.
	 */
	private void populate() {
		if (adapter == null) {
			return;
		}
		for (int i = items.size() - 1; i >= 0; i--) {
			int position = items.keyAt(i);
			if (Math.abs(position - curItem) > 1 || position >= adapter.getCount()) {
				adapter.destroyItem(this, position, items.valueAt(i));
				items.removeAt(i);
			}
		}
		// With no pages, last is -1 and nothing is added; at curItem 0, only pages 0 and 1 are
		// created.
		int last = Math.min(curItem + 1, adapter.getCount() - 1);
		for (int position = Math.max(0, curItem - 1); position <= last; position++) {
			if (items.get(position) == null) {
				items.put(position, adapter.instantiateItem(this, position));
			}
		}
	}

	private int positionOf(View child) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first key the adapter matches, or -1 for a child with no key, and
			// onLayout then skips that child.
			if (adapter.isViewFromObject(child, items.valueAt(i))) {
				return items.keyAt(i);
			}
		}
		return -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int position = positionOf(child);
			if (position >= 0) {
				// At height 800, page 2 covers 1600 to 2400 and fills the view when scrollY is
				// 1600.
				child.layout(0, position * height, width, (position + 1) * height);
			}
		}
		// Realigns to the current page after a size change, but not during an animation or a drag,
		// which are moving the scroll position themselves.
		if (changed && scroller.isFinished() && !isBeingDragged) {
			scrollTo(0, curItem * height);
		}
	}

	private void smoothScrollTo(int y) {
		int dy = y - getScrollY();
		if (dy == 0) {
			setScrollState(SCROLL_STATE_IDLE);
			return;
		}
		setScrollState(SCROLL_STATE_SETTLING);
		scroller.startScroll(0, getScrollY(), 0, dy, 400);
		postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// Called during drawing: each step scrolls, reports the offset and asks for another
			// frame until the Scroller finishes.
			scrollTo(0, scroller.getCurrY());
			pageScrolled();
			postInvalidateOnAnimation();
		} else if (scrollState == SCROLL_STATE_SETTLING) {
			// The first frame that finds the animation done reports idle.
			setScrollState(SCROLL_STATE_IDLE);
		}
	}

	private void pageScrolled() {
		int height = getHeight();
		if (listener == null || height == 0) {
			return;
		}
		// A scroll of 1200 at height 800 gives page 1 with 400 px, an offset of 0.5.
		int position = getScrollY() / height;
		int offsetPixels = getScrollY() - position * height;
		listener.onPageScrolled(position, offsetPixels / (float) height, offsetPixels);
	}

	private void setScrollState(int state) {
		if (scrollState != state) {
			scrollState = state;
			if (listener != null) {
				listener.onPageScrollStateChanged(state);
			}
		}
	}

	/**
	 * Starts a drag once the finger has moved more than the touch slop, mostly vertically.
	 */
	private void checkStartDrag(MotionEvent event) {
		float dx = Math.abs(event.getX() - initialX), dy = Math.abs(event.getY() - initialY);
		// Moves that are mostly horizontal are left to the children or the parent.
		if (dy > touchSlop && dy > dx) {
			isBeingDragged = true;
			lastMotionY = event.getY();
			setScrollState(SCROLL_STATE_DRAGGING);
			if (getParent() != null) {
				// Stops ancestors, such as a scrolling parent, from taking the rest of this
				// gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getCount() == 0) {
			return false;
		}
		trackVelocity(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				initialX = event.getX();
				initialY = lastMotionY = event.getY();
				// A touch during settling catches the page where it is.
				isBeingDragged = scrollState == SCROLL_STATE_SETTLING;
				if (isBeingDragged) {
					scroller.abortAnimation();
					setScrollState(SCROLL_STATE_DRAGGING);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!isBeingDragged) {
					checkStartDrag(event);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				break;
		}
		// Returning true takes the gesture from the child, and later events go to onTouchEvent.
		return isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getCount() == 0) {
			return false;
		}
		trackVelocity(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				initialX = event.getX();
				// Reached when no child took the down event, so a drag can start here.
				initialY = lastMotionY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!isBeingDragged) {
					checkStartDrag(event);
				}
				if (isBeingDragged) {
					int maxY = (adapter.getCount() - 1) * getHeight();
					// Adds lastMotionY minus the new y, so a finger moving up by 30 px raises
					// scrollY by 30 and shows more of the next page.
					int y = (int) (getScrollY() + lastMotionY - event.getY());
					lastMotionY = event.getY();
					scrollTo(0, Math.max(0, Math.min(y, maxY)));
					pageScrolled();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isBeingDragged) {
					velocityTracker.computeCurrentVelocity(1000);
					float velocity = velocityTracker.getYVelocity();
					// At least 1, so the divisions below never divide by zero.
					int height = Math.max(1, getHeight());
					int page = getScrollY() / height;
					float offset = (getScrollY() - page * height) / (float) height;
					int target;
					if (Math.abs(velocity) > minFlingVelocity) {
						// A finger moving up (negative velocity) shows the next page.
						target = velocity < 0 ? page + 1 : page;
					} else {
						// Past halfway goes forward: an offset of 0.6 from page 2 targets page 3,
						// and anything less stays on page 2.
						target = offset > 0.5f ? page + 1 : page;
					}
					// A release never settles more than one page away from curItem.
					target = Math.max(curItem - 1, Math.min(target, curItem + 1));
					setCurrentItem(target, true);
				}
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (isBeingDragged) {
					setCurrentItem(curItem, true);
				}
				endDrag();
				break;
		}
		return true;
	}

	private void trackVelocity(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	private void endDrag() {
		isBeingDragged = false;
		if (velocityTracker != null) {
			// Recycled after each gesture; trackVelocity obtains a fresh one on the next event.
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
