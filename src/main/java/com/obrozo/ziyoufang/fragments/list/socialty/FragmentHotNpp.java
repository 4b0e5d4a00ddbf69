package com.obrozo.ziyoufang.fragments.list.socialty;

import android.os.Handler;
import android.os.Message;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.NppFragment;
import com.obrozo.ziyoufang.utils.ClickListener;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;

import org.json.JSONObject;

/**
 * 热门
 */
public class FragmentHotNpp extends NppFragment implements ClickListener {
	
	Handler handler = new HotNppHandler(this);

	@Override
	protected int itemResourceId() {
		return R.layout.list_items_socialty;
	}

	@Override
	public String getFragmentName() {
		return "热门";
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_socialty_hot;
	}

	@Override
	protected String getDataUrl() {
		return "npp/hot";
	}

	@Override
	protected boolean updateDataOnResume() {
		// Only the npp viewed last is fetched again, in onResume.
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// 刷新刚查看过的npp的信息
		if (adapter.getCount() > 0 && isVisible() && resumeCount >= 2) {
			if (actionNppId != -1 && actionIndex != -1) {
				NIUHttpRequest.get("http://www.app.example/api/npp?nppId=" + actionNppId, new NppInfoCallback(this));
			}
		}
	}

	/**
	 * Hands the fetched npp to the UI thread.
	 */
	static class NppInfoCallback implements NIUHttpRequest.RequestListener {
		private final FragmentHotNpp fragment;

		NppInfoCallback(FragmentHotNpp fragment) {
			this.fragment = fragment;
		}

		@Override
		public void requestSuccess(Object json) {
			if (json instanceof JSONObject) {
				fragment.handler.obtainMessage(0, new NppBean((JSONObject) json)).sendToTarget();
			}
		}

		@Override
		public void requestFail(ErrorInfo errorInfo) {
			// A background refresh: the row keeps the numbers it shows.
		}
	}

	/**
	 * Copies the counts and like state of the fetched npp onto its row, if the row still holds it.
	 */
	static class HotNppHandler extends Handler {
		private final FragmentHotNpp fragment;

		HotNppHandler(FragmentHotNpp fragment) {
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			NppBean npp = (NppBean) msg.obj;
			int index = fragment.actionIndex;
			if (index < fragment.data.size() && fragment.data.get(index).getNppId() == npp.getNppId()) {
				NppBean old = fragment.data.get(index);
				old.setCommentNum(npp.getCommentNum());
				old.setLikeNum(npp.getLikeNum());
				old.setPlayNum(npp.getPlayNum());
				old.setIsLike(npp.isLike());
				fragment.adapter.notifyDataSetChanged();
			}
		}
	}

}
