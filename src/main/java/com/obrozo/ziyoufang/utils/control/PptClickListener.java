/*
 * Handles taps in a presentation list. It builds a PptBean from the tapped row, asks whether to go
 * through the network, and posts to create an npp on the server. On success it opens a control
 * screen chosen by the returned html URL and that answer. Failures reach the OnAlertListener as a
 * string resource id or an ErrorInfo. withNppStatus optionally attaches a status that is passed on
 * as an intent extra.
 */
package com.obrozo.ziyoufang.utils.control;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.control.ActivityControlH5Image;
import com.obrozo.ziyoufang.niupp.control.ActivityControlImageView;
import com.obrozo.ziyoufang.niupp.control.ActivityControlWebView;
import com.obrozo.ziyoufang.utils.CommonString;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.beans.PptBean;
import com.obrozo.ziyoufang.utils.dialog.DialogProgress;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.npp.NppStatus;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * ppt列表中被点击的事件处理
 */
public class PptClickListener implements AdapterView.OnItemClickListener, NetString,
		CommonString {

	private OnAlertListener onAlertListener;
	private Activity mActivity;
	private NppStatus nppStatus;

	/**
	 * 
	 * @param activity
	 * @param l
	 *            AdapterView中点击Item错误处理
	 */
	public PptClickListener(Activity activity, OnAlertListener l) {
		onAlertListener = l;
		mActivity = activity;
	}

	/**设置传给控制界面的NppStatus
	 * @param status
	 * @return
	 */
	public PptClickListener withNppStatus(NppStatus status) {
		nppStatus = status;
		return this;
	}

	/**
	 * Each adapter item must be a HashMap<String, Object>, or the cast throws ClassCastException.
	 * A row without a small thumbnail only raises ppt_status_error; otherwise "need" calls
	 * createNpp with true and "no need" with false.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		HashMap<String, Object> map = (HashMap<String, Object>) parent
				.getItemAtPosition(position);

		final PptBean pptBean = new PptBean(new JSONObject(map));

		if (pptBean.getThumb(PptBean.SMALL_QUALITY) == null) {
			if (onAlertListener != null) {
				onAlertListener.onAlert(R.string.ppt_status_error);
			}
		} else {
			ActivityUITool.appearNppDialog(mActivity, null, getString(R.string.create_npp), getString(R.string.need),
					getString(R.string.no_need), true, new View.OnClickListener() {

						
						public void onClick(View v) {
							createNpp(pptBean, true);
						}
					}, new View.OnClickListener() {
						
						public void onClick(View v) {
							createNpp(pptBean, false);
						}
					});
		}
	}

	/**
	 * The post is issued first, and the cancellable progress dialog is shown afterwards; its
	 * cancel button stops that request. Both success and failure hide the progress.
	 */
	private void createNpp(final PptBean pptBean, final boolean throughNet) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("pptId", "" + pptBean.getPptId());
		param.put("title", pptBean.getFilename());
		final Runnable runnable = NIUHttpRequest.post("https://api.presenter.example/api/npp/addNpp", param,
				new NIUHttpRequest.RequestListener() {

					
					public void requestSuccess(Object json) {
						if (json instanceof JSONObject) {
							JSONObject jo = (JSONObject) json;
							// The response supplies the npp fields, and the tapped PptBean is
							// attached so the control screen has both.
							NppBean nppBean = new NppBean(jo);
							nppBean.setPpt(pptBean);
							startControlActivity(nppBean, throughNet);
						} else {
							if (onAlertListener != null) {
								onAlertListener.onAlert(R.string.wrong_data);
							}
						}
						ActivityUITool.disappearProgress();
					}

					
					public void requestFail(ErrorInfo errorInfo) {
						if (onAlertListener != null) {
							onAlertListener.onAlert(errorInfo);
						}
						ActivityUITool.disappearProgress();
					}
				});
		ActivityUITool.appearProgressDialogCancleWith(mActivity, 5000, new DialogProgress.OnCancelClickListener() {
			
			
			public void onClick(View v) {
				NIUHttpRequest.stop(runnable);
			}
		});
	}

	/**
	 * With an html URL, throughNet picks ActivityControlH5Image and otherwise
	 * ActivityControlWebView; without one, ActivityControlImageView is used whatever the answer.
	 * Example: htmlUrl non-null with throughNet false gives ActivityControlWebView. The bean, the
	 * flag and the possibly null NppStatus all travel as extras.
	 */
	private void startControlActivity(NppBean nppBean, boolean throughNet) {
		Intent intent = new Intent();
		if(nppBean.getHtmlUrl() != null){
			if(throughNet){
				intent.setClass(mActivity, ActivityControlH5Image.class);
			}else{
				intent.setClass(mActivity, ActivityControlWebView.class);
			}
		}else{
			intent.setClass(mActivity, ActivityControlImageView.class);
		}
		intent.putExtra(NppBean.getBeanKey(), nppBean);
		intent.putExtra("throughNet", throughNet);
		intent.putExtra("NppStatus", nppStatus);
		mActivity.startActivity(intent);
	}

	/**
	 * Returns null when no activity is held, so dialog texts would be null.
	 */
	private String getString(int res) {
		if (mActivity != null) {
			return mActivity.getString(res);
		}
		return null;
	}
}
