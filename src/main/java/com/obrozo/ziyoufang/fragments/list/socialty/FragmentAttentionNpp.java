/*
 * Shows the followed feed by supplying NppFragment with the "npp/follow" data path and the item
 * and page layouts. It reloads when resumed and puts a 10 dp gap between rows.
 */
package com.obrozo.ziyoufang.fragments.list.socialty;

import android.widget.ListView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.NppFragment;
import com.obrozo.ziyoufang.utils.display.DisplayUtils;

/**
 * 关注
 */
public class FragmentAttentionNpp extends NppFragment {

	@Override
	protected int itemResourceId() {
		return R.layout.list_items_follow_npp;
	}

	@Override
	public String getFragmentName() {
		return getString(R.string.follow);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_socialty_attention;
	}

	@Override
	protected String getDataUrl() {
		return "npp/follow";
	}

	@Override
	protected boolean updateDataOnResume() {
		return true;
	}

	@Override
	protected void endCreateView() {
		// Runs after the base setup so the list view exists. The cast requires the layout's list
		// to be a ListView, and the 10 dp height is converted to pixels for this screen.
		super.endCreateView();
		((ListView) listView).setDividerHeight(DisplayUtils.dipTopx(
				parentActivity, 10));
	}


}
