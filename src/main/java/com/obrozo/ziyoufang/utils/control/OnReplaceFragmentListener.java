/*
 * Callback asking the host to swap fragments, optionally adding to back stack.
 */
package com.obrozo.ziyoufang.utils.control;

import android.app.Fragment;

public interface OnReplaceFragmentListener {

	public void onReplace(Fragment from, Fragment to, boolean addToBackStack);
}
