package com.obrozo.ziyoufang.fragments.list.socialty;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.ListFragment;
import com.obrozo.ziyoufang.utils.ClickListener;
import com.obrozo.ziyoufang.utils.net.HttpUtils;
import com.obrozo.ziyoufang.view.swipe.SwipeRefreshLayout;

public class FragmentHotNpp extends ListFragment implements ClickListener {
	
	String likeNumKey = "likeNum";
	Handler handler = new HotNppHandler(this);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_socialty_hot, container, false);
		listView = (ListView) rootView.findViewById(R.id.hot_list);
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.hot_swipe_refresh);
		itemLayout = R.layout.list_items_socialty;
		apiPath = "npp/hot";
		refreshEnabled = true;
		loadMoreEnabled = true;
		cacheEnabled = true;
		playEnabled = true;
		title = "热门";
		activity = getActivity();
		// All list settings above are assigned before the base class creates its view; keep them
		// ahead of this call.
		super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// 刷新刚查看过的npp的信息
		if (adapter.getCount() > 0 && needRefresh && resumeCount >= 2) {
			if (selectedNppId != null && selectedPosition != -1) {
				HttpUtils.get("http://www.app.example/api/npp?nppId=" + selectedNppId, new NppInfoCallback(this));
			}
		}
	}

}
