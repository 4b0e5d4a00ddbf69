/*
 * Hosts the app's three-tab main screen and routes incoming requests to playback or login.
 * onCreate sets up the SDKs and reads the launch intent. It then builds the tab fragments, checks
 * for updates, fetches the user profile when no nickname is stored, and registers a broadcast
 * receiver. Launch extras, view-intent query parameters and scanned QR codes all lead to building
 * an NppBean and starting ActivityPlayNpp. QR text of the configured length is instead posted to
 * the server as a login code. The static mainActivity and isForeground fields expose this instance
 * and its visibility, and onDestroy tears down the shared caches and singletons.
 */
package com.obrozo.ziyoufang.niupp;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import cn.sharesdk.framework.ShareSDK;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.FragmentControl;
import com.obrozo.ziyoufang.fragments.FragmentSocialty;
import com.obrozo.ziyoufang.fragments.FragmentUser;
import com.obrozo.ziyoufang.niupp.play.ActivityPlayNpp;
import com.obrozo.ziyoufang.niupp.user.ActivityQrScan;
import com.obrozo.ziyoufang.niupp.user.ActivitySettings;
import com.obrozo.ziyoufang.utils.CommonCode;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.adapter.FragmentTabAdapter;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.beans.SelfBean;
import com.obrozo.ziyoufang.utils.beans.UserBean;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.display.ControlLimit;
import com.obrozo.ziyoufang.utils.display.NppImageLoader;
import com.obrozo.ziyoufang.utils.display.RequestAlert;
import com.obrozo.ziyoufang.utils.file.UserHeaderUtils;
import com.obrozo.ziyoufang.utils.js.WrapperUtils;
import com.obrozo.ziyoufang.utils.net.CheckUpdateUtils;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.MemoryCache;
import com.obrozo.ziyoufang.utils.other.NotificationData;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ActivityMain extends BaseActivity implements NetString,
		CommonCode, View.OnClickListener {
	private RadioGroup radioGroup;
	private FragmentTabAdapter adapter;
	/**
	 * Current tab, whose ordinal must match the fragment order in setFragment (0 control, 1
	 * social, 2 user). setData overwrites it from the launch intent, possibly with null.
	 */
	private TAB_TYPE inTab = TAB_TYPE.CONTROLER;
	/**
	 * SEARCH has no fragment, so a radio change never produces it; it can only arrive through the
	 * launch intent, where it selects no first tab.
	 */
	public enum TAB_TYPE {
		CONTROLER, SOCIALTY, USER, SEARCH
	}
	/**
	 * Set in onCreate and cleared in onDestroy. Callbacks and helpers use it as their context, so
	 * it is null once the activity is destroyed.
	 */
	public static ActivityMain mainActivity;
	/**
	 * True from onResume until onStop.
	 */
	public static boolean isForeground = false;
	private FragmentControl fragmentControl;
	/**
	 * Armed by the first back press and reset by a timer five seconds later.
	 */
	private boolean backIsClick;
	@Override
	public String getActivityName() {
		return "ActivityMain";
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Clearing the bundle before super.onCreate stops the framework from restoring old
		// fragments, so setFragment always builds a fresh set.
		if (savedInstanceState != null)
			savedInstanceState.clear();
		ShareSDK.initSDK(this);
		super.onCreate(savedInstanceState);
		ActivityMain.mainActivity = this;
		// Fresco must be initialized before the layout is inflated so that any Fresco views in it
		// can load.
		Fresco.initialize(this);
		setContentView(R.layout.activity_main);
		// Order matters: setData fills inTab and setView finds the RadioGroup, and setFragment
		// needs both to build the adapter and pick the first tab.
		setData();
		setView();
		setFragment();
		CheckUpdateUtils.checkAndUpdate(mainActivity);
		// A missing user or an empty nickname triggers a profile fetch from the server.
		UserBean mUserInfo = Settings.getUserInfo();
		if (mUserInfo == null || mUserInfo.getNickname() == null
				|| mUserInfo.getNickname().isEmpty())
			login();
		registerMessageReceiver();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first leaves social search. On a non-control tab it arms the double-press exit.
			// On the control tab the fragment handles it first, and the exit only arms if
			// onBackClick returns false. Back is always reported as handled.
			if (inTab == TAB_TYPE.SOCIALTY && ((FragmentSocialty) adapter.getCurrentFragment()).isSearching())
				((FragmentSocialty) adapter.getCurrentFragment()).exitSearch();
			else if (inTab != TAB_TYPE.CONTROLER)
				doubleClickToFinish();
			else if (fragmentControl != null) {
				if (!fragmentControl.onBackClick())
					doubleClickToFinish();
			}
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
	/**
	 * The first press shows a toast and sets backIsClick, and a second press within 5000 ms
	 * finishes the activity. Each arming starts a new Timer that clears the flag.
	 */
	private void doubleClickToFinish() {
		if (backIsClick)
			finish();
		else {
			backIsClick = true;
			ActivityUITool.makeToast(this,
					getString(R.string.press_again_exit));
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					backIsClick = false;
				}
			};
			Timer timer = new Timer();
			timer.schedule(task, 5000);
		}
	}
	@Override
	public void onClick(View v) {
		// Taps that ControlLimit judges too fast are dropped.
		if (ControlLimit.controlTooFast()) return;
		switch (v.getId()) {
		// The right action-bar image opens settings on the user tab and the QR scanner on the
		// social tab. The control tab hides it, as set in the radio listener.
		case R.id.action_bar_right_image:
			if (inTab == TAB_TYPE.USER) {
				Intent intent = new Intent();
				intent.setClass(this, ActivitySettings.class);
				startActivity(intent);
			} else if (inTab == TAB_TYPE.SOCIALTY) {
				Intent intent = new Intent();
				intent.setClass(this, ActivityQrScan.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
			}
			break;
		default:
			break;
		}

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the scanner is acted on, and its text arrives in the result extra.
		switch (requestCode) {
		case SCANNIN_GREQUEST_CODE:
			switch (resultCode) {
			case Activity.RESULT_OK:
				setScanResult(data.getStringExtra("result"));
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		if (adapter != null) {
			adapter.setToCurrent();
		}
		isForeground = true;
		super.onResume();
	}
	@Override
	protected void onStop() {
		super.onStop();
		ActivityUITool.clearToast();
		isForeground = false;
	}
	@Override
	protected void onSaveInstanceState(Bundle outStat) {
		super.onSaveInstanceState(outStat);
	}
	@Override
	protected void onDestroy() {
		// Releases what onCreate and the session set up: the receiver, ShareSDK, the tab
		// fragments, the update and network helpers, the cached online version, the memory and
		// image caches and the alert pool. Last, it clears mainActivity.
		super.onDestroy();
		unregisterReceiver(mMessageReceiver);
		ShareSDK.stopSDK(this);
		if (adapter != null)
			adapter.destroyAll();
		adapter = null;
		WrapperUtils.getInstance().release();
		CheckUpdateUtils.release();
		ApplicationNiupp.getInstance().setOnlineVersion(null);
		NIUHttpRequest.stopConnect();
		MemoryCache.getMemoryCache().clear();
		ActivityMain.mainActivity = null;
		NppImageLoader.destroy();
		RequestAlert.Pool.clear();
	}
	/**
	 * Extras from a notification launch take priority over a view intent's URI. Either may start
	 * playback before the tabs are built.
	 */
	private void setData() {
		Intent intent = getIntent();
		String extras = intent.getStringExtra(KEY_EXTRAS);
		if (extras != null && !extras.isEmpty()) {
			processExtrasMessage(false, extras);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			processQueryMessage(intent.getData());
		}
		// An absent tabType leaves inTab null, which setFragment treats as the control tab.
		inTab = (TAB_TYPE) intent.getSerializableExtra("tabType");
	}
	private void setView() {
		radioGroup = (RadioGroup) findViewById(R.id.main_tabs);
		setCenterImageVisible(true);
		setRightImageOnClickListener(ActivityMain.mainActivity);
	}
	private void setFragment() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragmentControl = new FragmentControl();
		fragments.add(fragmentControl);
		fragments.add(new FragmentSocialty());
		fragments.add(new FragmentUser());
		// The adapter swaps fragments in main_container as radioGroup changes, reporting the index
		// of the checked tab.
		adapter = new FragmentTabAdapter(this, fragments,
				R.id.main_container, radioGroup);
		adapter.setOnRadioCheckedChangedListener(new FragmentTabAdapter.OnRadioCheckedChangedListener() {
			@Override
			public void onCheckedChanged(int checkedViewId, int index) {
				// The index maps straight to a TAB_TYPE ordinal. The right image then shows a QR
				// icon for social or a settings icon for user, and is hidden for control.
				inTab = TAB_TYPE.values()[index];
				if (index == TAB_TYPE.SOCIALTY.ordinal()) {
					setRightImageRes(R.drawable.qr_code);
					setRightImageVisible(true);
				} else if (index == TAB_TYPE.USER.ordinal()) {
					setRightImageVisible(true);
					setRightImageRes(R.drawable.setting_icon);
				} else
					setRightImageVisible(false);
			}
		});
		// SEARCH, like any unmatched value, calls no setFirstTab.
		if (inTab != null) {
			switch (inTab) {
			case CONTROLER:
				adapter.setFirstTab(0);
				break;
			case SOCIALTY:
				adapter.setFirstTab(1);
				break;
			case USER:
				adapter.setFirstTab(2);
				break;
			case SEARCH:
				break;
			default:
				break;
			}
		} else
			adapter.setFirstTab(0);
	}
	/**
	 * Modal prompt whose button closes the alert and opens the login screen.
	 */
	private void alertRelogin() {
		ActivityUITool.appearNppAlert(mainActivity, null,
				getString(R.string.please_re_login), null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityUITool.disappearNppAlert();
						ActivityUITool.startLogin(mainActivity);
					}
				});
	}
	private void login() {
		// With no stored access token, the re-login prompt is shown.
		String tempAccessToken = Settings.getAccessToken();
		if (tempAccessToken == null || tempAccessToken.isEmpty()) {
			alertRelogin();
		}
		NIUHttpRequest.get("http://api.app.example/api/user",
				new NIUHttpRequest.RequestListener() {
					@Override
					public void requestSuccess(Object json) {
						// A JSON object is stored as the local SelfBean and the user's header
						// image is saved. Any other payload type is reported as wrong data.
						if (json instanceof JSONObject) {
							JSONObject jo = (JSONObject) json;
							SelfBean mUserInfo = new SelfBean(jo);
							Settings.putUserInfo(mUserInfo);
							UserHeaderUtils.saveUserHeader(mainActivity);
						} else
							ActivityUITool.makeToast(ActivityMain.mainActivity,
									getString(R.string.wrong_data));
					}
					@Override
					public void requestFail(ErrorInfo errorInfo) {
						// NOT_LOGIN failures prompt a fresh login, and other errors are shown as a
						// toast with their message.
						if (errorInfo.getType() == ErrorInfo.Type.NOT_LOGIN)
							alertRelogin();
						else
							ActivityUITool.makeToast(ActivityMain.mainActivity,
									errorInfo.getErrorInfo());
					}
				});
	}
	/**
	 * Builds an NppBean from the nppId, userId, htmlUrl and privateKey query parameters. A missing
	 * or non-numeric nppId or userId throws inside the try, and nothing is started.
	 */
	private void processQueryMessage(Uri uri) {
		if (uri != null) {
			String nppId = uri.getQueryParameter("nppId");
			String userId = uri.getQueryParameter("userId");
			String htmlUrl = uri.getQueryParameter("htmlUrl");
			NppBean nppBean = new NppBean();
			try {
				nppBean.setNppId(Integer.parseInt(nppId));
				nppBean.setUserId(Long.parseLong(userId));
				nppBean.setHtmlUrl(htmlUrl);
				nppBean.setPrivateKey(uri.getQueryParameter("privateKey"));
				startPlayNpp(nppBean);
			} catch (Exception e) {

			}
		}
	}
	/**
	 * Only PLAY notifications with a non-null NppBean are handled, and playback starts only for
	 * launch extras. Broadcasts arriving through the receiver (fromReceiver true) are parsed but
	 * start nothing.
	 */
	private void processExtrasMessage(boolean fromReceiver, String extras) {
		NotificationData notificationData = new NotificationData(extras);
		switch (notificationData.getTargetType()) {
		case PLAY:
			NppBean nppBean = (NppBean) notificationData.getData();
			if (nppBean != null) {
				if (!fromReceiver)
					startPlayNpp(nppBean);
			}
			break;

		default:
			break;
		}
	}
	private void startPlayNpp(NppBean nppBean) {
		Intent intent = new Intent(this, ActivityPlayNpp.class);
		intent.putExtra("NppBean", nppBean);
		startActivity(intent);
	}
	/**
	 * Scanned text takes one of three routes. Text containing http:, nppId, userId and htmlUrl
	 * opens playback. Otherwise, anything whose length differs from QR_CODE_LENGTH is rejected,
	 * and the rest is sent as a login code.
	 */
	private void setScanResult(String result) {
		if (result.contains("http:") && result.contains("nppId")
				&& result.contains("userId") && result.contains("htmlUrl")) {
			openPlayByQR(result);
		} else if (result.length() != QR_CODE_LENGTH)
			alert(getString(R.string.wrong_qr));
		else
			loginByQR(result);
	}
	/**
	 * Same parsing as processQueryMessage, but any failure, including a non-numeric id, shows the
	 * wrong-QR alert.
	 */
	private void openPlayByQR(String result) {
		try {
			Uri uri = Uri.parse(result);
			String npid = uri.getQueryParameter("nppId");
			String uid = uri.getQueryParameter("userId");
			String htmlUrl = uri.getQueryParameter("htmlUrl");
			String privateKey = uri.getQueryParameter("privateKey");
			NppBean nppBean = new NppBean();
			nppBean.setNppId(Integer.parseInt(npid));
			nppBean.setUserId(Long.parseLong(uid));
			nppBean.setHtmlUrl(htmlUrl);
			nppBean.setPrivateKey(privateKey);
			Intent intent = new Intent(this, ActivityPlayNpp.class);
			intent.putExtra("NppBean", nppBean);
			startActivity(intent);
		} catch (Exception e) {
			alert(getString(R.string.wrong_qr));
		}
	}
	private void loginByQR(String result) {
		// The progress dialog shown here is dismissed in both callbacks, after the result alert.
		ActivityUITool.appearProgressDialog(this);
		Map<String, String> map = new HashMap<String, String>();
		map.put("code", result);
		NIUHttpRequest.post("http://api.app.example/api/authorizeQrLoginCode", map,
				new NIUHttpRequest.RequestListener() {
					@Override
					public void requestSuccess(Object json) {
						alert(getString(R.string.login_success));
						ActivityUITool.disappearProgressDialog();
					}
					@Override
					public void requestFail(ErrorInfo errorInfo) {
						alert(errorInfo.getErrorInfo());
						ActivityUITool.disappearProgressDialog();
					}
				});
	}
	private MessageReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	/**
	 * Registered in onCreate and unregistered in onDestroy. Priority 1000 ranks this receiver high
	 * for ordered MESSAGE_RECEIVED_ACTION broadcasts.
	 */
	private void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				// The message text is passed on, but only the extras are used.
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				setCostomMsg(messge, extras);
			}
		}
	}
	private void setCostomMsg(String message, String extras) {
		if (extras != null && !extras.isEmpty()) {
			processExtrasMessage(true, extras);
		}
	}
}
