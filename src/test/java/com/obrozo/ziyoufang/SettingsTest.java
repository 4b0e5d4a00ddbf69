/*
 * Robolectric tests of the settings screen reached from the Me tab of ActivityMain, checked
 * against the standin server and the app's Settings store. openSettings launches with the login
 * saved by signUp, builds ActivityMain from the intent the launch starts, and taps through to
 * ActivitySettings; every test begins there. Results are read back from standin state (feedback,
 * users) or through direct login requests. Dialogs are found through ShadowDialog or the
 * activity's fragment manager.
 */
package com.obrozo.ziyoufang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.obrozo.ziyoufang.niupp.ActivityMain;
import com.obrozo.ziyoufang.niupp.ApplicationNiupp;
import com.obrozo.ziyoufang.niupp.begin.ActivityLogin;
import com.obrozo.ziyoufang.niupp.user.ActivityChangePassword;
import com.obrozo.ziyoufang.niupp.user.ActivitySettings;
import com.obrozo.ziyoufang.utils.beans.SelfBean;
import com.obrozo.ziyoufang.utils.dialog.DialogImageView;
import com.obrozo.ziyoufang.utils.dialog.DialogWebView;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.view.SelectView;
import com.obrozo.ziyoufang.view.swipe.SlideSwitch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** The settings screen (issue 12, jobs H1-H6), opened from the Me tab's right action-bar button. */
public class SettingsTest extends AppRun {
    /**
     * Base of the API used by logsIn, to which the login path is appended.
     */
    private static final String API = "http://api.app.example/api/";

    /** Starts the app with the stored login, opens the Me tab and its settings button. */
    private Activity openSettings() throws Exception {
        Settings.runInThisDevice();
        launch();
        Intent[] started = new Intent[1];
        // Polls the application's queue of started activities for up to 15 s. With a stored login,
        // the first start must be ActivityMain.
        waitFor(15_000, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ActivityMain.class.getName(), started[0].getComponent().getClassName());
        // The captured intent is built into a real activity, and setup takes it through create,
        // start and resume.
        Activity main = Robolectric.buildActivity(ActivityMain.class, started[0]).setup().get();
        pump(200);
        userClick(main.findViewById(R.id.tab_user));
        // The Me tab's right action-bar image opens settings as the next activity.
        userClick(main.findViewById(R.id.action_bar_right_image));
        Activity settings = next(5_000);
        assertTrue(settings instanceof ActivitySettings);
        return settings;
    }

    /** H2-H5: feedback, about us, share the app, keep awake and the version. */
    @Test
    public void settingsRows() throws Exception {
        SelfBean me = signUp(newPhone(), "password1");
        Activity settings = openSettings();
        // The version row's centre text is Settings.getVersionName, which must also equal the
        // installed package's versionName.
        assertEquals(Settings.getVersionName(), ((SelectView) settings.findViewById(R.id.version)).getCenterText());
        assertTrue(drawsValue(settings.findViewById(R.id.version)));
        assertEquals(settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName, Settings.getVersionName());

        SlideSwitch awake = (SlideSwitch) settings.findViewById(R.id.lock_switch);
        // The switch starts matching the stored keep-awake flag. Each tap flips the stored value,
        // so two taps leave the setting as found.
        boolean before = Settings.keepAwakeWhenControl();
        assertEquals(before, awake.isOpen());
        tap(awake);
        assertEquals(!before, Settings.keepAwakeWhenControl());
        tap(awake);
        assertEquals(before, Settings.keepAwakeWhenControl());

        // Adding the user id makes the feedback text unique on the standin, so feedback(words)
        // finds only this test's entry.
        String words = "Please add a timer " + me.getUserId();
        userClick(settings.findViewById(R.id.feed_back));
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_dialog_edit)).setText(words);
        userClick(edit.findViewById(R.id.btn_ok));
        assertTrue(waitFor(10_000, () -> feedback(words) != null));
        JSONObject stored = feedback(words);
        assertEquals("USER_FEEDBACK", stored.getString("type"));
        assertEquals(me.getUserId(), stored.getLong("userId"));
        assertEquals(Settings.getVersionName(), stored.getString("version"));
        assertTrue(waitFor(5_000, () -> toastShows(settings, settings.getString(R.string.call_back_success))));

        userClick(settings.findViewById(R.id.about_us));
        // About us opens a DialogWebView fragment that loads the application's about-us address.
        DialogWebView about = (DialogWebView) shown(settings, DialogWebView.class);
        WebView web = (WebView) about.getView().findViewById(R.id.web_view);
        assertEquals(ApplicationNiupp.getInstance().getAboutUs(), shadowOf(web).getLastLoadedUrl());
        // The app goes to the background and comes back: the page is still there.
        controller.pause().stop();
        controller.restart().resume();
        pump(200);
        assertFalse(shadowOf(web).wasDestroyCalled());
        about.dismiss();
        pump(200);

        userClick(settings.findViewById(R.id.share_app));
        DialogImageView share = (DialogImageView) shown(settings, DialogImageView.class);
        ImageView image = (ImageView) share.getDialog().findViewById(R.id.image);
        // The share image loads asynchronously. It must become a bitmap wider than 1 pixel, with
        // the loading view gone, and stay unrecycled after a background and return.
        assertTrue(waitFor(10_000, () -> image.getDrawable() instanceof BitmapDrawable));
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 1);
        assertEquals(View.GONE, share.getDialog().findViewById(R.id.loading).getVisibility());
        controller.pause().stop();
        controller.restart().resume();
        pump(200);
        assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
    }

    /** H1: the password rules are told first, a wrong old password is refused by the server, the new one logs in. */
    @Test
    public void changePassword() throws Exception {
        String phone = newPhone();
        signUp(phone, "password1");
        Activity settings = openSettings();
        userClick(settings.findViewById(R.id.change_password));
        Activity change = next(5_000);
        assertTrue(change instanceof ActivityChangePassword);

        // Each fill sets old, new and confirm, then taps save. A new password that is too short is
        // refused on the phone with password_not_valid.
        fill(change, "password1", "short", "short");
        assertTrue(waitFor(3_000, () -> toastShows(change, change.getString(R.string.password_not_valid))));
        // Mismatched new and confirm passwords are told with confirm_password_valid.
        fill(change, "password1", "password2", "password3");
        assertTrue(waitFor(3_000, () -> toastShows(change, change.getString(R.string.confirm_password_valid))));
        // An empty old password is told with alert_null_password.
        fill(change, "", "password2", "password2");
        assertTrue(waitFor(3_000, () -> toastShows(change, change.getString(R.string.alert_null_password))));
        // A wrong old password passes the phone's checks and is refused by the server, whose
        // message is shown as is; the old password still logs in.
        fill(change, "wrongpass", "password2", "password2");
        assertTrue(waitFor(10_000, () -> toastShows(change, "The original password is wrong")));
        assertTrue(logsIn(phone, "password1"));

        fill(change, "password1", "password2", "password2");
        assertTrue(waitFor(10_000, () -> toastShows(change, change.getString(R.string.change_psw_success))));
        // After the change succeeds, only the new password logs in.
        assertTrue(logsIn(phone, "password2"));
        assertFalse(logsIn(phone, "password1"));
    }

    /** H6: log out ends the session on the server, clears the stored user, opens login; the next start goes to login. */
    @Test
    public void logOut() throws Exception {
        signUp(newPhone(), "password1");
        // The token is kept from before logout to check that the standin's users drop it.
        String token = Settings.getAccessToken();
        Activity settings = openSettings();
        userClick(settings.findViewById(R.id.logout_button));
        assertTrue(next(5_000) instanceof ActivityLogin);
        // Logout clears both the stored user and the access token.
        assertFalse(Settings.hasSetting());
        assertNull(Settings.getAccessToken());
        assertTrue(waitFor(10_000, () -> !tokenKnown(token)));

        launch();
        // With no stored login, the next launch goes straight to ActivityLogin.
        assertTrue(next(15_000) instanceof ActivityLogin);
    }

    private static boolean tokenKnown(String token) {
        try {
            // Looks for the token as a quoted string anywhere in the users dump, so it only
            // matches a whole JSON string value.
            return standin("/standin/state?kind=users").toString().contains("\"" + token + "\"");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns what the listener set. ok[0] is read right after postInThread returns, so the
     * listener must have been called by then, or the answer is false.
     */
    private static boolean logsIn(String phone, String password) {
        boolean[] ok = new boolean[1];
        Map<String, String> params = new HashMap<>();
        params.put("account", phone);
        params.put("password", password);
        NIUHttpRequest.postInThread(API + "login", params, new NIUHttpRequest.RequestListener() {
            @Override public void requestSuccess(Object data) { ok[0] = true; }
            @Override public void requestFail(ErrorInfo errorInfo) { ok[0] = false; }
        });
        return ok[0];
    }

    private static void fill(Activity change, String old, String pass, String confirm) throws Exception {
        ((EditText) change.findViewById(R.id.old_password)).setText(old);
        ((EditText) change.findViewById(R.id.new_password)).setText(pass);
        ((EditText) change.findViewById(R.id.confirm_new_password)).setText(confirm);
        // Save runs the phone's checks and, when they pass, the server request.
        userClick(change.findViewById(R.id.save_button));
    }

    private static JSONObject feedback(String content) {
        try {
            // Returns null when no entry has this content. Errors become AssertionError so the
            // method can run inside waitFor.
            JSONArray all = (JSONArray) standin("/standin/state?kind=feedback");
            for (int i = 0; i < all.length(); i++)
                if (content.equals(all.getJSONObject(i).optString("content"))) return all.getJSONObject(i);
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The dialog fragment of a type the activity shows. */
    private static Fragment shown(Activity activity, Class<? extends DialogFragment> type) {
        Fragment[] found = new Fragment[1];
        // Keeps the last added fragment of the type found, polling for up to 5 s, and fails naming
        // the type if none appears.
        waitFor(5_000, () -> {
            for (Fragment f : activity.getFragmentManager().getFragments())
                if (type.isInstance(f) && f.isAdded()) found[0] = f;
            return found[0] != null;
        });
        assertNotNull("no " + type.getSimpleName(), found[0]);
        return found[0];
    }

    /** A finger's tap on a view: down and up in its middle. */
    private static void tap(View v) {
        // Down and up at the view's centre 50 ms apart, then 100 ms of looper so the tap's effect
        // is in place before the next check.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        pump(100);
    }
}
