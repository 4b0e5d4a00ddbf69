/*
 * Checks the main screen against the test server: tab switching with its action-bar button, the
 * profile refresh and relogin prompt, QR scanning of npp links and web-login codes, opening an npp
 * from a VIEW link or a push, and the update offer. Most tests sign up, launch to ActivityMain
 * through mainAfterLaunch, make an npp with newNpp when needed, then check where the app goes.
 * assertPlayerOpens is the shared end check for every npp path: it reads the started player intent
 * and then starts the player. scan fakes the camera by writing a QR code into a preview frame, so
 * the real decoding runs.
 */
package com.obrozo.ziyoufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obrozo.ziyoufang.fragments.FragmentControl;
import com.obrozo.ziyoufang.fragments.FragmentSocialty;
import com.obrozo.ziyoufang.fragments.FragmentUser;
import com.obrozo.ziyoufang.niupp.ActivityMain;
import com.obrozo.ziyoufang.niupp.begin.ActivityLogin;
import com.obrozo.ziyoufang.niupp.play.ActivityPlayNpp;
import com.obrozo.ziyoufang.niupp.user.ActivityQrScan;
import com.obrozo.ziyoufang.niupp.user.ActivitySettings;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.beans.SelfBean;
import com.obrozo.ziyoufang.utils.other.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;

/** Issue 5: the main screen's tabs and profile refresh (B1), QR scan (B2), npp links (B3), push (B4), version check (B5). */
public class MainScreenTest extends AppRun {
    /**
     * Base URL for the upload, npp and logout calls.
     */
    private static final String API = "http://api.app.example/api/";

    /** A new account with its login stored and the guide seen, launched from the launcher up to the main screen. */
    private Activity mainWithLogin() throws Exception {
        signUp(newPhone(), "secret123");
        return mainAfterLaunch();
    }

    private Activity mainAfterLaunch() throws Exception {
        // Runs before launch, so the launch starts under this device setting.
        Settings.runInThisDevice();
        launch();
        Activity main = next(15_000);
        assertTrue(main instanceof ActivityMain);
        return main;
    }

    /** An npp of the logged-in user, made as the presenting flow makes one: a PDF uploaded, then npp/addNpp. */
    private static JSONObject newNpp() throws Exception {
        JSONObject ppt = (JSONObject) upload(API + "ppt/uploadPpt", pdf("deck.pdf"));
        // The npp is made from the new PPT's pptId, so it belongs to the logged-in user.
        return (JSONObject) post(API + "npp/addNpp", params("pptId", ppt.getString("pptId"), "title", "Link test"));
    }

    /** The share link of an npp as the player's QR code carries it. */
    private static String link(JSONObject npp, String privateKey) {
        // The ids come through optLong and htmlUrl stays empty; nppId 12, userId 5 and key k1 give
        // ...?nppId=12&userId=5&htmlUrl=&privateKey=k1.
        return "http://www.app.example/npp/player2Mobile1?nppId=" + npp.optLong("nppId") + "&userId=" + npp.optLong("userId")
                + "&htmlUrl=&privateKey=" + privateKey;
    }

    /** Asserts the app started the player on that npp, then opens it and waits until it shows the stand-in's copy. */
    private void assertPlayerOpens(Activity from, JSONObject npp, String privateKey) throws Exception {
        // A one-element array lets the polling lambda keep the intent it found.
        Intent[] started = new Intent[1];
        assertTrue(waitFor(10_000, () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null));
        assertEquals(ActivityPlayNpp.class.getName(), started[0].getComponent().getClassName());
        // The npp reaches the player as a parcelable NppBean under its bean key.
        NppBean bean = started[0].getParcelableExtra(NppBean.getBeanKey());
        assertEquals(npp.optLong("nppId"), bean.getNppId());
        assertEquals(privateKey, bean.getPrivateKey());
        Activity player = start(started[0]);
        TextView author = player.findViewById(R.id.user_name);
        // The npp's author is the logged-in user, so the loaded player shows the stored nickname.
        assertTrue(waitFor(15_000, () -> Settings.getUserInfo().getNickname().equals(author.getText().toString())));
    }

    private static Class<?> shownTab(Activity main) {
        for (Fragment f : main.getFragmentManager().getFragments())
            if (f.getId() == R.id.main_container && f.isAdded() && !f.isHidden()) return f.getClass();
        return null;
    }

    private static int rightImage(Activity main) {
        ImageView right = main.findViewById(R.id.action_bar_right_image);
        // Returns 0 when the button is hidden, otherwise the drawable resource it was made from.
        return right.isShown() ? shadowOf(right.getDrawable()).getCreatedFromResId() : 0;
    }

    /** Text of the dialog the app shows last (DialogNormal), or null. */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog exists or the latest one has been dismissed.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.dialog_text)).getText().toString();
    }

    @Test
    public void tabsSwitchRefreshTheProfileAndBackTwiceLeaves() throws Exception {
        SelfBean self = signUp(newPhone(), "secret123");
        String nickname = self.getNickname();
        Settings.getUserInfo().setNickname("");    // a stored login without profile: the main screen asks GET user
        Activity main = mainAfterLaunch();
        // Passes once the profile fetched by the main screen restores the nickname.
        assertTrue(waitFor(10_000, () -> nickname.equals(Settings.getUserInfo().getNickname())));

        assertTrue(waitFor(5_000, () -> shownTab(main) == FragmentControl.class));
        // The Control tab shows no right-hand button.
        assertEquals(0, rightImage(main));
        main.findViewById(R.id.tab_socialty).performClick();
        assertTrue(waitFor(5_000, () -> shownTab(main) == FragmentSocialty.class));
        assertEquals(R.drawable.qr_code, rightImage(main));
        main.findViewById(R.id.tab_user).performClick();
        assertTrue(waitFor(5_000, () -> shownTab(main) == FragmentUser.class));
        assertEquals(R.drawable.setting_icon, rightImage(main));
        pump(600);
        main.findViewById(R.id.action_bar_right_image).performClick();
        // On the User tab the right-hand button opens the settings.
        assertEquals(ActivitySettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.tab_control).performClick();
        assertTrue(waitFor(5_000, () -> shownTab(main) == FragmentControl.class));
        // Only ACTION_DOWN is sent; the first press shows a toast and keeps the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(waitFor(2_000, () -> toastShows(main, main.getString(R.string.press_again_exit))));
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A second press, still inside the toast window, finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void anUnknownTokenBringsTheReloginPrompt() throws Exception {
        signUp(newPhone(), "secret123");
        post("http://api.app.example/logout", new HashMap<>());   // the token is gone on the server
        Settings.getUserInfo().setNickname("");
        Activity main = mainAfterLaunch();
        // Launching with the dead token must show the relogin prompt.
        assertTrue(waitFor(10_000, () -> main.getString(R.string.please_re_login).equals(dialogText())));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        // Confirming the prompt goes to the login screen.
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Clicks the Social tab's QR button, shows the camera a frame holding text as a QR code and hands the scan back. */
    private void scan(Activity main, String text) throws Exception {
        userClick(main.findViewById(R.id.tab_socialty));
        userClick(main.findViewById(R.id.action_bar_right_image));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Intent request = started.intent;
        assertEquals(ActivityQrScan.class.getName(), request.getComponent().getClassName());
        // The scanner must be started for a result with request code 3.
        assertEquals(3, started.requestCode);
        Activity scanner = start(request);
        // Reads the scanner's private camera field through reflection so preview frames can be fed
        // in.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 frame size: width * height luma bytes plus half as much chroma; 640x480 gives
        // 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // All luma at 255 is a blank white frame.
        Arrays.fill(frame, (byte) 255);
        shadowOf(camera).invokePreviewCallback(frame.clone());   // nothing in view yet: it keeps scanning
        assertFalse(scanner.isFinishing());
        // The code is a square whose side is the preview height.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) frame[y * size.width + x] = 0;
        shadowOf(camera).invokePreviewCallback(frame);
        // A decoded frame finishes the scanner at once.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Hands the scanner's result back to the main screen, as a real return would.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        pump(100);
    }

    @Test
    public void aScannedLinkOpensTheNppAndAScannedCodeAuthorisesAWebLogin() throws Exception {
        Activity main = mainWithLogin();
        JSONObject npp = newNpp();
        scan(main, link(npp, "k1"));
        assertPlayerOpens(main, npp, "k1");

        // The server issues a web-login code for the app to authorise.
        String code = ((JSONObject) standin("/standin/qrcode")).getString("code");
        scan(main, code);
        assertTrue(waitFor(10_000, () -> toastShows(main, main.getString(R.string.login_success))));
        JSONArray codes = (JSONArray) standin("/standin/state?kind=qrCodes");
        JSONObject authorised = null;
        for (int i = 0; i < codes.length(); i++)
            if (code.equals(codes.getJSONObject(i).getString("code"))) authorised = codes.getJSONObject(i);
        // The scan must bind the code to the logged-in user.
        assertEquals(Settings.getUserInfo().getUserId(), authorised.getLong("userId"));

        scan(main, "not a code");
        // Text that is neither a link nor a code is rejected with a toast.
        assertTrue(waitFor(2_000, () -> toastShows(main, main.getString(R.string.wrong_qr))));
    }

    @Test
    public void aViewLinkThatStartsTheAppOpensTheNpp() throws Exception {
        signUp(newPhone(), "secret123");
        JSONObject npp = newNpp();
        ActivityMain.isForeground = false;   // the app is not running: the link starts it
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link(npp, "k2")));
        view.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest's handler for the browsable link is resolved and set as an explicit
        // component, so start opens that activity.
        Intent resolved = new Intent(view).setComponent(view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        Activity main = start(resolved);
        assertPlayerOpens(main, npp, "k2");
    }

    @Test
    public void aPushOpensTheNpp() throws Exception {
        // The returned activity is unused; the push is expected to start a fresh main screen,
        // which next returns.
        mainWithLogin();
        JSONObject npp = newNpp();
        // What the push service hands the app when its notification is tapped.
        Intent push = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED");
        push.addCategory(RuntimeEnvironment.getApplication().getPackageName());
        push.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The extra is a JSON string with target play and the npp object as data.
        push.putExtra("cn.jpush.android.EXTRA", new JSONObject().put("target", "play").put("data", npp).toString());
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        Activity main = next(10_000);
        assertTrue(main instanceof ActivityMain);
        // A push carries no private key, so the player gets an empty one.
        assertPlayerOpens(main, npp, "");
    }

    @Test
    public void aNewerVersionIsOfferedAndAnEqualOneSaysNothing() throws Exception {
        signUp(newPhone(), "secret123");
        Activity main;
        try {
            // The version change is undone in finally, so later launches in this and other tests
            // see the default version even if this launch fails.
            standin("/standin/version?version=1.0.1");
            main = mainAfterLaunch();
        } finally {
            standin("/standin/version");
        }
        // The offer must name the newer version.
        assertTrue(waitFor(5_000, () -> dialogText() != null && dialogText().contains("1.0.1")));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // Accepting opens the apk download link.
        assertTrue(download.getDataString().endsWith("/download/app.apk"));

        // Clears the latest dialog so the first launch's offer cannot be read again.
        ShadowDialog.reset();
        mainAfterLaunch();
        pump(1000);
        // With the version back at its default, no dialog is shown after a second launch.
        assertNull(dialogText());
    }
}
