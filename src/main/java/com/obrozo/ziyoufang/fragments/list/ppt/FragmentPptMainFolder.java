/*
 * Shows the root level of the slide library as one list, with folders first and then slide files.
 * A pull-to-refresh fetches the directory list and the user's files, turns each JSON entry into a
 * map row that has a "FOLDER" flag, and adds the merged rows. Tapping a folder row opens a
 * FragmentPptFolder through the replace listener. Tapping a file row is handed to a shared
 * PptClickListener. Loading more is switched off, so a refresh is what fills this list.
 */
package com.obrozo.ziyoufang.fragments.list.ppt;

import android.view.View;
import android.widget.AdapterView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.beans.PptBean;
import com.obrozo.ziyoufang.utils.beans.PptFolderBean;
import com.obrozo.ziyoufang.utils.beans.UserBean;
import com.obrozo.ziyoufang.utils.control.OnAlertListener;
import com.obrozo.ziyoufang.utils.control.OnBackListener;
import com.obrozo.ziyoufang.utils.control.OnReplaceFragmentListener;
import com.obrozo.ziyoufang.utils.control.PptClickListener;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主目录
 */
public class FragmentPptMainFolder extends FragmentPptFolder {

	/**
	 * Created on the first file tap by initPptClickListener, then reused for every later file tap.
	 */
	private PptClickListener pptClickListener;
	/**
	 * When this is null, tapping a folder does nothing.
	 */
	private OnReplaceFragmentListener onReplaceFragmentListener;

	/**
	 * Returns this so that it can be chained after construction, alongside withOnBackListener.
	 */
	public FragmentPptMainFolder withOnReplaceFragmentListener(
			OnReplaceFragmentListener onReplaceFragmentListener) {
		this.onReplaceFragmentListener = onReplaceFragmentListener;
		return this;
	}
	
	/**
	 * Overridden so the chain keeps the FragmentPptMainFolder type; the stored back listener is
	 * also handed to every folder fragment opened from here.
	 */
	@Override
	public FragmentPptMainFolder withOnBackListener(OnBackListener onBackListener) {
		this.onBackListener = onBackListener;
		return this;
	}
	
	@Override
	protected void endCreateView() {
		// The base setup runs first, so the setCanLoad(false) that follows is the value that
		// holds.
		super.endCreateView();
		setCanLoad(false);
	}

	@Override
	public void onRefreshBegin(final PtrFrameLayout frame) {

		// Clears the paging state before the request, so the limit checks in the parsers below
		// start fresh.
		page = 1;
		lastHas = 0;
		getAll = false;
		hasAdd = false;

		runnables[0] = NIUHttpRequest.get(
				"http://api.slides.example/api/ppt/directory",
				new NIUHttpRequest.RequestListener() {

					@Override
					public void requestSuccess(Object json) {
						// Folder rows are parsed first, then file rows are fetched; temp keeps
						// that order, so folders are listed above files.
						ArrayList<HashMap<String, Object>> folderRows = handleDataOnRefresh(json);
						// The rows are read from the returned list as soon as getInThread returns;
						// that list is only filled by the listener's requestSuccess.
						ArrayList<HashMap<String, Object>> pptRows = getPptData();
						if ((folderRows == null || folderRows.isEmpty())
								&& (pptRows == null || pptRows.isEmpty())) {
							// 没有主目录、没有ppt
							clearAllDataAndNotify(frame);
						}
						ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
						if (null != folderRows) {
							temp.addAll(folderRows);
						}

						if (null != pptRows) {
							temp.addAll(pptRows);
						}

						addData(-1, temp, true);
						// finishRefresh is reached on both success and failure, so the pull
						// indicator is always closed.
						finishRefresh(frame);
					}

					@Override
					public void requestFail(ErrorInfo errorInfo) {
						alert(errorInfo);
						finishRefresh(frame);
					}
				});
	}

	/**
	 * Returns null both for a non-array reply (after an alert) and for an empty array. Entries
	 * that handleDataInPosition rejects are dropped, so the list may be shorter than len.
	 */
	private ArrayList<HashMap<String, Object>> handleDataOnRefresh(Object data) {

		ArrayList<HashMap<String, Object>> tempListItems = null;

		if (data instanceof JSONArray) {

			JSONArray ja = (JSONArray) data;
			int len = ja.length();

			if (len != 0) {

				// A reply shorter than the page limit means the whole set arrived; for example, 3
				// entries with a limit of 10 set lastHas to 3 and getAll to true.
				if (len < getLimit()) {
					lastHas = len;
					getAll = true;
				}

				tempListItems = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < len; i++) {
					HashMap<String, Object> map = handleDataInPosition(i,
							ja.optJSONObject(i), false);

					if (null != map) {

						tempListItems.add(map);
					}

				}
			}

		} else {
			alert(getString(R.string.wrong_data));
		}

		return tempListItems;

	}

	/**
	 * Any failure or a wrong reply shows an alert and leaves the list empty rather than null.
	 */
	private ArrayList<HashMap<String, Object>> getPptData() {

		final ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();

		UserBean u = Settings.getUserInfo();

		NIUHttpRequest.getInThread(
				"http://api.slides.example/api/ppt?userId=" + u.getUserId(),
				new NIUHttpRequest.RequestListener() {

					@Override
					public void requestSuccess(Object json) {

						if (json instanceof JSONArray) {

							JSONArray ja = (JSONArray) json;
							int len = ja.length();

							if (len != 0) {

								// This writes the same lastHas and getAll as handleDataOnRefresh,
								// so whichever reply is handled last decides them.
								if (len < getLimit()) {
									lastHas = len;
									getAll = true;
								}

								for (int i = 0; i < len; i++) {
									HashMap<String, Object> map = handleDataInPosition(
											i, ja.optJSONObject(i), false);

									if (null != map) {

										temp.add(map);
									}

								}
							}

						} else {
							alert(getString(R.string.wrong_data));
						}

					}

					@Override
					public void requestFail(ErrorInfo errorInfo) {

						alert(errorInfo);

					}
				});

		return temp;

	}

	/**
	 * The same JSON object is tried as a file first and then as a folder. If neither gives a
	 * positive id it returns null, and both callers skip null. The index and the refresh flag are
	 * not used.
	 */
	@Override
	protected HashMap<String, Object> handleDataInPosition(int i, JSONObject jo,
			boolean refresh) {

		HashMap<String, Object> map = new HashMap<String, Object>();
		PptBean pptBean = new PptBean(jo);

		if (pptBean.getPptId() > 0) {
			inflateMapByPptBean(map, pptBean);
		} else {

			PptFolderBean folderBean = new PptFolderBean(jo);
			if (folderBean.getDirectoryId() > 0) {
				inflateMapByFolderBean(map, folderBean);
			} else {
				map = null;
			}
		}

		return map;
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			HashMap<String, Object> item = (HashMap<String, Object>) parent
					.getItemAtPosition(position);

			// The cast relies on both inflate methods setting "FOLDER", which they do for every
			// row that handleDataInPosition returns.
			if ((Boolean) item.get("FOLDER")) {

				if (null != onReplaceFragmentListener) {

				// The folder is rebuilt from the row map, so it depends on the keys that
				// inflateMapByFolderBean writes.
				PptFolderBean folder = generateFolder(item);
				FragmentPptFolder pptFolder = FragmentPptFolder
				.newInstance(folder,
				getString(R.string.main_folder))
				.withOnBackListener(onBackListener);

				onReplaceFragmentListener.onReplace(
				FragmentPptMainFolder.this, pptFolder, true);
				}
			} else {
				// 点击ppt，打开ppt

				initPptClickListener();
				pptClickListener.onItemClick(parent, view, position, id);

			}

		}

	};

	@Override
	protected AdapterView.OnItemClickListener getItemClickListener() {
		return onItemClickListener;
	}

	private void inflateMapByPptBean(HashMap<String, Object> map, PptBean bean) {

		map.put("pptId", bean.getPptId());
		map.put("filename", bean.getFilename());

		// The shown "THUMB" holds either a URL string or a drawable resource id when there is no
		// first thumbnail; PptBean's own thumb keys keep the URLs.
		String thumb = bean.getThumb(PptBean.SMALL_QUALITY);
		if (null == thumb) {
			map.put("THUMB", R.drawable.audit);
		} else {
			map.put("THUMB", bean.getThumb(PptBean.SMALL_QUALITY));
		}

		map.put("pageAmount", bean.getPageAmount());
		map.put("htmlUrl", bean.getHtmlUrl());

		map.put("thumb", bean.getThumb(PptBean.SMALL_QUALITY));
		map.put("thumbMedium", bean.getThumb(PptBean.MEDIUM_QUALITY));
		map.put("thumbLarge", bean.getThumb(PptBean.LARGE_QUALITY));
		map.put("FOLDER", false);

	}

	private void inflateMapByFolderBean(HashMap<String, Object> map,
			PptFolderBean folder) {

		// Folders reuse the file keys, with pptId holding the directory id and pageAmount set to
		// 0, so one item layout can bind both kinds of row.
		map.put("pptId", folder.getDirectoryId());
		map.put("filename", folder.getDirectoryName());
		map.put("THUMB", R.drawable.folder);
		map.put("pageAmount", 0);
		map.put("htmlUrl", null);

		map.put("THUMBS", null);
		map.put("FOLDER", true);

	}

	private void initPptClickListener() {

		// Built lazily because parentActivity is needed. Its alerts are routed to this fragment's
		// alert.
		if (null == pptClickListener) {
			pptClickListener = new PptClickListener(parentActivity,
					new OnAlertListener() {

						@Override
						public void onAlert(Object object) {
							alert(object);

						}
					}).withNppStatus(null);
		}

	}

}
