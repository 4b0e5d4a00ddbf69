/*
 * Builds a paged guide in a ScrollLayout, with one full-size, light-grey page per drawable
 * resource. The last page also holds a transparent button anchored near its bottom. An inner
 * ImageLoader keeps images set only on the current page and its neighbours. A page-change listener
 * calls the loader on each switch and enables the button only on the last page. Clicking the
 * button releases the loader's images and then notifies the optional ClickListener set through
 * setClickListener.
 */
package com.obrozo.ziyoufang.view.scoll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.display.DisplayUtils;

import java.util.List;

public class UserGuideView extends ScrollLayout implements ActivityString,
		View.OnClickListener {

	/**
	 * Page images in order; the array length sets the page count, and the page for the last entry
	 * gets the button.
	 */
	private int[] guideId = { R.drawable.guide1, R.drawable.guide2,
			R.drawable.guide3, R.drawable.guide4 };
	private ImageView[] imageViews;
	private int len;
	private Button button;
	private ImageLoader imageLoader;
	private ClickListener clickListener;

	public void setClickListener(ClickListener l) {
		clickListener = l;
	}

	public UserGuideView(Context context) {
		super(context);
		init(context);
	}

	public UserGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UserGuideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@SuppressWarnings("deprecation")
	private void init(Context context) {
		len = guideId.length;
		imageViews = new ImageView[len];

		for (int i = 0; i < len; i++) {
			ImageView imageView = new ImageView(context);
			ViewGroup viewGroup;
			// Only the last page uses a RelativeLayout, so the button can be pinned to the bottom
			// centre; sizes and margin are converted from dp to pixels.
			if (i != len - 1) {
				viewGroup = new FrameLayout(context);
				viewGroup.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			} else {
				button = new Button(context);
				button.setBackgroundDrawable(null);
				// Stays disabled until the listener reports the last page, so the button cannot
				// fire earlier.
				button.setEnabled(false);
				button.setOnClickListener(this);
				RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(
						DisplayUtils.dipTopx(context, 309),
						DisplayUtils.dipTopx(context, 48));
				buttonParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				buttonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
				buttonParam.setMargins(0, 0, 0,
						DisplayUtils.dipTopx(context, 6.5f));

				viewGroup = new RelativeLayout(context);
				viewGroup.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				((RelativeLayout) viewGroup).addView(button, buttonParam);
			}
			viewGroup.setBackgroundColor(Color.rgb(243, 243, 243));
			viewGroup.addView(imageView, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			addView(viewGroup, new android.view.ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			imageViews[i] = imageView;
		}
		// The loader shares this same array. The first display at index 1 loads pages 0, 1 and 2:
		// pre is 0 and next is 2, and page 3, being past next, is cleared.
		imageLoader = new ImageLoader(imageViews, guideId);
		imageLoader.display(1);
		this.setOnViewChangeLintener(new OnViewChangeListener() {

			public void onViewChange(int view) {
				imageLoader.display(view);
				if (view == len - 1) {
					button.setEnabled(true);
				} else {
					button.setEnabled(false);
				}

			}

		});

	}

	/**
	 * clear runs before the callback, so images are released even when no listener is set.
	 */
	public void onClick(View v) {
		clear();
		if (clickListener != null) {
			clickListener.onClick();
		}
	}

	/**
	 * Nulls only this view's reference; the loader drops its own references in its clear.
	 */
	public void clear() {
		imageLoader.clear();
		imageViews = null;
	}

	/**
	 * Holds page image views and resource ids in parallel, view i showing resource i, and
	 * remembers the last displayed index in mIndex.
	 */
	private class ImageLoader {
		private ImageView[] mViewGroups;
		private int[] mResIds;
		int len;
		int mIndex;

		/**
		 * Copies the first resId.length views into a new array, so the list must hold at least
		 * that many.
		 */
		public ImageLoader(List<ImageView> layouts, int[] resId) {
			this.len = resId.length;
			mViewGroups = new ImageView[len];
			for (int i = 0; i < len; i++) {
				mViewGroups[i] = layouts.get(i);
			}
			this.mResIds = resId;
		}

		/**
		 * Shares the caller's array; len comes from the views, so resId must be at least as long.
		 */
		public ImageLoader(ImageView[] layout, int[] resId) {
			len = layout.length;
			this.mViewGroups = layout;
			this.mResIds = resId;
		}

		@SuppressWarnings("deprecation")
		public void display(int index) {
			// clear() drops the views, so later page changes display nothing.
			if (mViewGroups == null) {
				return;
			}
			mIndex = index;
			ImageView layout = mViewGroups[index];
			int resId = mResIds[index];
			layout.setImageResource(resId);
			setCloseBackground();
		}

		// Keeps only the current page and its direct neighbours loaded
		private void setCloseBackground() {
			// For example, with 4 pages and index 3: pre is 2, so page 2 is loaded; next is 4,
			// past len - 1, so it is skipped; pages 0 and 1 are cleared by the loop.
			int pre = mIndex - 1;
			int next = mIndex + 1;
			if (pre >= 0) {
				mViewGroups[pre].setImageResource(mResIds[pre]);
			}
			if (next <= len - 1) {
				mViewGroups[next].setImageResource(mResIds[next]);
			}

			for (int i = 0; i < len; i++) {
				if (i < pre && i >= 0) {
					clearBack(i);
				} else if (i > next && i < len) {
					clearBack(i);
				}
			}

		}

		@SuppressWarnings("deprecation")
		private void clearBack(int i) {
			// Resource id 0 leaves the image view with no drawable.
			mViewGroups[i].setImageResource(0);
		}

		@SuppressWarnings("deprecation")
		public void clear() {
			// Clears every view's image and recycles any bitmap background, then nulls both
			// arrays. A second call skips the loop because of this check.
			if (mViewGroups != null) {
				for (ImageView v : mViewGroups) {
					v.setImageResource(0);
					Drawable d = v.getBackground();
					if (d instanceof BitmapDrawable) {
						BitmapDrawable bd = (BitmapDrawable) d;
						bd.getBitmap().recycle();
					}
				}
			}
			mViewGroups = null;
			mResIds = null;
		}
	}

	public interface ClickListener {
		void onClick();
	}
}
