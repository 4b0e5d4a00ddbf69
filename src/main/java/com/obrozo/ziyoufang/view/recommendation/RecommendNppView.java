/*
 * Abstract frame-layout base for recommendation views. setData stores the model and then calls
 * refresh, which each subclass implements to render it. setTag keeps a tag string for subclasses,
 * and alert does nothing unless a subclass overrides it. newHeader builds the header variant.
 */
package com.obrozo.ziyoufang.view.recommendation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obrozo.ziyoufang.utils.recommend.Model.RecommendModel;
import com.obrozo.ziyoufang.utils.recommend.Present.BaseRecommendPresent;

public abstract class RecommendNppView extends FrameLayout implements
		RecommendView {
	protected RecommendModel data;
	public static final String HEADER = "header";
	protected String tagName;
	protected BaseRecommendPresent present;

	/**
	 * Factory that returns the HeaderView subclass built with the given attributes and style.
	 */
	public static RecommendNppView newHeader(Context context,
			AttributeSet attrs, int defStyle) {
		return new HeaderView(context, attrs, defStyle);
	}

	public RecommendNppView(Context context) {
		this(context, null);
	}

	public RecommendNppView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public RecommendNppView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void alert(Object o) {
	}

	@Override
	public void setTag(String tag) {
		this.tagName = tag;
	}

	/**
	 * The model is stored before refresh so that refresh sees it; refresh runs on every call,
	 * including with null.
	 */
	@Override
	public void setData(RecommendModel data) {
		this.data = data;
		refresh();
	}

}
