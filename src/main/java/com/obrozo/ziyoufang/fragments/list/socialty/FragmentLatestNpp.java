/*
 * Shows the latest feed by supplying NppFragment with the "npp/latest" data path, the layouts and
 * the title. The feed is reloaded each time the fragment resumes.
 */
package com.obrozo.ziyoufang.fragments.list.socialty;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.NppFragment;

/**
 * 最新
 */
public class FragmentLatestNpp extends NppFragment {

	@Override
	protected int itemResourceId() {
		return R.layout.list_items_tag;
	}

	@Override
	public String getFragmentName() {
		return getString(R.string.latest);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_tag;
	}

	@Override
	protected boolean updateDataOnResume() {
		return true;
	}

	@Override
	protected String getDataUrl() {
		return "npp/latest";
	}

}
