/*
 * getCount bounds the positions the pager asks for, from 0 to getCount minus 1. instantiateItem
 * must add the page view itself, because the pager only lays out children it can match to a stored
 * key.
 */
package com.obrozo.ziyoufang.view.scoll;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a VerticalViewPager. instantiateItem adds the page for a position to the
 * container and returns a key; isViewFromObject tells which child belongs to a key; destroyItem
 * removes the page again once it is out of reach.
 */
public abstract class PagerAdapter {

	public abstract int getCount();

	public abstract boolean isViewFromObject(View view, Object object);

	public abstract Object instantiateItem(ViewGroup container, int position);

	public abstract void destroyItem(ViewGroup container, int position, Object object);
}
