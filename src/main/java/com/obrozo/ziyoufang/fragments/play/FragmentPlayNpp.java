/*
 * Plays an npp, an audio track paired with numbered image pieces that the cover image steps
 * through as playback advances. setup takes the npp's data, picks an audio source, parses the
 * piece list and, if the start button is already showing progress, either asks for confirmation
 * off Wi-Fi or calls loadThumb. loadThumb reuses pieces cached on disk and downloads from the
 * first missing one, or calls startPlayback, which sizes the seek bar, resolves the audio, runs
 * StartPlaybackTask on the executor and logs the play. State changes reach the views as numbered
 * messages to uiHandler, built by the send* helpers. onCreateView creates the executor, cache and
 * player that loading needs, and release shuts them down.
 */
package com.obrozo.ziyoufang.fragments.play;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.CacheManager;
import com.obrozo.ziyoufang.utils.ClickListener;
import com.obrozo.ziyoufang.utils.ConfigUtils;
import com.obrozo.ziyoufang.utils.PlayerUtils;
import com.obrozo.ziyoufang.utils.common.ClickGuard;
import com.obrozo.ziyoufang.utils.common.DialogUtils;
import com.obrozo.ziyoufang.utils.common.ImageLoaderHolder;
import com.obrozo.ziyoufang.utils.storage.StorageManager;
import com.obrozo.ziyoufang.utils.net.HttpUtils;
import com.obrozo.ziyoufang.utils.media.PieceList;
import com.obrozo.ziyoufang.utils.media.SeekBarController;
import com.obrozo.ziyoufang.view.image.PlayImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;

public class FragmentPlayNpp extends Fragment implements OnClickListener, ClickListener {

	Activity activity;
	private String nppId;
	private String[] urlList;
	/**
	 * When true, loadThumb and the start button call startPlayback at once, without touching the
	 * cache or downloading pieces.
	 */
	boolean hasLocalFiles = false;

	private View rootView;
	PlayImageView coverImage;
	CircularProgressButton startButton;
	private ImageButton shareButton;
	private ImageButton collectButton;
	ImageButton playButton;
	ImageButton fullScreenButton;
	SeekBar seekBar;
	TextView timePass;
	TextView timeHas;
	RelativeLayout controllerLayout;

	boolean controlsShown = false;
	/**
	 * Tells scheduleHideControls whether timer holds a pending HideControlsTask that must be
	 * cancelled first.
	 */
	boolean hideScheduled = false;
	boolean paused = false;
	/**
	 * Set by setup when an argument is missing or no audio path is found; together with
	 * parseFailed it makes the start button call showLoading instead of loading.
	 */
	private boolean hasError = false;
	private boolean parseFailed = false;
	private boolean hasAudio = false;

	/**
	 * Two-thread pool created in onCreateView for piece downloads and playback start; release
	 * shuts it down and sets it to null.
	 */
	private ExecutorService executor;
	SeekBarController player;
	PieceList imageList;
	/**
	 * Parsed from the count argument in setup; loadThumb probes piece files 1 through pieceCount.
	 */
	int pieceCount;

	private ImageLoader imageLoader;
	CacheManager cacheManager;
	/**
	 * The root path plus "/npp/" plus the id, so id "42" gives root/npp/42; cached pieces and
	 * audio live there.
	 */
	String localDir;
	String audioPath;
	String duration;
	String baseUrl;
	/**
	 * The part of audioUrl from its last dot onward, appended to every piece file name.
	 */
	String fileExt;
	private String audioUrl;
	String extension;
	/**
	 * Kept so release can take the task out of the executor's queue if it has not started.
	 */
	private Runnable pieceTask;
	private Runnable downloadTask;

	Animation slideOutAnim;
	Animation slideInAnim;

	Timer timer;
	HideControlsTask hideTask;

	PlayListener playListener;

	boolean useLargeThumb = false;

	/**
	 * Index of the piece now on the cover; the show methods compare against it so the same bitmap
	 * is not set twice.
	 */
	private int currentIndex = 0;
	int progressPosition = 0;

	/*
	 * 处理进度条百分比.
	 */
	private void sendButtonProgress(int progress) {
		// Message 52 carries the value under "botton_progress", so the button changes on
		// uiHandler's thread, not the caller's.
		Message msg = new Message();
		msg.what = 52;
		Bundle data = new Bundle();
		data.putInt("botton_progress", progress);
		msg.setData(data);
		uiHandler.sendMessage(msg);
	}

	private void setProgressSeconds(float seconds) {
		// Seconds become milliseconds, so 2.5 gives 2500.
		long mills = (long) (seconds * 1000);
		PlayerUtils.seekTo(mills);
		if (timePass != null) {
			PlayerUtils.updateTime(timePass, -1);
		}
	}

	/*
	 * 延迟隐藏组件.
	 */
	private void scheduleHideControls(long delay) {
		// A non-positive delay means the default of 3000 ms; onClick passes -1.
		if (delay <= 0) {
			delay = 3000;
		}
		if (!hideScheduled) {
			timer = new Timer();
			hideTask = new HideControlsTask(
					FragmentPlayNpp.this);
			hideScheduled = true;
			timer.schedule(hideTask, delay);
		} else {
			// A cancelled java.util.Timer cannot schedule again, so a new one is built; cancelling
			// first keeps one hide pending, so each call pushes the hide back by the full delay.
			hideTask.cancel();
			timer.cancel();
			hideScheduled = false;
			timer = new Timer();
			hideTask = new HideControlsTask(
					FragmentPlayNpp.this);
			hideScheduled = true;
			timer.schedule(hideTask, delay);
		}
	}

	/*
	 * 解析json数据.
	 */
	private void parseImageList(String jsonData) {
		// Null or empty input becomes an empty array, so PieceList is built with no pieces instead
		// of failing.
		if (jsonData == null || jsonData.isEmpty()) {
			jsonData = "[]";
		}
		try {
			JSONArray array = new JSONArray(jsonData);
			imageList = new PieceList(array);
		} catch (Exception e) {
			// A failure sets parseFailed, so the next start click goes to showLoading rather than
			// loading.
			e.printStackTrace();
			parseFailed = true;
			sendButtonProgress(-1);// 出现异常
			showToast("获取数据出错~");
		}
	}

	/*
	 * 下载图片piece.
	 */
	private void downloadPieces(final String thumb, final int index) {
		// loadThumb passes 0 for a fresh download or the number of the first missing file; a
		// nonzero value is lowered by one, so missing piece 4 gives 3.
		int startAt = (index == 0 ? 0 : index - 1);
		pieceTask = new PieceDownloadTask(this, startAt, thumb);
		executor.execute(pieceTask);
	}

	private void sendToast(String text, boolean needAuth) {
		Message msg = new Message();
		msg.what = 3;
		Bundle data = new Bundle();
		// handleError sets this flag for the login prompt; the text is stored under "text".
		data.putBoolean("listener", needAuth);
		data.putString("text", text);
		msg.setData(data);
		uiHandler.sendMessage(msg);
	}

	/*
	 * 处理背景显示或隐藏.	
	 */
	private void sendBackImgState(boolean show) {
		Message msg = new Message();
		Bundle data = new Bundle();
		msg.what = 50;
		data.putBoolean("changeBackImg", show);
		msg.setData(data);
		uiHandler.sendMessage(msg);
	}

	private void sendControlsVisibility(boolean show, boolean animation) {
		Message controlsMsg = new Message();
		Bundle controlsData = new Bundle();
		controlsMsg.what = 51;
		controlsData.putBoolean("show_status", show);
		controlsData.putBoolean("animation", animation);
		controlsMsg.setData(controlsData);
		uiHandler.sendMessage(controlsMsg);
	}

	/*
	 * 显示图片.
	 */
	private void showImage(int position) {
		// The playback position is mapped to a piece index; a missing bitmap shows default_npp,
		// and nothing happens while coverImage is still null.
		if (coverImage != null) {
			int index = imageList.getIndex(position);
			if (currentIndex != index) {
				Bitmap image = imageList.getBitmap(index);
				if (image == null) {
					coverImage.setResource(R.drawable.default_npp);
				} else {
					coverImage.setBitmap(image);
				}
			}
			currentIndex = index;
		}
	}

	/*
	 * 加载图片piece.
	 */
	private void loadThumb(String thumb) {
		// The button goes to 50 while pieces are checked or fetched.
		PlayerUtils.reset();
		sendButtonProgress(50);
		if (hasLocalFiles) {
			startPlayback();
		} else {
			// Emptied so bitmaps from an earlier npp are not mixed with this one's.
			cacheManager.clear();
			// baseUrl is audioUrl cut at one character before its last dot, with "http:" in front;
			// fileExt and setLocation must be set before any piece is read or fetched.
			String extUrl = audioUrl.substring(0, audioUrl.lastIndexOf(".") - 1);
			baseUrl = "http:" + extUrl;
			fileExt = audioUrl.substring(audioUrl.lastIndexOf("."));
			imageList.setLocation(localDir + "/" + thumb, fileExt);
			if (StorageManager.getInstance().hasFile(localDir, thumb)) {
				// 先读取已缓存的piece,从第一个缺失的开始下载
				int last = 0;
				for (int i = 1; i <= pieceCount; i++) {
					Bitmap image = BitmapFactory.decodeFile(localDir + "/" + thumb + i + fileExt);
					if (image == null) {
						last = i;
						break;
					}
					cacheManager.put("" + i, image);
				}
				if (last == 0) {
					startPlayback();
				} else {
					downloadPieces(thumb, last);
				}
			} else {
				// With no cached pieces at all, the whole set is downloaded from 0.
				downloadPieces(thumb, 0);
			}
		}
	}

	private void sendPlayState(boolean isPlaying) {
		Message stateMsg = new Message();
		Bundle stateData = new Bundle();
		// Message 49 carries the flag under "changeBackImg"; onCreateView sends false.
		stateMsg.what = 49;
		stateData.putBoolean("changeBackImg", isPlaying);
		stateMsg.setData(stateData);
		uiHandler.sendMessage(stateMsg);
	}

	private void showImageAt(int position) {
		// 动态改变图片
		int index = imageList.findIndex(position);
		if (currentIndex != index) {
			Bitmap image = imageList.getBitmap(index);
			if (image == null) {
				coverImage.setResource(R.drawable.default_npp);
			} else {
				coverImage.setBitmap(image);
			}
		}
		currentIndex = index;
	}

	/*
	 * 处理异常消息.
	 */
	private void handleError(String error) {
		// The "user not logged in" error becomes a relogin toast sent with needAuth true; any
		// other text is shown as is.
		if (error.equals("用户未登录")) {
			sendToast("请重新登录", true);
		} else {
			showToast(error);
		}
	}

	private void sendPlayingState(boolean show) {
		Message stateMsg = new Message();
		// play sends true and pause sends false.
		stateMsg.what = 40;
		Bundle stateData = new Bundle();
		stateData.putBoolean("changeBackImg", show);
		stateMsg.setData(stateData);
		uiHandler.sendMessage(stateMsg);
	}

	/*
	 * 上传播放日志.
	 */
	private void logPlay() {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("nppId", nppId);
		// The post goes out with no listener, once per startPlayback.
		HttpUtils.post("http://www.app.example/api/npp/logPlay", params, null);
	}

	/**
	 * Target of every send* helper and of PlayerUtils' timer in pause.
	 */
	final Handler uiHandler = new PlayHandler(this);
	private final OnClickListener confirmListener = new ConfirmDownloadListener(
			FragmentPlayNpp.this);
	/**
	 * Both listeners serve the off-Wi-Fi confirmation dialog, opened from setup and from the start
	 * button.
	 */
	private final OnClickListener cancelListener = new CancelDownloadListener(this);

	/*
	 * 显示Toast消息.
	 */
	final void showToast(final String message) {
		// Runs on the caller's thread, unlike sendToast, which goes through uiHandler.
		DialogUtils.showToast(activity, message);
	}

	/*
	 * 恢复状态.
	 */
	private void showLoading() {
		// Resets the button to 50 and hands the retry to the listener's onReload.
		startButton.setProgress(50);
		if (playListener != null) {
			playListener.onReload(true);
		}
	}

	/*
	 * 显示判断完成后的图片.
	 */
	final void showCurrentImage() {
		// Uses imageList.currentIndex and, unlike the other show methods, leaves the field
		// currentIndex as it is.
		int index = imageList.currentIndex();
		if (currentIndex != index) {
			Bitmap image = imageList.getBitmap(index);
			if (image == null) {
				coverImage.setResource(R.drawable.default_npp);
			} else {
				coverImage.setBitmap(image);
			}
		}
	}

	/*
	 * 获取本地音频路径.
	 */
	private void resolveAudioUrl() {
		// Only remote paths are resolved: a cached audio file replaces the URL, otherwise an async
		// download starts and its handle is kept so release can cancel it.
		if (audioPath.contains("http:")) {
			if (StorageManager.getInstance().hasFile(localDir, "audio")) {
				audioPath = localDir + "/audio" + extension;
			} else {
				downloadTask = HttpUtils.get(audioPath, new AudioDownloadCallback(
						FragmentPlayNpp.this));
			}
		}
	}

	/*
	 * 初始化播放器,开始播放.
	 */
	final void startPlayback() {
		// A non-numeric duration throws NumberFormatException; 0 leaves the seek bar's max
		// unchanged.
		int total = Integer.parseInt(duration);
		if (total != 0) {
			seekBar.setMax(total);
		}
		resolveAudioUrl();
		executor.execute(new StartPlaybackTask(this));
		logPlay();
	}

	/**
	 * Tears down in order: player, cache, queued piece task, audio download, executor. After this,
	 * executor is null, so calling release again, startPlayback or downloadPieces throws
	 * NullPointerException.
	 */
	public void release() {
		player.release();
		cacheManager.clear();
		PlayerUtils.reset();
		// The cast is needed because remove exists on ThreadPoolExecutor, which
		// Executors.newFixedThreadPool returns, but not on ExecutorService.
		if (pieceTask != null) {
			((ThreadPoolExecutor) executor).remove(pieceTask);
		}
		HttpUtils.cancel(downloadTask);
		executor.shutdown();
		executor = null;
		downloadTask = null;
		pieceTask = null;
	}

	/*
	 * 初始化播放.
	 */
	public void setup(final Activity hostActivity, final String id, final String images,
			final String duration, final String[] urls, final String[] list,
			final String count) {
		useLargeThumb = ConfigUtils.isLargeThumbEnabled();
		activity = hostActivity;
		nppId = id;
		// On missing input the button shows -1 only if it is already showing progress, and nothing
		// else is set.
		if (images == null || duration == null || urls == null || list == null
				|| count == null) {
			hasError = true;
			if (startButton != null
					&& startButton.getProgress() > 0) {
				sendButtonProgress(-1);
			}
			return;
		}
		localDir = StorageManager.getInstance().getRootPath()
				+ "/npp/" + id;
		this.duration = duration;
		// Audio is looked for first in localDir (".amr" before ".mp3"), then, when both URLs are
		// "checkFile", in root/record as id plus ".amr" or ".mp3", then in the URLs.
		hasAudio = StorageManager.getInstance().hasFile(localDir, "audio");
		if (hasAudio) {
			String pre = localDir + "/audio";
			if (StorageManager.getInstance().exists(pre + ".amr")) {
				audioPath = pre + ".amr";
			} else if (StorageManager.getInstance().exists(pre + ".mp3")) {
				audioPath = pre + ".mp3";
			} 
		} else if (urls[0].equals("checkFile") && urls[1].equals("checkFile")) {
			if (StorageManager.getInstance().exists(StorageManager.getInstance().getRootPath()
					+ "/record/" + id + ".amr")) {
				audioPath = StorageManager.getInstance().getRootPath()
						+ "/record/" + id + ".amr";
			} else if (StorageManager.getInstance().exists(StorageManager.getInstance().getRootPath()
					+ "/record/" + id + ".mp3")) {
				audioPath = StorageManager.getInstance().getRootPath()
						+ "/record/" + id + ".mp3";
			} else if (!hasAudio) {
				hasError = true;
				if (startButton != null
						&& startButton.getProgress() > 0) {
					sendButtonProgress(-1);
				}
				return;
			}
		}
		// urls[0] is used unless it ends in ".m4a"; then urls[1] is tried. With "a.m4a" and
		// "a.mp3", audioPath becomes "a.mp3" and extension is set again from it below.
		if (audioPath == null) {
			if (urls[0] != null && !urls[0].equals("checkFile")
					&& urls[0].lastIndexOf(".") != -1) {
				extension = urls[0].substring(urls[0].lastIndexOf("."));
				if (!extension.equals(".m4a")) {
					audioPath = urls[0];
				}
			}
			if (audioPath == null) {
				if (urls[1] != null && !urls[1].equals("checkFile")) {
					audioPath = urls[1];
				}
			}
		}
		// A path without a dot is rejected, since extension is taken from it.
		if (audioPath == null || audioPath.lastIndexOf(".") == -1) {
			hasError = true;
			if (startButton != null
					&& startButton.getProgress() > 0) {
				sendButtonProgress(-1);
			}
			return;
		}
		extension = audioPath.substring(audioPath.lastIndexOf("."));
		urlList = list;
		// list[1] is used only when large thumbs are on and it is non-empty; otherwise list[0],
		// and large thumbs are turned off.
		if (useLargeThumb && list[1] != null && !list[1].isEmpty()) {
			audioUrl = list[1];
		}
		if (audioUrl == null) {
			audioUrl = list[0];
			useLargeThumb = false;
		}
		pieceCount = Integer.parseInt(count);
		uiHandler.sendEmptyMessage(41);
		parseImageList(images);
		uiHandler.sendEmptyMessage(38);
		// Cleared here so a successful setup undoes an earlier failure.
		hasError = false;
		// Loading goes on only when startButton exists and its progress is neither 0 nor 100, e.g.
		// 50 after showLoading.
		if (startButton == null || startButton.getProgress() == 0
				|| startButton.getProgress() == 100) {
			return;
		}
		if (!HttpUtils.isWifi(activity)) {
			DialogUtils.showDialog(activity, null,
					getString(R.string.warn_download_npp), null,
					null, confirmListener, cancelListener);
		} else if (useLargeThumb) {
			loadThumb("thumbLarge");
		} else {
			loadThumb("thumb");
		}
	}

	public void setListener(PlayListener l) {
		this.playListener = l;
	}

	public void play() {
		// Acts only when prepared and not playing; the PlayerUtils timer that pause started is
		// cancelled.
		if (player.isPrepared() && !player.isPlaying()) {
			player.start();
			PlayerUtils.cancelTimer();
			sendPlayingState(true);
		}
	}

	public void pause() {
		if (player.isPrepared() && player.isPlaying()) {
			player.pause();
			// While paused, PlayerUtils posts message 39 to uiHandler with the key "timeKey".
			PlayerUtils.startTimer(uiHandler, 39,
					"timeKey");
			sendPlayingState(false);
		}
	}

	@Override
	public void onClick(View view) {
		// 重复点击防护
		if (!ClickGuard.isFastDoubleClick()) {
			// Fast repeated clicks are dropped entirely, including the hide reschedule at the end.
			switch (view.getId()) {
			case R.id.slider:
				if (controlsShown) {
					sendControlsVisibility(true, true);
				} else {
					sendControlsVisibility(false, true);
				}
				break;
			case R.id.play_start_button:
				// Checks run in order: earlier failure, local files, Wi-Fi, then thumb size.
				PlayerUtils.reset();
				if (hasError || parseFailed) {
					showLoading();
				} else if (hasLocalFiles) {
					startPlayback();
				} else if (!HttpUtils.isWifi(activity)) {
					DialogUtils.showDialog(activity, null,
							"确认下载npp么？", null, null, confirmListener,
							cancelListener);
				} else if (useLargeThumb) {
					loadThumb("thumbLarge");
				} else {
					loadThumb("thumb");
				}
				break;
			case R.id.play_button:
				// The toggle needs both a source and a prepared player; otherwise the click only
				// reschedules the hide.
				if (player.hasSource()) {
					if (player.isPrepared()) {
						if (player.isPlaying()) {
							pause();
						} else {
							play();
						}
					}
				}
				break;
			case R.id.play_full_screen_button:
				if (playListener != null) {
					playListener.onFullScreen(true);
				}
				break;
			}
			// Each accepted click hides the controls 3 s later.
			scheduleHideControls(-1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so fields such as rootView and player stay
		// set.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A retained fragment reuses its first view, so nothing below runs twice.
		if (rootView != null) {
			return rootView;
		}
		rootView = inflater.inflate(R.layout.fragment_play_npp2, container, false);
		activity = getActivity();
		Intent intent = activity.getIntent();
		String thumb = intent.getStringExtra("thumb");
		cacheManager = CacheManager.getInstance();
		imageLoader = ImageLoaderHolder.getInstance();
		coverImage = (PlayImageView) rootView.findViewById(R.id.slider);
		seekBar = (SeekBar) rootView.findViewById(R.id.play_seek_bar);
		startButton = (CircularProgressButton) rootView.findViewById(R.id.play_start_button);
		shareButton = (ImageButton) rootView.findViewById(R.id.play_share_button);
		collectButton = (ImageButton) rootView.findViewById(R.id.play_collect_button);
		playButton = (ImageButton) rootView.findViewById(R.id.play_button);
		fullScreenButton = (ImageButton) rootView.findViewById(R.id.play_full_screen_button);
		startButton.setIndeterminateProgressMode(true);
		// The intent's "thumb" extra, with "http:" in front, is shown as the cover until pieces
		// load.
		imageLoader.displayImage("http:" + thumb, coverImage);
		startButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		collectButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		fullScreenButton.setOnClickListener(this);
		coverImage.setGestureListener(new SliderGestureListener(this));
		timePass = (TextView) rootView.findViewById(R.id.time_pass);
		timeHas = (TextView) rootView.findViewById(R.id.time_has);
		shareButton.setVisibility(View.GONE);
		collectButton.setVisibility(View.GONE);
		controllerLayout = (RelativeLayout) rootView.findViewById(R.id.play_controller);
		executor = Executors.newFixedThreadPool(2);
		
		slideOutAnim = AnimationUtils.loadAnimation(activity, R.anim.push_down_out);
		slideOutAnim.setAnimationListener(new HideAnimationListener(
				FragmentPlayNpp.this));
		slideInAnim = AnimationUtils.loadAnimation(activity, R.anim.push_up_in);
		timer = new Timer();
		player = new SeekBarController(seekBar);
		player.setOnPreparedListener(new PlayerPreparedListener(
				FragmentPlayNpp.this));
		player.setOnCompletionListener(new PlayerCompletionListener(
				FragmentPlayNpp.this));
		seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(
				FragmentPlayNpp.this));
		// The two messages set the initial play and controls state.
		sendPlayState(false);
		sendControlsVisibility(false, false);
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		ViewGroup parent = (ViewGroup) getView();
		parent.removeView(rootView);
		super.onDestroyView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// pause does nothing unless the player is prepared and playing.
		pause();
	}

}
