/*
 * Hosts a WebView that loads a local control wrapper built from nppInfo's HTML URL. The page
 * reports actions through a JavaScript callback; these are stamped and passed to actionUtils.
 * Prev, next and page jumps go the other way, as JavaScript method calls. A NEW action is sent as
 * soon as the activity is created.
 */
package com.obrozo.ziyoufang.niupp.control;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.beans.ActionBean;
import com.obrozo.ziyoufang.utils.js.JsMethodUtils;
import com.obrozo.ziyoufang.utils.js.NppPlayerInjectJs;
import com.obrozo.ziyoufang.utils.js.WrapperUtils;

/**
 * 控制html的页面
 *
 */
public class ActivityControlWebView extends ActivityControlBase {

	private WebView mWebView;
	private ViewGroup container;
	private JsMethodUtils methodUtils;
	private WrapperUtils wrapperUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Local saving is switched on before the NEW action is built and sent. The status is then
        // set to CONNECTED without waiting for a reply.
        actionUtils.setSaveDataOnLocal(true);
		initActionBean(ActionBean.ACTION_TYPE.NEW);
		actionUtils.doAction(actionBean);
		recordStatus = Record_Status.CONNECTED;
	}

	@Override
	protected void onDestroy() {
		// Releases the JS bridge first, then empties and destroys the WebView before the base
		// teardown.
		methodUtils.release();
		methodUtils = null;
		if (mWebView != null) {
			mWebView.clearCache(true);
			mWebView.loadUrl("");
			mWebView.destroy();
		}
		mWebView = null;
		super.onDestroy();
	}

	@Override
	protected boolean isHtml() {
		return true;
	}

	@Override
	protected void showPageInView(ActionBean actionBean) {
		if (saveOnLocal) {

		}
	}

	@Override
	protected void initControlView() {
		initWebView();
		setWebView();
	}

	@Override
	protected void initActionBean(ActionBean.ACTION_TYPE type) {
		super.initActionBean(type);
		if (actionBean != null) {
			actionBean.setVersion(ActionBean.HTML5_VERSION);
		}
	}

	@Override
	protected void onNewSuccess() {
		super.onNewSuccess();
	}

	private void initWebView() {
		container = (ViewGroup) findViewById(R.id.control_show_container);
		ViewGroup.LayoutParams webViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mWebView = new WebView(this);
		mWebView.setLayoutParams(webViewParams);
		mWebView.setVisibility(View.VISIBLE);
		// Index 0 puts the WebView beneath the container's other children.
		container.addView(mWebView, 0);
	}

	private void setWebView() {
		wrapperUtils = WrapperUtils.getInstance();
		wrapperUtils.createControlWrapper(nppInfo.getHtmlUrl());
		// If the control wrapper has no local copy yet, a download starts before the page is
		// loaded.
		if (!wrapperUtils.checkNoTemp(WrapperUtils.WrapperType.CONTROL)) {
			wrapperUtils.downloadWrapper(WrapperUtils.WrapperType.CONTROL);
		}
		methodUtils = JsMethodUtils.getInstance(mWebView, new JsMethodUtils.LoadListener() {
			@Override
			public void onLoadSuccess() {
			}
		});
		methodUtils.setJavascriptCallBack(new NppPlayerInjectJs.NppPlayerJsCallBack() {

			@Override
			public void callBackAction(ActionBean action) {
				// 由页面回调
				action.setTime(getSecond());
				action.setNppId(nppInfo.getNppId());
				action.setSource("APP");
				action.setVersion(ActionBean.HTML5_VERSION);
				actionUtils.doAction(action);
			}
		});
		mWebView.loadUrl(wrapperUtils.getControlWrapperLocation());
		// Checked again after loading; if the wrapper is still missing, the user gets a network
		// alert.
		if (!wrapperUtils.checkNoTemp(WrapperUtils.WrapperType.CONTROL)) {
			alert(R.string.terrible_network);
		}
	}

	@Override
	protected void prev() {
		// Prev and next reach the page only while recording is RUNNING. gotoPage forwards in any
		// state.
		if (recordStatus == Record_Status.RUNNING) {
			methodUtils.invokeJsMethod(JsMethodUtils.METHOD.PREV);
		}
	}

	@Override
	protected void next() {
		if (recordStatus == Record_Status.RUNNING) {
			methodUtils.invokeJsMethod(JsMethodUtils.METHOD.NEXT);
		}
	}

	@Override
	protected void gotoPage(int page) {
		methodUtils.invokeJsMethod(JsMethodUtils.METHOD.GOTOPAGE, page);
	}
}
