/*
 * Single callback invoked when a back press should be handled.
 */
package com.obrozo.ziyoufang.utils.control;

/**
 * Activity back事件
 */
public interface OnBackListener {

	public void onBackPressed();
}
