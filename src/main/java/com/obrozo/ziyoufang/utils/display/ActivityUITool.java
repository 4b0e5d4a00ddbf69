/*
 * Static helpers for an Activity's UI: toasts, floating, normal and progress dialogs, moving to
 * the login, main or person screens, and picking and cropping a photo. One progress dialog and one
 * normal dialog are tracked in static fields. Each appear call replaces the field, and each
 * disappear call dismisses the dialog and clears the field. The progress dialog is built inside a
 * runnable posted to the UI thread, and pendingProgress lets a later disappear or appear cancel
 * that runnable before it runs. Every appearProgressDialog overload ends in the eight-argument
 * version. getPhotoByCameraOrGallery starts a crop with request code 3, and onActivityResult
 * returns the path only for that code.
 */
package com.obrozo.ziyoufang.utils.display;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.github.johnpersano.supertoasts.SuperToast;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.ActivityMain;
import com.obrozo.ziyoufang.niupp.begin.ActivityLogin;
import com.obrozo.ziyoufang.niupp.socialty.ActivityPerson;
import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.beans.UserBean;
import com.obrozo.ziyoufang.utils.dialog.DialogFloating;
import com.obrozo.ziyoufang.utils.dialog.DialogNormal;
import com.obrozo.ziyoufang.utils.dialog.DialogProgress;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.utils.other.StringUtils;
import com.telrivia.pickandcrop.PickAndCrop;

public class ActivityUITool implements ActivityString {
	/**
	 * The normal dialog most recently built by appearNppDialog; each call overwrites it, so
	 * disappearNppDialog dismisses only the latest one.
	 */
	private static DialogNormal dialog = null;
	/**
	 * Set only on the UI thread inside the posted runnable and cleared by disappearProgressDialog;
	 * refreshProgress reads it.
	 */
	private static DialogProgress dialogProgress = null;
	/**
	 * The runnable most recently posted by appearProgressDialog that has not yet run or been
	 * cancelled; the posted runnable compares it by identity.
	 */
	private static Runnable pendingProgress = null;

	/** show toast string on UI thread */
	public static void makeToast(final Activity mActivity, String text) {

		// A null text shows nothing; any other text passes through StringUtils.getErrorInfo before
		// it is shown.
		if (text == null) {
			return;
		}
		final String toastText = StringUtils.getErrorInfo(text);
		// A null or finishing activity gets no toast.
		if (mActivity != null && !(mActivity.isFinishing())) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// All toasts still on screen are cancelled first, so only the newest one
					// shows, for 2000 ms.
					SuperToast.cancelAllSuperToasts();
					SuperToast.create(mActivity, toastText, 2000, SuperToast.Animations.SCALE).show();
				}
			});
		}
	}
	/**
	 * An Integer argument is treated as a string resource id and resolved through
	 * activity.getString; any other object goes through toString and getErrorInfo. A null object
	 * shows nothing.
	 */
	public static void makeToast(final Activity activity,Object o){
		if(o == null){
			return;
		}
		String toast = "";
		if(o instanceof Integer){
			// getString needs the activity, so an Integer with a null activity returns here.
			if (activity == null) return;
			toast = activity.getString((Integer)o);
		}else{
			toast = StringUtils.getErrorInfo(o.toString());
		}
		if (activity != null && !(activity.isFinishing())) {
			final String s = toast;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					SuperToast.cancelAllSuperToasts();
					SuperToast.create(activity, s, 2000,SuperToast.Animations.SCALE).show();
				}
			});
		}
	}
	public static void clearToast(){
		SuperToast.cancelAllSuperToasts();
	}

	/** show floating dialog */
	public static void showFloatingDialog(Activity a, int[] position, String button1Text, String button2Text,
			View.OnClickListener button1Listener, View.OnClickListener button2Listener) {
		// position must hold at least two entries: x is read from index 0 and y from index 1.
		DialogFloating dialogFloating = new DialogFloating();
		dialogFloating.withButton1Text(button1Text).withButton2Text(button2Text).withButton1Listener(button1Listener)
				.withButton2Listener(button2Listener).withPosition(position[0], position[1]).show(a);
	}

	/** show progress dialog on UI thread */
	public synchronized static void appearProgressDialog(final Activity activity, final String title,
			final boolean _determinate, final boolean cancelable, final boolean showCancel, final int delay,
			final int width, final DialogProgress.OnCancelClickListener onCancelClickListener) {

		// The method is synchronized on the class, which is the same lock used by the runnable and
		// disappearProgressDialog, so all three change pendingProgress and dialogProgress under
		// one lock.
		if (activity != null && !(activity.isFinishing())) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					synchronized (ActivityUITool.class) {
						// A disappear, or a newer appear, since this was posted cancels it.
						if (pendingProgress != this) return;
						pendingProgress = null;
						dialogProgress = new DialogProgress();
						dialogProgress.withTitle(title).withDeterminate(_determinate).withCancelable(cancelable)
								.withShowCancel(showCancel, delay).withDialogWidth(width)
								.withOnCancelClickListener(onCancelClickListener).show(activity.getFragmentManager(), null);
					}
				}
			};
			// The dialog is created inside the posted runnable. dialogProgress stays null until
			// the UI thread runs it, and refreshProgress does nothing before then; a
			// disappearProgressDialog before then keeps it from showing.
			pendingProgress = runnable;
			activity.runOnUiThread(runnable);
		}
	}

	/** show progress dialog whose cancel button appears after a delay */
	public static void appearProgressDialogCancleWith(final Activity activity, final int delay,
			DialogProgress.OnCancelClickListener l) {
		// The title is null and the cancel button is shown after the delay; the dialog is neither
		// determinate nor cancelable.
		appearProgressDialog(activity, null, true, delay, l);
	}

	/** show progress dialog with default text */
	public static void appearProgressDialog(final Activity activity) {
		// activity must be non-null here, because getString is called before the null check in the
		// full overload.
		appearProgressDialog(activity, activity.getString(R.string.loading));
	}

	public static void appearProgressDialog(final Activity activity, final String title) {
		// The dialog has no cancel button and no delay.
		appearProgressDialog(activity, title, false, null);
	}

	/** show progress dialog and can be cancled */
	public static void appearProgressDialog(final Activity activity, final String title, final boolean showCancel,
			DialogProgress.OnCancelClickListener onCancelClickListener) {
		appearProgressDialog(activity, title, showCancel, 0, onCancelClickListener);
	}

	/** show progress dialog whose cancel button appears after a delay */
	public static void appearProgressDialog(final Activity activity, final String title, final boolean showCancel,
			final int delay, DialogProgress.OnCancelClickListener onCancelClickListener) {
		// This overload sets determinate to false, cancelable to false and width to -1.
		appearProgressDialog(activity, title, false, false, showCancel, delay, -1, onCancelClickListener);
	}

	public synchronized static void disappearProgressDialog() {
		// Clearing this field makes a runnable that is posted but has not run return without
		// showing its dialog.
		pendingProgress = null;
		if (dialogProgress != null) {
			try {
				// An exception from dismiss is printed and swallowed, and the field is still
				// cleared below.
				dialogProgress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		dialogProgress = null;
	}

	/** refresh progress */
	public static void refreshProgress(int num) {
		// The method is not synchronized and takes no lock; a value sent before the posted
		// runnable has built the dialog is dropped.
		if (dialogProgress != null) {
			dialogProgress.setProgress(num);
		}
	}

	/** disappear dialog */
	public static void disappearProgress() {
		disappearProgressDialog();
	}

	public static void appearProgressDialogDetermine(Activity mActivity, String msg, DialogProgress.OnCancelClickListener l) {
		// The dialog is determinate and not cancelable, and its cancel button appears after 5000
		// ms. A null or empty msg is replaced by a built-in default title.
		appearProgressDialog(mActivity, msg == null || msg.isEmpty() ? "上传中..." : msg, true, false, true, 5000, -1, l);
	}

	/** show alert dialog with a single button */
	public static void appearNppAlert(Activity mActivity, String title, String msg, String buttonText,
			View.OnClickListener buttonListener) {
		// The single-button form passes no negative text or listener, and the dialog is not
		// cancelable.
		appearNppDialog(mActivity, title, msg, buttonText, null, buttonListener, null);
	}

	/** show alert dialog with a single button */
	public static void appearNppAlert(Activity mActivity, String title, String msg, String buttonText) {
		appearNppAlert(mActivity, title, msg, buttonText, null);
	}

	/** dismiss alert dialog */
	public static void disappearNppAlert() {
		disappearNppDialog();
	}

	/** pop up dialog */
	public synchronized static void appearNppDialog(final Activity activity, final String title, final String msg,
			final String positiveText, final String negetiveText, boolean cancelable,
			View.OnClickListener positiveListener, View.OnClickListener negetiveListener) {
		// The dialog is built and stored even when the activity is finishing; it is only shown
		// when the activity is not finishing. activity must be non-null.
		dialog = new DialogNormal();
		dialog.withCancelable(cancelable).withAnimator(Effectstype.Fadein).withTitle(title).withMessage(msg)
				.withOkButtonText(positiveText).withOkButtonListener(positiveListener)
				.withCancleButtonText(negetiveText).withCancleButtonListener(negetiveListener);
		if (!activity.isFinishing()) {
			dialog.show(activity);
		}
	}

	/** pop up dialog */
	public static void appearNppDialog(Activity mActivity, String title, String msg, String positiveText,
			String negetiveText, View.OnClickListener positiveListener, View.OnClickListener negetiveListener) {
		// Dialogs opened through this overload are never cancelable.
		appearNppDialog(mActivity, title, msg, positiveText, negetiveText, false, positiveListener, negetiveListener);

	}

	/** remove pop up dialog */
	public synchronized static void disappearNppDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = null;
	}

	/** start login activity and finish activity invoke this function */
	public static void startLogin(Activity a) {
		// The "userData" preferences are cleared synchronously with commit before the login screen
		// starts.
		a.getSharedPreferences("userData", Activity.MODE_PRIVATE).edit().clear().commit();
		Intent i = new Intent(a, ActivityLogin.class);
		a.startActivity(i);
		a.finish();
		// The static main activity is also finished when it is still alive, and its reference is
		// cleared in every case.
		if (ActivityMain.mainActivity != null && !ActivityMain.mainActivity.isFinishing()) {
			ActivityMain.mainActivity.finish();
		}
		ActivityMain.mainActivity = null;
	}

	/** start 个人 Activity */
	public static void startPersonNppActivity(Context c, String parentName, UserBean userInfo) {
		Intent i = new Intent(c, ActivityPerson.class);
		i.putExtra("userbean", userInfo);
		i.putExtra("parent_name", parentName);
		c.startActivity(i);
	}

	public static void startMainActivity(Activity a, ActivityMain.TAB_TYPE type) {
		Intent intent = new Intent(a, ActivityMain.class);
		// The tab is passed under the "tabType" extra, and the calling activity finishes.
		intent.putExtra("tabType", type);
		a.startActivity(intent);
		a.finish();
	}

	public static void getPhotoByCameraOrGallery(Activity activity, String image) {
		int x,y,outputWidth,outputHeight;
		// "user_header_img.png" gets a 1:1 crop output at 200x200. Any other name gets a 2:1 crop
		// at 640x320. image must be non-null.
		if(image.equals("user_header_img.png")){
			x = 1;
			y = 1;
			outputWidth = 200;
			outputHeight = 200;
		}else{
			x = 2;
			y = 1;
			outputWidth = 640;
			outputHeight = 320;
		}
		
		PickAndCrop util = new PickAndCrop(activity)
				.withRatio(x, y) //裁剪比例，长宽的比值
				.withImageSize(outputWidth, outputHeight) //裁剪后输出宽高
				.withImageSavePath(Settings.getAppCache()+"/"+image)//裁剪后保存图片地址
				.withRequestCode(3);
		util.start();
	}

	/**
	 * @return cropped image path, or null
	 */
	public static String onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than RESULT_CANCELED is accepted when the code is 3 and data is
		// non-null. The returned path is read from the "key_crop_image" extra and is null when
		// that extra is absent.
		if (resultCode != Activity.RESULT_CANCELED && requestCode == 3 && data != null) {

			return data.getStringExtra("key_crop_image");
		}
		return null;
	}
}
