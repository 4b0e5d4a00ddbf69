/*
 * Fetches a live address and key from the server for a presentation and shares them through
 * ShareUtils. The setters fill the request params (nppId, isHtml, roomId) and the share-only
 * fields (name, image). addLive shares at once when an address and key are already cached.
 * Otherwise it first asks for confirmation, then showDialog posts the request. A successful reply
 * caches mAddress and mKey, so later calls share without another request. release stops a pending
 * request and nulls the activity, params and ShareUtils.
 */
package com.obrozo.ziyoufang.utils.control;

import android.app.Activity;
import android.view.View;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.dialog.DialogProgress;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.net.ShareUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class NppLiveCreate implements ActivityString {

	private Activity mActivity;
	private String mKey, mAddress;
	private static final String API = "npp/addLive";
	private static final String ADDRESS = "liveAddress";
	private static final String KEY = "liveKey";
	/**
	 * Sent as the post body; only setNppId, setIsHtml and setRoomId add entries to it.
	 */
	private HashMap<String, String> params;
	private ShareUtils utils;
	private boolean mIsHtml;
	private String mNppId;
	private String mPptName;
	private OnMoreClickListener onClickListener;
	private String mImageUrl;
	private String mRoomId;
	/**
	 * Handle returned by NIUHttpRequest.post, kept so the progress dialog's cancel and release can
	 * stop the request.
	 */
	private Runnable runnable;

	public NppLiveCreate(Activity activity) {
		this.mActivity = activity;
		params = new HashMap<String, String>();
	}

	/**
	 * showDialog runs Integer.parseInt on this value, so it must be a decimal integer string
	 * before the first share or a NumberFormatException is thrown.
	 */
	public void setNppId(String npid) {
		this.mNppId = npid;
		params.put("nppId", mNppId);
	}

	public void setIsHtml(boolean html) {
		this.mIsHtml = html;
		params.put("isHtml", mIsHtml ? "1" : "0");
	}

	public void setPptName(String pptName) {
		this.mPptName = pptName;
	}

	public void setOnMoreClickListener(OnMoreClickListener listener) {
		this.onClickListener = listener;
	}

	public void setRoomId(String roomId) {
		this.mRoomId = roomId;
		params.put("roomId", mRoomId);
	}

	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	/**
	 * Both values are null until a request succeeds; declining the confirmation dialog leaves
	 * nothing done.
	 */
	public void addLive() {
		if (mAddress != null && mKey != null) {
			showDialog();
		} else {
			alertNeedNetword();
		}
	}

	/**
	 * After this call mActivity and params are null.
	 */
	public void release(){
		if(runnable != null){
			NIUHttpRequest.stop(runnable);
		}
		if(params != null){
			params.clear();
		}
		if(utils != null){
			utils.release();
		}
		utils = null;
		params = null;
		mActivity = null;
	}
	
	private String getTitle() {
		return mPptName + mActivity.getString(R.string.live_title);
	}

	/**
	 * ShareUtils is built only on the first call, so title, image and html flag are captured then;
	 * later setter calls do not reach an existing instance.
	 */
	private void showDialog() {
		if(utils == null){
			utils = new ShareUtils(mActivity)
			.setIsHtml(mIsHtml)
			.setNppId(Integer.parseInt(mNppId))
			.setTitle(getTitle())
			.setImageUrl(mImageUrl)
			.setShowKeyInWeiXin(true)
			.setShowTextInMSM(false)
			.setTextDescribe(mActivity.getString(R.string.my_live_address),
					mActivity.getString(R.string.my_live_key))
					.setMoreLable(
							mActivity.getString(R.string.share_live),
							new View.OnClickListener() {

								// Passes the key held at click time, which is null until a request
								// has succeeded.
								public void onClick(View v) {
									if (NppLiveCreate.this.onClickListener != null) {
										NppLiveCreate.this.onClickListener.onClick(mKey);
									}
								}
							});
		}
		if (mAddress == null || mKey == null) {
			ActivityUITool.appearProgressDialog(mActivity, null,
					true, 5000, new DialogProgress.OnCancelClickListener() {

						public void onClick(View v) {
							NIUHttpRequest.stop(runnable);
						}
					});
			runnable = NIUHttpRequest.post("https://api.presenter.example/api/" + API, params, new NIUHttpRequest.RequestListener() {

				// optString yields an empty string for a missing field, so even an incomplete
				// reply leaves both fields non-null and stops later refetching. This local
				// runnable shadows the field, which keeps the request handle. Sharing is posted
				// via runOnUiThread and is skipped once release has cleared the activity.
				public void requestSuccess(Object json) {
					if (json instanceof JSONObject) {
						JSONObject jo = (JSONObject) json;
						mAddress = jo.optString(ADDRESS);
						mKey = jo.optString(KEY);
						
						Runnable runnable = new Runnable() {
							
							public void run() {
								if(utils != null){
									utils.setUrl(mAddress).setKey(mKey).share();
								}
							}
						};
						if(mActivity != null){
							mActivity.runOnUiThread(runnable);
						}
					} else {
						ActivityUITool.makeToast(mActivity, mActivity.getString(R.string.wrong_data));
					}
					ActivityUITool.disappearProgressDialog();
				}

				public void requestFail(ErrorInfo errorInfo) {
					ActivityUITool.makeToast(mActivity,
							errorInfo.getErrorInfo());
					ActivityUITool.disappearProgressDialog();
				}
			});
		} else {
			utils.setUrl(mAddress).setKey(mKey).share();
		}
	}

	/**
	 * Only the confirm button has a listener, and it goes on to showDialog, which posts the
	 * request.
	 */
	private void alertNeedNetword() {
		ActivityUITool.appearNppDialog(mActivity, null,
				mActivity.getString(R.string.live_need_network),
				mActivity.getString(R.string.live_ok),
				mActivity.getString(R.string.live_no), new View.OnClickListener() {

					public void onClick(View v) {
						showDialog();
					}
				}, null);
	}

	public interface OnMoreClickListener {
		public void onClick(String key);
	}
}
