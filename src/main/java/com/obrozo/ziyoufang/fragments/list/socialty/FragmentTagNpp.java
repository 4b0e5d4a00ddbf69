package com.obrozo.ziyoufang.fragments.list.socialty;

import android.os.Bundle;
import android.widget.ListView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.NppFragment;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.display.DisplayUtils;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 标签
 */
public class FragmentTagNpp extends NppFragment {

	private static final String ARG_TAG = "arg_tag";

	private String[] tagName;

	/**
	 * Rows already shown from the current page, per tag.
	 */
	private HashMap<String, Integer> tagLastHas = new HashMap<String, Integer>();

	/**
	 * The first tag name also becomes the fragment title.
	 */
	public static FragmentTagNpp newInstance(String... name) {
		FragmentTagNpp fragment = new FragmentTagNpp();
		Bundle arg = new Bundle();
		arg.putStringArray(ARG_TAG, name);
		fragment.setArguments(arg);
		return fragment;
	}

	@Override
	public void onCreate(Bundle saveInstance) {

		super.onCreate(saveInstance);
		Bundle args = getArguments();
		if (args != null) {
			tagName = args.getStringArray(ARG_TAG);
		}

	}

	@Override
	protected int itemResourceId() {
		return R.layout.list_items_tag;
	}

	@Override
	public String getFragmentName() {
		return tagName != null && tagName.length > 0 ? tagName[0] : getString(R.string.recommendation);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_tag;
	}

	@Override
	protected String getDataUrl() {
		return "npp/getNppByCategories";
	}

	@Override
	protected void beforeGetData(HashMap<String, String> params) {

		super.beforeGetData(params);
		// A page asked for the first time starts every tag's count of shown rows from 0.
		if (!getAll) {
			tagLastHas.clear();
		}

		if(tagName != null && tagName.length > 0){
			// Tags are sent as a JSON-style array, e.g. {"a","b"} becomes ["a","b"].
			// "withRecommendation" is sent even when there are no tags.
			StringBuilder sb = new StringBuilder("[");
			int count = tagName.length;
			for(int i = 0; i < count; i++){
				sb.append('"').append(tagName[i]).append('"');
				if(i < count - 1){
					sb.append(',');
				}
			}
			sb.append(']');
			params.put("categories", sb.toString());
		}
		params.put("withRecommendation", "1");
	}

	@Override
	protected boolean updateDataOnResume() {
		return true;
	}

	@Override
	protected void endCreateView() {
		super.endCreateView();
		((ListView) listView).setDividerHeight(DisplayUtils.dipTopx(
				parentActivity, 10));
	}

	@Override
	protected void updateNumbers() {

		// Counts are refreshed only on the second or later resume, while visible and with items
		// shown. limit is set to the current count so the response covers every shown item.
		if (updateDataOnResume() && ((adapter.getCount() > 0)) && (resumeCount >= 2)
				&& this.isVisible()) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("limit", "" + adapter.getCount());

			runnables[0] = NIUHttpRequest.get(
					"http://api.slides.example/api/" + getDataUrl()
							+ NIUHttpRequest.getParamsByMap(params),
					new NIUHttpRequest.RequestListener() {

						@Override
						public void requestSuccess(Object json) {

							if (json instanceof JSONObject) {

								// Comment, like and play counts are copied onto the beans of a clone
								// of data, each matched by its nppId; the list itself is kept.
								ArrayList<NppBean> tempListItem = (ArrayList<NppBean>) data
										.clone();

								for(String tag : tagName) {
									JSONArray ja = ((JSONObject) json).optJSONArray(tag);

									int len = ja.length();

									if (len != 0) {
										for (int i = 0; i < len; i++) {
											JSONObject jo = ja.optJSONObject(i);

											NppBean npp = new NppBean(jo);
											int index = tempListItem.indexOf(npp);
											if (index < 0) {
												continue;
											}
											NppBean old = tempListItem.get(index);

											old.setCommentNum(npp.getCommentNum());
											old.setLikeNum(npp.getLikeNum());
											old.setPlayNum(npp.getPlayNum());

										}
									}
								}

								addData(new ArrayList<NppBean>(), false);

							}

						}

						@Override
						public void requestFail(ErrorInfo errorInfo) {

						}
					});

		}
	}

	@Override
	protected void handleDataOnLoad(Object data) {

		if (data instanceof JSONObject) {

			ArrayList<NppBean> tempListItems = new ArrayList<NppBean>();
			// The page is kept for the next load only while some tag came back short or empty.
			getAll = false;

			for(String tag : tagName) {
				JSONArray ja = ((JSONObject) data).optJSONArray(tag);
				int len = ja.length();
				lastHas = tagLastHas.containsKey(tag) ? tagLastHas.get(tag) : 0;

				if (len != 0) {
					if (len < getLimit()) {
						getAll = true;
					}
					// Items below this tag's lastHas were shown by an earlier load of the same page.
					// Only newer ones are appended. Example with limit 10: the previous page had 4,
					// so now 6 come back, items 4 and 5 are added, and lastHas becomes 6. The counts
					// start again from 0 when the next page is asked for.
					if (lastHas < len) {
						hasAdd = true;
					}

					for (int i = 0; i < len; i++) {

						NppBean npp = handleDataInPosition(i, ja.optJSONObject(i), false);
						if (null != npp && hasAdd && i >= lastHas) {
							tempListItems.add(npp);
						}
					}

					hasAdd = false;
					tagLastHas.put(tag, len);

				} else {
					getAll = true;
				}
			}

			addData(tempListItems, false);

		} else {
			alert(getString(R.string.wrong_data));
		}

	}

	/**
	 * Returns true only when nothing came back and the list was cleared; otherwise returns false.
	 */
	@Override
	protected boolean handleDataOnRefresh(PtrFrameLayout frame, Object data) {

		if (data instanceof JSONObject) {

			ArrayList<NppBean> tempListItems = new ArrayList<NppBean>();

			for(String tag : tagName) {

				JSONArray ja = ((JSONObject) data).optJSONArray(tag);
				int len = ja.length();
				tagLastHas.put(tag, len);

				if (len != 0) {

					if (len < getLimit()) {
						lastHas = len;
						getAll = true;
					}

					for (int i = 0; i < len; i++) {

						NppBean npp = handleDataInPosition(i, ja.optJSONObject(i), true);

						if (null != npp) {
							tempListItems.add(npp);
						}
					}

				}

			}

			if (tempListItems.size() <= 0) {
				clearAllDataAndNotify(frame);
				return true;
			}


			addData(tempListItems, true);

		} else {
			alert(getString(R.string.wrong_data));
		}

		return false;

	}

}
