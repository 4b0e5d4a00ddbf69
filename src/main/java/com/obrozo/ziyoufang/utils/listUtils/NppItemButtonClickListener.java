/*
 * Callback for an item-button click in NppBeanAdapter, given the clicked view, the row's bean and
 * its position.
 */
package com.obrozo.ziyoufang.utils.listUtils;

import android.view.View;

import com.obrozo.ziyoufang.utils.beans.NppBean;

public interface NppItemButtonClickListener {
	public void onClick(View v, NppBean data, int position);
}
