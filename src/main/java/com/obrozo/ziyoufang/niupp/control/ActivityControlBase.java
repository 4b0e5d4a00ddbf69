/*
 * Runs the presentation control screen: it records audio while the presenter turns pages, and
 * sends each page action (NEW or RECO, NEXT, PRE, JUMP, END) through ControlActionUtils, either
 * over a socket or saved on the phone. Record_Status is the shared state machine: socket
 * callbacks, the centre button, swipes, the thumbnail grid and the phone-call receiver all read
 * and move it, and the action listener only shows pages while it is START, RUNNING or PAUSING.
 * onCreate must load the intent data before building views, and must install the action listener
 * before the socket opens. A saved NppStatus in the intent makes the session resume: it sends
 * RECO, and the recorder and timer continue from the saved count and time. Subclasses supply the
 * page view, say whether pages are HTML, and draw each acknowledged page.
 */
package com.obrozo.ziyoufang.niupp.control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.BaseActivity;
import com.obrozo.ziyoufang.utils.TimeView;
import com.obrozo.ziyoufang.utils.beans.ActionBean;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.control.NppLiveCreate;
import com.obrozo.ziyoufang.utils.control.NppGestureController;
import com.obrozo.ziyoufang.utils.control.uitl.ControlActionListener;
import com.obrozo.ziyoufang.utils.control.uitl.ControlActionUtils;
import com.obrozo.ziyoufang.utils.dialog.DialogProgress;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.display.BrightnessUtils;
import com.obrozo.ziyoufang.utils.display.ControlLimit;
import com.obrozo.ziyoufang.utils.file.FileUtils;
import com.obrozo.ziyoufang.utils.listUtils.NppDraweeAdapter;
import com.obrozo.ziyoufang.utils.npp.NPPRecorder;
import com.obrozo.ziyoufang.utils.npp.NppStatus;
import com.obrozo.ziyoufang.utils.other.PermissionCheckUtils;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.utils.other.StringUtils;
import com.obrozo.ziyoufang.utils.time.TimerDownUtils;
import com.obrozo.ziyoufang.utils.time.TimerUtils;
import com.obrozo.ziyoufang.view.anim.AudioView;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ActivityControlBase extends BaseActivity implements View.OnClickListener, TimeView {
	private TextView timeText;
	private TextView pageText;
	private ImageView controlLeft;
	private AudioView controlCenter;
	private ImageView controlRight;
	protected SimpleDraweeView controlImage;

	private GridView thumbs;
	private View loadingView;
	private ImageView pullButton;
	/**
	 * True while the thumbnail grid is meant to be open; toggleThumb flips it.
	 */
	private boolean thumbShow = false;
	/**
	 * Distance the pull button slides down to sit below the opened grid; it stays 0 until the
	 * first pre-draw measures it.
	 */
	private float pullButtonTranslation;

	/**
	 * Presentation being controlled, read from the intent; its id, page count and thumbnails feed
	 * every action and the grid.
	 */
	protected NppBean nppInfo;
	protected ControlActionUtils actionUtils;
	/**
	 * One bean reused for every action; initActionBean only resets its type, so page and time
	 * carry over unless the caller sets them.
	 */
	protected ActionBean actionBean;

	private Animation gridInAnim;
	private Animation gridOutAnim;
	private BroadcastReceiver phoneReceiver;
	private PowerManager.WakeLock mWakeLock;
	private NPPRecorder recorder;
	/**
	 * Non-null from the intent means a crashed session is being resumed; otherwise it is created
	 * lazily by initNppStatus once recording begins.
	 */
	private NppStatus nppStatus;
	private TimerUtils timerUtils;
	private TimerDownUtils autoBlackScreen;

	protected Record_Status recordStatus = Record_Status.INIT;

	/**
	 * False while an action awaits its acknowledgement; swipes are ignored until it is true again.
	 */
	private boolean callBackSuccess;
	/**
	 * setData sets saveOnLocal to the opposite of throughNet, so NEW goes either to the socket or
	 * to the phone.
	 */
	protected boolean throughNet;
	protected boolean saveOnLocal;
	/**
	 * One-based page counter used only for non-HTML presentations; next and prev clamp it to
	 * 1..page amount.
	 */
	private int nowPage = 1;
	/**
	 * Rows for the thumbnail grid, keyed by "thumb" and "page" to match the adapter's from-array.
	 */
	private ArrayList<HashMap<String, Object>> data;
	private NppDraweeAdapter adapter;
	private NppLiveCreate liveCreate;

	/**
	 * Called from setView after the click listeners are set and before the thumbnail adapter is
	 * built.
	 */
	abstract protected void initControlView();

	/**
	 * True skips local page counting in next and prev, leaving the bean's page as it was.
	 */
	abstract protected boolean isHtml();

	/**
	 * Runs on the UI thread from showPageText, after the page label is updated.
	 */
	abstract protected void showPageInView(ActionBean actionBean);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fresco is initialised before setContentView because the layout inflates
		// SimpleDraweeView.
		Fresco.initialize(this);
		setContentView(R.layout.activity_control);
		// setData() must run first because initActionUtils() and setView() read nppInfo. The
		// socket opens last, after the listener is installed, so its callbacks find a ready
		// activity. Without the network, NEW is saved on the phone alone.
		setData();
		findView();
		initActionUtils();
		initAnimation();
		initTimer();
		setView();
		registerReceiver();
		acquireWakeLock();
		if (throughNet) openSocket();
		else sendNew();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterReceiver();
		releaseWakeLock();
		// The audio view and the live-share helper are released only if they exist.
		if (controlCenter != null) controlCenter.release();
		if (liveCreate != null) liveCreate.release();
	}

	@Override
	public void onClick(View view) {
		// Clicks that come too soon after the last one are dropped entirely.
		if (!ControlLimit.controlTooFast()) {
			switch (view.getId()) {
				case R.id.control_pull_button:
					toggleThumb();
					break;
				case R.id.control_start:
					// The centre button's meaning depends on the state: start, pause, resume,
					// reconnect or resend NEW. INIT, FINISH and the reconnecting states do
					// nothing.
					switch (recordStatus) {
						case INIT:
							break;
						case RECORD_FAIL:
						case START:
							//first start record
							start();
							break;
						case RUNNING:
							pause();
							break;
						case PAUSING:
							resume();
							break;
						case FINISH:
							break;
						case SOCKET_FAIL:
							//try to reconnect
							openSocket();
							break;
						case CONNECTED:
						case NEW_FAIL:
							sendNew();
							break;
						case RECONNECTING_AFTER:
						case RECONNECTING_BEFORE:
							break;
						default:
							break;
					}
					break;
				case R.id.control_done:
					alertBack();
					break;
				case R.id.control_share:
					// Shares this npp as a live: npp/addLive gives the address and key.
					if (liveCreate == null) {
						liveCreate = new NppLiveCreate(this);
						liveCreate.setNppId(nppInfo.getNppId() + "");
						liveCreate.setIsHtml(isHtml());
						liveCreate.setPptName(nppInfo.getTitle());
						liveCreate.setImageUrl(nppInfo.getThumb(0));
					}
					liveCreate.addLive();
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		alertBack();
	}

	@Override
	public void showTime(final String time) {
		// The timer may call this from any thread; runOnUiThread makes sure the TextView is only
		// touched on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				timeText.setText(time);
			}
		});
	}

	@Override
	public String getActivityName() {
		return "ActivityControl";
	}


	private void setData() {
		Intent intent = getIntent();
		nppInfo = intent.getParcelableExtra(NppBean.getBeanKey());
		// A missing extra defaults to false, so the session then saves locally.
		throughNet = intent.getBooleanExtra("throughNet", false);
		saveOnLocal = !throughNet;
		nppStatus = intent.getParcelableExtra("NppStatus");
	}

	private void findView() {
		timeText = (TextView) findViewById(R.id.control_timer);
		pageText = (TextView) findViewById(R.id.action_page);
		controlLeft = (ImageView) findViewById(R.id.control_share);
		controlCenter = (AudioView) findViewById(R.id.control_start);
		controlRight = (ImageView) findViewById(R.id.control_done);
		controlImage = (SimpleDraweeView) findViewById(R.id.control_image);
		thumbs = (GridView) findViewById(R.id.control_thumbs);
		loadingView = findViewById(R.id.progress_circular);
		pullButton = (ImageView) findViewById(R.id.control_pull_button);
	}

	private void initAnimation() {
		gridInAnim = AnimationUtils.loadAnimation(this, R.anim.grid_in);
		gridOutAnim = AnimationUtils.loadAnimation(this, R.anim.grid_out);
		gridOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The grid is hidden only when the out-animation ends, so it stays visible while
				// sliding away.
				thumbs.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	private void initTimer() {
		timerUtils = new TimerUtils(100);
		timerUtils.setTimeView(this);
		timerUtils.setListener(new TimerUtils.Listener() {
			@Override
			public void onTime(long millSecond) {
				// save the recording status every 5 seconds
				if (millSecond % 5000 == 0) {
					initNppStatus();
					nppStatus.setTime((int) millSecond);
					nppStatus.setRecordNum(recorder.getNum());
					nppStatus.saveStatusFile();
				}
			}
		});
	}

	private void initActionUtils() {
		// Each presentation starts on a fresh instance, so no saved-list state of the last one
		// (its "[" written, its count, its last action) carries over.
		ControlActionUtils.getInstance().release();
		actionUtils = ControlActionUtils.getInstance();
		ControlActionListener listener = new ControlActionListener() {
			@Override
			public void openSocketSuccess() {
				// Once the socket opens, NEW (or RECO) is sent unless it is already under way;
				// CONNECTED means it was sent and awaits its answer.
				switch (recordStatus) {
					case INIT:
					case RECONNECTING_BEFORE:
					case SOCKET_FAIL:
					case NEW_FAIL:
						sendNew();
						break;
					case CONNECTED:
						break;
					case START:
						break;
					default:
						break;
				}
			}

			@Override
			public void openSocketFailed() {
				alert(R.string.terrible_network);
				// SOCKET_FAIL lets the centre button retry openSocket.
				recordStatus = Record_Status.SOCKET_FAIL;
			}

			@Override
			public void reconnectSuccess() {
				if (recordStatus == Record_Status.RECONNECTING_BEFORE) {
					recordStatus = Record_Status.CONNECTED;
				} else if (recordStatus == Record_Status.RECONNECTING_AFTER) {
					// Returning to RUNNING also closes the dialog that notifyReconnect may have
					// shown.
					recordStatus = Record_Status.RUNNING;
					ActivityUITool.disappearProgressDialog();
				}
			}

			@Override
			public void reconnecting() {
				// Dropping before NEW was acknowledged returns to CONNECTED on reconnect, and dropping
				// while RUNNING returns to RUNNING. Other states (START, PAUSING, ...) are kept.
				if (recordStatus == Record_Status.INIT || recordStatus == Record_Status.CONNECTED)
					recordStatus = Record_Status.RECONNECTING_BEFORE;
				else if (recordStatus == Record_Status.RUNNING) recordStatus = Record_Status.RECONNECTING_AFTER;
			}

			@Override
			public void success(ActionBean actionBean) {
				// Any acknowledgement unblocks controls. In CONNECTED it is the NEW/RECO answer:
				// onNewSuccess moves to START, so the range check below passes and the first page
				// (page 0, shown as 1) is drawn.
				setCallBackSuccess(true);
				if (recordStatus == Record_Status.CONNECTED) {
					onNewSuccess();
				}
				//pages are shown only between START and PAUSING
				if (recordStatus.ordinal() >= Record_Status.START.ordinal() && recordStatus.ordinal() <= Record_Status.PAUSING.ordinal()) {
					showPage(actionBean);
				}
			}

			@Override
			public void failed(boolean isConnect, String msg) {
				// A failed action is handled like a dropped connection, with the same transitions
				// as reconnecting().
				if (recordStatus == Record_Status.INIT || recordStatus == Record_Status.CONNECTED)
					recordStatus = Record_Status.RECONNECTING_BEFORE;
				else if (recordStatus == Record_Status.RUNNING) recordStatus = Record_Status.RECONNECTING_AFTER;
			}
		};
		actionUtils.setControlActionListener(listener);
		actionUtils.setNppId(nppInfo.getNppId());
	}

	private void initNppStatus() {
		// The status is created once, at record number 0 in the RECORDING state; later calls keep
		// the existing one, including one from the intent.
		if (nppStatus == null) {
			nppStatus = NppStatus.getInstance(nppInfo.getNppId() + "");
			nppStatus.setRecordNum(0);
			nppStatus.setStatus(NppStatus.Status.RECORDING);
			nppStatus.setThroughNet(throughNet);
		}
	}

	private void setView() {
		controlLeft.setOnClickListener(this);
		controlCenter.setOnClickListener(this);
		controlRight.setOnClickListener(this);
		pullButton.setOnClickListener(this);
		controlImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// This runs before every draw but computes only while the value is not positive;
				// e.g. an 800 px image and a 60 px button give 740. Returning true lets the draw
				// proceed.
				if (pullButtonTranslation <= 0f)
					pullButtonTranslation = controlImage.getMeasuredHeight() - pullButton.getMeasuredHeight();
				return true;
			}
		});
		initControlView();
		//NppDraweeAdapter
		data = new ArrayList<>();
		adapter = new NppDraweeAdapter(this, data, R.layout.grid_items_control_thumbs
				, new String[]{"thumb", "page"}
				, new int[]{R.id.thumb_item, R.id.thumb_page});
		adapter.setChangeBackground(true);
		adapter.setDefaultBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		adapter.setSpecialBackgroundDrawable(new ColorDrawable(Color.rgb(200, 200, 200)));
		thumbs.setAdapter(adapter);
		thumbs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Thumbnail taps have their own 300 debounce; a tap jumps to the page and closes
				// the grid.
				if (!ControlLimit.controlTooFast(300)) {
					chooseThumb(position);
					closeThumb();
				}
			}
		});

		// The grid and the spinner start hidden.
		thumbs.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		NppGestureController gesture = new NppGestureController(this) {
			@Override
			protected void fling(FlingType type) {
				// A swipe left sends the next page and a swipe right the previous one, only after
				// the last action was acknowledged.
				if (callBackSuccess && !ControlLimit.controlTooFast(300)) {
					switch (type) {
						case ToLeft:
							next();
							break;
						case ToRight:
							prev();
							break;
						default:
							break;
					}
				}
			}

			@Override
			protected boolean canFling() {
				// During a reconnect, a swipe pauses and shows the disconnect dialog instead of
				// turning the page.
				if (recordStatus == Record_Status.RECONNECTING_AFTER
						|| recordStatus == Record_Status.RECONNECTING_BEFORE) {
					notifyReconnect();
					return false;
				}
				return true;
			}

			@Override
			protected boolean canVerticalFling() {
				return false;
			}

			@Override
			public boolean onDown(MotionEvent motionEvent) {
				// Any touch restarts the dimming countdown and restores the brightness.
				autoBlackScreen();
				return super.onDown(motionEvent);
			}

			@Override
			protected boolean sameTime() {
				return false;
			}
		};
		controlImage.setOnTouchListener(gesture);
		fullData();
	}

	/**
	 * data about thumb
	 */
	private void fullData() {
		// The format takes the zero-based page index, while the label is one-based: index 0 gives
		// page "1". With no format the grid stays empty.
		String formatThumb = nppInfo.getFormatThumb(0);
		if (formatThumb == null) return;
		for (int i = 0; i < nppInfo.getPageAmount(); i++) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("thumb", String.format(formatThumb, i));
			map.put("page", i + 1 + "");
			data.add(map);
		}
		adapter.notifyDataSetChanged();
	}

	protected void openSocket() {
		actionUtils.openSocket();
	}


	/**
	 * Sends NEW, or RECO when a saved status exists.
	 */
	private void sendNew() {
		// CONNECTED is set before sending, so the success callback treats the answer as the NEW
		// acknowledgement.
		recordStatus = Record_Status.CONNECTED;
		initActionBean(ActionBean.ACTION_TYPE.NEW);
		// RECO carries the saved time instead of 0.
		if (nppStatus != null) {
			actionBean.setTime(nppStatus.getTime());
			actionBean.setType(ActionBean.ACTION_TYPE.RECO);
		} else {
			actionBean.setTime(0);
			actionBean.setType(ActionBean.ACTION_TYPE.NEW);
		}
		actionBean.setPage(0);
		actionUtils.doAction(actionBean, throughNet, saveOnLocal);
	}

	protected void start() {
		initRecorder();
		// RECORD_FAIL set by checkCanRecord() starts no recorder. The status checks after each
		// recorder call catch RECORD_FAIL set by prepareFail() if it is reported before the call
		// returns. RECORD_FAIL lets the centre button retry start().
		if (recordStatus == Record_Status.RECORD_FAIL) return;
		// A status from the intent resumes the session: the recorder continues after the saved
		// record count, and the timer continues from the saved time.
		if (nppStatus != null) {
			recorder.startRecordFromCrash(nppInfo.getNppId() + "", nppStatus.getRecordNum());
			if (recordStatus != Record_Status.RECORD_FAIL) {
				timerUtils.setTime((long) nppStatus.getTime());
				timerUtils.start();
				recordStatus = Record_Status.RUNNING;
				changeRecordButton();
			}
		} else {
			recorder.startRecord(nppInfo.getNppId() + "");
			if (recordStatus != Record_Status.RECORD_FAIL) {
				// For a fresh recording the status is created and saved at once, before the first
				// 5-second save.
				initNppStatus();
				nppStatus.saveStatusFile();
				timerUtils.start();
				recordStatus = Record_Status.RUNNING;
				changeRecordButton();
			}
		}
	}

	private void initRecorder() {
		// checkCanRecord runs on every start, but the listeners are attached to the shared
		// recorder only once.
		checkCanRecord();
		if (recorder == null) {
			recorder = NPPRecorder.getInstance();
			recorder.setPlayerPrepareListener(new NPPRecorder.PlayerPrepareListener() {
				@Override
				public void prepareFail() {
					recordStatus = Record_Status.RECORD_FAIL;
					alert(R.string.prepare_fail);
				}
			});
			recorder.setRecordVolumeListener(new NPPRecorder.RecordVolumeListener() {
				@Override
				public void listen(int volume) {
					// Converts the amplitude to decibels, e.g. volume 10000 gives 20 × 4 = 80.
					showVolumeEffect((int)(20 * Math.log10((float) volume)));
				}
			});
			recorder.setRecordSaveListener(new NPPRecorder.RecordSaveListener() {
				@Override
				public void saveSuccess() {
					// After endRecord saves the audio, the presentation is handed to the upload
					// screen and this screen closes.
					ActivityUITool.disappearProgressDialog();
					Intent intent = new Intent(ActivityControlBase.this, ActivityUploadNpp.class);
					intent.putExtra(NppBean.getBeanKey(), nppInfo);
					startActivity(intent);
					finish();
				}

				@Override
				public void saveFailed(String msg) {
					Log.e("control", msg);
					ActivityUITool.disappearProgressDialog();
				}
			});
		}
	}

	/**
	 * Space is checked before permission, so at most one alert is shown. A passed check clears an
	 * earlier RECORD_FAIL, so a retry can start.
	 */
	private void checkCanRecord() {
		boolean hasPermission = PermissionCheckUtils.hasPermission(this, PermissionCheckUtils.PermissionType.RECORD);
		if (!FileUtils.isAvailableSpaceEnough(5)) {
			String msg = getString(R.string.not_enough_available_space);
			// The message shows the available space with a KB unit.
			msg = String.format(msg, StringUtils.getNumberWithUnit(FileUtils.getAvailableSpace(), "KB"));
			alert(msg);
			recordStatus = Record_Status.RECORD_FAIL;
		} else if (!hasPermission) {
			alert(R.string.no_record_permission);
			recordStatus = Record_Status.RECORD_FAIL;
		} else {
			recordStatus = Record_Status.START;
		}
	}

	protected void pause() {
		// Only RUNNING pauses. The status is saved with the recorder's count and elapsed time, so
		// a crash can resume from this point.
		if (recordStatus == Record_Status.RUNNING) {
			timerUtils.pause();
			recorder.pauseRecord();
			initNppStatus();
			nppStatus.setRecordNum(recorder.getNum());
			nppStatus.setTime(getSecond());
			nppStatus.saveStatusFile();
			recordStatus = Record_Status.PAUSING;
			changeRecordButton();
		}
	}

	protected void resume() {
		if (recordStatus == Record_Status.PAUSING) {
			recorder.restartRecord();
			// This check catches RECORD_FAIL if prepareFail reports it during restartRecord.
			if (recordStatus != Record_Status.RECORD_FAIL) {
				timerUtils.resume();
				recordStatus = Record_Status.RUNNING;
				changeRecordButton();
			}
		}
	}

	protected void next() {
		// Only while RUNNING. E.g. with 10 pages and nowPage 10, it becomes 11 and is clamped back
		// to 10, so NEXT is still sent with page 10.
		if (recordStatus == Record_Status.RUNNING) {
			initActionBean(ActionBean.ACTION_TYPE.NEXT);
			if (!isHtml()) {
				nowPage++;
				nowPage = nowPage >= nppInfo.getPageAmount() ? nppInfo.getPageAmount() : nowPage;
				actionBean.setPage(nowPage);
			}
			actionBean.setTime(getSecond());
			// Further swipes are blocked until the answer arrives or the countdown in
			// autoSetCallBackSuccess gives up.
			setCallBackSuccess(false);
			actionUtils.doAction(actionBean);
		}
	}

	protected void prev() {
		if (recordStatus == Record_Status.RUNNING) {
			initActionBean(ActionBean.ACTION_TYPE.PRE);
			if (!isHtml()) {
				nowPage--;
				// E.g. nowPage 1 becomes 0 and is clamped back to 1.
				nowPage = nowPage <= 0 ? 1 : nowPage;
				actionBean.setPage(nowPage);
			}
			actionBean.setTime(getSecond());
			setCallBackSuccess(false);
			actionUtils.doAction(actionBean);
		}
	}

	/**
	 * Ends the recording and sends the END action; a non-positive time just
	 * finishes the activity.
	 *
	 * @param second time
	 */
	protected void finishRecord(int second) {
		// A positive time ends the audio, and saveSuccess later opens the upload screen. The END
		// action and the FINISH state are set in both branches.
		if (second > 0) {
			recorder.endRecord();
			initNppStatus();
			nppStatus.setStatus(NppStatus.Status.FINISH);
			nppStatus.saveStatusFile();
			nppInfo.setAudioLength(second);
		} else {
			finish();
		}
		initActionBean(ActionBean.ACTION_TYPE.END);
		actionBean.setTime(second);
		actionUtils.doAction(actionBean);
		stopAutoBlackScreen();
		recordStatus = Record_Status.FINISH;
	}

	protected void showPage(ActionBean actionBean) {
		showPageText(actionBean);
	}

	protected void onNewSuccess() {
		// START lets the centre button begin recording; the dimming countdown starts here.
		recordStatus = Record_Status.START;
		ActivityUITool.disappearProgressDialog();
		autoBlackScreen();
	}

	protected void gotoPage(int page) {
		// Setting nowPage makes later next/prev steps start from here: thumb position 4 gives page
		// 5, and NEXT then sends 6. Unlike next and prev, this does not require RUNNING.
		nowPage = page;
		initActionBean(ActionBean.ACTION_TYPE.JUMP);
		actionBean.setTime(getSecond());
		actionBean.setType(ActionBean.ACTION_TYPE.JUMP);
		actionBean.setPage(page);
		setCallBackSuccess(false);
		actionUtils.doAction(actionBean);
	}

	protected void initActionBean(ActionBean.ACTION_TYPE type) {
		// The bean is created on first use; later calls keep its page and time, and only fill an
		// id that is not positive or a missing source.
		if (actionBean == null) {
			actionBean = new ActionBean();
			actionBean.setNppId(nppInfo.getNppId());
			actionBean.setSource("APP");
		}
		if (actionBean != null) {
			if (actionBean.getNppId() <= 0) {
				actionBean.setNppId(nppInfo.getNppId());
			}
			if (actionBean.getSource() == null) {
				actionBean.setSource("APP");
			}
		}
		actionBean.setType(type);
	}

	/**
	 * Marks whether the last control got its callback; while waiting, controls
	 * are blocked and a wait indicator is shown.
	 *
	 * @param success true when the callback arrived
	 */
	protected synchronized void setCallBackSuccess(boolean success) {
		// The fallback countdown is started or stopped first, then the flag and the wait indicator
		// are updated; synchronized so a callback and the countdown's timeUp cannot interleave
		// these steps.
		autoSetCallBackSuccess(success);
		callBackSuccess = success;
		showControlWait(!success);
	}

	/**
	 * If callBack never comes in, it will reset success to true auto in
	 * times. IF MULTI METHOD WILL CALL THE METHOD, USE MULTIPLEX TIMER IN HERE
	 *
	 * @param clear timer down clear?
	 */
	private void autoSetCallBackSuccess(boolean clear) {
		// One shared multiplexed countdown is used: false (re)arms it with 3 and a listener that
		// sets success to true, and true pauses it.
		TimerDownUtils countdown = TimerDownUtils.getMultiplexInstance();
		if (clear) {
			countdown.pause();
		} else {
			countdown.setTime(3);
			countdown.setCountDownListener(new TimerDownUtils.CountDownListener() {
				@Override
				public void timeUp() {
					setCallBackSuccess(true);
				}
			});
			countdown.multiplexStart();
		}
	}

	protected int getSecond() {
		// Returns the timer's elapsed milliseconds as an int; every action time and saved status
		// time uses this value.
		return (int) timerUtils.getMillSecond();
	}

	/**
	 * Draw volume image with db 0 ~ 100
	 *
	 * @param db audio code
	 */
	private void showVolumeEffect(int db) {
		// E.g. 80 dB gives level (80 - 50) × 2 = 60, and 50 dB gives 0.
		int level = (db - 50) * 2;
		if (controlCenter != null)
			controlCenter.setLevel(level);
	}

	/**
	 * Pauses the recording and tells the user that the socket disconnected.
	 */
	private void notifyReconnect() {
		pause();
		// Shows a progress dialog with the disconnect message; reconnectSuccess dismisses it once
		// the state is back to RUNNING.
		ActivityUITool.appearProgressDialog(this, getString(R.string.socket_disconnect), true, 5000, new DialogProgress.OnCancelClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}

	private void changeRecordButton() {
		//pause state means the button holds the "start" symbol.
		if (recordStatus == Record_Status.PAUSING) {
			controlCenter.setImageResource(R.drawable.control_start_drawable);
			controlCenter.pause();
		} else {
			// Every other state shows the pause symbol and animates the button.
			controlCenter.setImageResource(R.drawable.control_pause_drawable);
			controlCenter.startOrResume();
		}
	}

	private void showPageText(ActionBean actionBean) {
		final StringBuilder sb = new StringBuilder();
		// A negative step uses page - 1, e.g. page 4 with step -1 shows 3. A result below 1 (NEW's
		// page 0) is shown as 1, the page showPageInView shows.
		final int page = (actionBean.getStep() < 0) ? actionBean.getPage() - 1 : actionBean.getPage();
		final int shownPage = page < 1 ? 1 : page;
		if (nppInfo.getPageAmount() > 0)
			sb.append(shownPage).append('/').append(nppInfo.getPageAmount());
		else
			sb.append(String.format(getString(R.string.page_number), shownPage));

		Runnable pageRunnable = new Runnable() {
			@Override
			public void run() {
				// Skipped if the adapter is not built. The zero-based grid row of the one-based
				// page is highlighted, e.g. page 3 marks row 2.
				if (adapter != null) {
					adapter.setSpecialItemId(shownPage - 1);
					pageText.setText(sb.toString());
					pageText.setVisibility(View.VISIBLE);
					showPageInView(actionBean);
				}
			}
		};
		runOnUiThread(pageRunnable);
	}

	/**
	 * Because of the networks, sometimes control will be delayed, show wait until
	 * control gets success callback.
	 *
	 * @param wait whether to show the wait indicator
	 */
	private void showControlWait(final boolean wait) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Spinner and page label swap; while waiting, the label is hidden but keeps its
				// space.
				loadingView.setVisibility(wait ? View.VISIBLE : View.GONE);
				pageText.setVisibility(wait ? View.INVISIBLE : View.VISIBLE);
			}
		};
		runOnUiThread(runnable);
	}

	private void chooseThumb(int position) {
		// Grid positions are zero-based and pages one-based.
		gotoPage(position + 1);
	}

	private void closeThumb() {
		thumbs.startAnimation(gridOutAnim);
		// The pull button slides back to 0 while the grid animates out, and its icon changes when
		// the slide ends.
		ObjectAnimator up = ObjectAnimator.ofFloat(pullButton, "translationY", 0).setDuration(300);
		up.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				pullButton.setImageResource(R.drawable.pull_down_icon);
			}
		});
		up.start();
	}

	private void showThumb() {
		thumbs.setVisibility(View.VISIBLE);
		thumbs.startAnimation(gridInAnim);
		// The pull button slides down by the measured distance, and its icon changes when the
		// slide ends.
		ObjectAnimator down = ObjectAnimator.ofFloat(pullButton, "translationY", pullButtonTranslation).setDuration(300);
		down.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				pullButton.setImageResource(R.drawable.pull_up_icon);
			}
		});
		down.start();
	}

	private void toggleThumb() {
		if (thumbShow) {
			thumbShow = false;
			closeThumb();
		} else {
			thumbShow = true;
			showThumb();
		}
	}

	/**
	 * Pauses the recording on phone calls.
	 */
	private void registerReceiver() {
		phoneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Outgoing calls and phone state changes pause a running recording; other states
				// are left alone.
				if (recordStatus == Record_Status.RUNNING) pause();
			}
		};
		IntentFilter phoneFilter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
		phoneFilter.addAction("android.intent.action.PHONE_STATE");
		registerReceiver(phoneReceiver, phoneFilter);
	}

	private void unRegisterReceiver() {
		if (phoneReceiver != null) unregisterReceiver(phoneReceiver);
		// Nulling the field makes a second call skip unregistering.
		phoneReceiver = null;
	}

	private void autoBlackScreen() {
		// The first call creates a countdown of 10 that dims the screen to brightness 1 when it
		// runs out; later calls, e.g. on each touch, restart it and restore the earlier
		// brightness.
		if (autoBlackScreen == null) {
			autoBlackScreen = new TimerDownUtils(10);
			autoBlackScreen.setClearWhenTimeUp(false);
			autoBlackScreen.setCountDownListener(new TimerDownUtils.CountDownListener() {
				@Override
				public void timeUp() {
					BrightnessUtils instance = BrightnessUtils.getInstance(ActivityControlBase.this);
					instance.setNotAutoAndBrightness(ActivityControlBase.this, 1);
				}
			});
			autoBlackScreen.start();
		} else {
			autoBlackScreen.restart();
			setToOldBrightness();
		}
	}

	private void stopAutoBlackScreen() {
		// Restores the system brightness handling and stops the countdown if it exists.
		BrightnessUtils.getInstance(this).release(this);
		if (autoBlackScreen != null) autoBlackScreen.clear();
	}

	private void setToOldBrightness() {
		BrightnessUtils.getInstance(this).setToOldBrightness(this);
	}

	private void alertBack() {
		// Pausing first turns RUNNING into PAUSING, so the confirm button finds PAUSING and ends
		// with the elapsed time; from other states it passes -1, which just closes the screen.
		pause();
		ActivityUITool.appearNppDialog(this, null, getString(R.string.alert_end_control), null, null, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (recordStatus == Record_Status.RUNNING || recordStatus == Record_Status.PAUSING) {
					finishRecord(getSecond());
				}else {
					finishRecord(-1);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}

	/**
	 * Keeps the device awake while controlling, if the setting is on.
	 */
	private void acquireWakeLock() {
		// Both a partial wake lock and the keep-screen-on window flag are set; releaseWakeLock
		// undoes both.
		boolean isAwake = Settings.keepAwakeWhenControl();
		if (isAwake) {
			PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
			mWakeLock.acquire();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void releaseWakeLock() {
		// The flag is cleared whether or not it was set; nulling the lock makes a second call do
		// nothing.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * Order matters: success() shows pages only for ordinals from START through PAUSING, so START,
	 * RUNNING and PAUSING must stay together in this order.
	 */
	enum Record_Status {
		SOCKET_FAIL, NEW_FAIL, RECORD_FAIL, RECONNECTING_BEFORE, RECONNECTING_AFTER,
		INIT, CONNECTED, START, RUNNING, PAUSING, FINISH
	}

}
