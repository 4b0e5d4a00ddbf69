/*
 * Runs the account flows end to end through AppRun: first launch through the guide to login,
 * sign-up with an SMS code and an avatar, logout and login, and resetting a forgotten password.
 * Each test checks both what the screens show and what the test server recorded. restart() resets
 * Settings' statics as a new process would, and fromLogin() reaches the login screen with no
 * stored account. SMS codes are read from the server's record and handed to the app as an incoming
 * message broadcast.
 */
package com.obrozo.ziyoufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.obrozo.ziyoufang.niupp.ActivityMain;
import com.obrozo.ziyoufang.niupp.begin.ActivityForgetPassword;
import com.obrozo.ziyoufang.niupp.begin.ActivityGuide;
import com.obrozo.ziyoufang.niupp.begin.ActivityLogin;
import com.obrozo.ziyoufang.niupp.begin.ActivityRegister;
import com.obrozo.ziyoufang.niupp.user.ActivitySettings;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.view.scoll.VerticalViewPager;
import com.telrivia.pickandcrop.CropActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import me.iwf.photopicker.PhotoPickerActivity;

/** Jobs A1-A5: launch, guide, register, log in, reset the password; issue 3's token round trip. */
public class AccountTest extends AppRun {
    /**
     * Base of the API routes given to failCode and post in these tests.
     */
    private static final String API = "https://api.service.example/api/";

    @Test
    public void firstRunShowsTheGuideWhoseLastButtonOpensLogin() throws Exception {
        restart();
        launch();
        Activity guide = next(10_000);
        assertTrue(guide instanceof ActivityGuide);
        VerticalViewPager pager = (VerticalViewPager) guide.findViewById(R.id.viewpager);
        for (int page = 0; page < 4; page++) {
            final int p = page;
            // the smooth scroll moves as the screen draws frames
            assertTrue("page " + page + " shown", waitFor(5_000, () -> drawFrame(guide) && pager.getScrollY() == p * pager.getHeight()));
            userClick(currentPage(pager).findViewById(R.id.guide_button));
            // The first three buttons advance the pager; the fourth must instead open the login
            // screen and finish the guide.
            if (page < 3) assertEquals(page + 1, pager.getCurrentItem());
        }
        assertTrue(next(5_000) instanceof ActivityLogin);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void registerWithSmsCodeAndAvatarThenRestartIntoMain() throws Exception {
        String phone = newPhone();
        Activity register = fromLogin(R.id.register_button);
        assertTrue(register instanceof ActivityRegister);

        // the avatar: PickAndCrop -> CropActivity -> photo picker -> crop -> back to the form
        userClick(register.findViewById(R.id.user_header));
        Activity crop = next(5_000);
        assertTrue(crop instanceof CropActivity);
        Activity picker = next(5_000);
        assertTrue(picker instanceof PhotoPickerActivity);
        // The picker's layout is reached by child index: its list is the second child, and the
        // view clicked after it is the third.
        ViewGroup pickerRoot = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView photos = (ListView) pickerRoot.getChildAt(1);
        // Picks the first row of the picker's list; fromLogin writes a 120-pixel PNG into the
        // public Pictures directory before each such launch.
        photos.performItemClick(null, 0, 0);
        pickerRoot.getChildAt(2).performClick();
        // Each activity finishes with a result that must be delivered to its starter by hand: the
        // picker's to crop, then, after Done, crop's to the register form.
        returnResult(picker, crop);
        shadowOf(crop).clickMenuItem(R.id.action_done);
        returnResult(crop, register);

        // the password rules are told before anything is sent
        type(register, R.id.user_name, phone);
        // Seven characters are refused with one toast and a mismatched confirmation with another,
        // and the checks after them prove that neither sent an SMS nor created a user.
        type(register, R.id.password, "1234567");
        type(register, R.id.password_confirm, "1234567");
        userClick(register.findViewById(R.id.register_button));
        assertTrue(waitFor(2_000, () -> toastShows(register, register.getString(R.string.password_not_valid))));
        type(register, R.id.password, "12345678");
        userClick(register.findViewById(R.id.register_button));
        assertTrue(waitFor(2_000, () -> toastShows(register, register.getString(R.string.confirm_password_valid))));
        assertEquals(0, ((JSONArray) standin("/standin/sms?phone=" + phone)).length());
        assertEquals(null, user(phone));

        type(register, R.id.password, "pass1234");
        type(register, R.id.password_confirm, "pass1234");
        receiveSmsCode(register, phone);
        userClick(register.findViewById(R.id.register_button));
        assertTrue(next(10_000) instanceof ActivityMain);
        // the avatar upload after sign-up carries the new token
        assertTrue(waitFor(10_000, () -> user(phone).optString("headerUrl").contains("?v=1")));

        // After a fresh restart the stored login opens main directly, and the access token
        // Settings keeps must be one the server issued to this user.
        restart();
        launch();
        assertTrue(next(10_000) instanceof ActivityMain);
        assertTrue(user(phone).getJSONArray("tokens").toString().contains("\"" + Settings.getAccessToken() + "\""));
    }

    @Test
    public void afterLogoutAWrongPasswordIsRefusedAndTheRightOneLogsIn() throws Exception {
        String phone = newPhone();
        restart();
        Settings.runInThisDevice();
        // signUp stores the login the way the register screen does, so the launch below opens
        // main.
        signUp(phone, "secret123");
        launch();
        Activity main = next(10_000);
        // the Me tab refreshes the profile and caches the avatar under the account
        userClick(main.findViewById(R.id.tab_user));
        userClick(main.findViewById(R.id.action_bar_right_image));
        Activity settings = next(5_000);
        assertTrue(settings instanceof ActivitySettings);
        userClick(settings.findViewById(R.id.logout_button));
        Activity login = next(5_000);
        assertTrue(login instanceof ActivityLogin);
        // After logout, a post through the app's client is refused with failure code -305.
        assertEquals(-305, failCode(API + "user/updateSignature", "signature", "no token"));

        type(login, R.id.user_name, phone);
        // Typing the phone makes the login screen show that account's avatar: the drawee's request
        // must name the URL the server holds.
        assertEquals(user(phone).getString("headerUrl"), shownUri((SimpleDraweeView) login.findViewById(R.id.user_header)));
        type(login, R.id.password, "secret12");
        userClick(login.findViewById(R.id.login_button));
        // A password one character short of the real one must be refused with this toast.
        assertTrue(waitFor(10_000, () -> toastShows(login, "Wrong account or password")));
        type(login, R.id.password, "secret123");
        userClick(login.findViewById(R.id.login_button));
        assertTrue(next(10_000) instanceof ActivityMain);

        // later requests carry the token the login returned
        Map<String, String> params = new HashMap<>();
        params.put("signature", "logged in");
        post(API + "user/updateSignature", params);
        // The server's record shows the new signature only if the request went through.
        assertEquals("logged in", user(phone).getString("signature"));
    }

    @Test
    public void aForgottenPasswordIsResetWithACode() throws Exception {
        String phone = newPhone();
        signUp(phone, "oldpass12");
        Activity forget = fromLogin(R.id.forget_password);
        assertTrue(forget instanceof ActivityForgetPassword);
        type(forget, R.id.user_name, phone);
        type(forget, R.id.password, "newpass12");
        type(forget, R.id.password_confirm, "newpass12");
        receiveSmsCode(forget, phone);
        userClick(forget.findViewById(R.id.find_button));
        Activity main = next(10_000);
        // Resetting the password opens main with tab_user checked.
        assertTrue(((RadioButton) main.findViewById(R.id.tab_user)).isChecked());

        // The old password no longer logs in (failure code 2), while the new one returns the
        // account's record.
        assertEquals(2, failCode(API + "login", "account", phone, "password", "oldpass12"));
        Map<String, String> params = new HashMap<>();
        params.put("account", phone);
        params.put("password", "newpass12");
        assertEquals(phone, ((JSONObject) post(API + "login", params)).getString("phoneNumber"));
    }

    /** A fresh process: Settings' statics as a new JVM has them, then the application's initSetting. */
    private static void restart() throws Exception {
        // Order matters: initSetting runs only after every listed field is back to its default.
        for (String name : new String[] {"mSelfInfo", "mHeader", "userSharedPreference", "appCache", "appPath"}) {
            setStatic(name, null);
        }
        setStatic("settingNull", false);
        Settings.initSetting(RuntimeEnvironment.getApplication());
    }

    private static void setStatic(String name, Object value) throws Exception {
        // getDeclaredField reaches the private statics of Settings itself, and the null owner is
        // what set takes for a static field.
        Field f = Settings.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the app with no stored login (guide seen) and taps a button of the login screen. */
    private Activity fromLogin(int button) throws Exception {
        Settings.clearData();
        restart();
        Settings.runInThisDevice();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Writes a 120 by 120 PNG into the public Pictures directory before launch; the register
        // test picks the first row of the photo picker.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "face.png"))) {
            Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        launch();
        Activity login = next(10_000);
        assertTrue(login instanceof ActivityLogin);
        userClick(login.findViewById(button));
        return next(5_000);
    }

    /** Taps the send-code button, then delivers the code the stand-in sent as an incoming SMS. */
    private void receiveSmsCode(Activity activity, String phone) throws Exception {
        // The count taken before tapping separates the new code from ones sent earlier to the same
        // phone, such as signUp's.
        int before = ((JSONArray) standin("/standin/sms?phone=" + phone)).length();
        userClick(activity.findViewById(R.id.send_id_code_button));
        // smsCount gives -1 when the server can't be read, which is never above before, so the
        // wait just goes on.
        assertTrue(waitFor(10_000, () -> smsCount(phone) > before));
        String code = smsCode(phone);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // One PDU, in the 3gpp format that the format extra names.
        sms.putExtra("pdus", new Object[] {deliverPdu("10690000", "Your verification code is " + code)});
        sms.putExtra("format", "3gpp");
        EditText field = (EditText) activity.findViewById(R.id.id_code);
        // The app reads SMS once the server's reply reached it (setSendTime): the phone delivers again until then.
        assertTrue(waitFor(10_000, () -> {
            // Each round sends the broadcast again and pumps 100 ms, stopping once the code field
            // shows the code.
            RuntimeEnvironment.getApplication().sendBroadcast(sms);
            pump(100);
            return code.equals(field.getText().toString());
        }));
    }

    /** A GSM SMS-DELIVER PDU: no SMSC, sender, GSM 7-bit text. */
    private static byte[] deliverPdu(String sender, String text) throws Exception {
        // The text is packed by the platform's internal GsmAlphabet, reached through reflection.
        byte[] body = (byte[]) Class.forName("com.android.internal.telephony.GsmAlphabet")
                .getMethod("stringToGsm7BitPacked", String.class).invoke(null, text);
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(new byte[] {0x00, 0x04, (byte) sender.length(), (byte) 0x81});
        // The sender's digits go two to a byte, low nibble first, and an odd count fills the last
        // high nibble with 0xF, so "12345" becomes 0x21, 0x43, 0xF5.
        for (int i = 0; i < sender.length(); i += 2) {
            int lo = sender.charAt(i) - '0', hi = i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF;
            pdu.write((hi << 4) | lo);
        }
        pdu.write(new byte[] {0x00, 0x00, 0x52, 0x10, 0x01, 0x21, 0x43, 0x00, 0x00});
        pdu.write(body);
        return pdu.toByteArray();
    }

    private static int smsCount(String phone) {
        try {
            return ((JSONArray) standin("/standin/sms?phone=" + phone)).length();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The stand-in's record of the user with this phone number, or null. */
    private static JSONObject user(String phone) {
        try {
            JSONArray users = (JSONArray) standin("/standin/state?kind=users");
            for (int i = 0; i < users.length(); i++) {
                if (phone.equals(users.getJSONObject(i).optString("phoneNumber"))) return users.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            // Any failure reading the server becomes an AssertionError, so callers need no throws
            // clause and a broken server fails the test instead of passing for a missing user.
            throw new AssertionError(e);
        }
    }

    /** Posts through the app's client and returns the failure's code. */
    private static int failCode(String url, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        // Keys and values alternate, so an odd count runs past the end of the array.
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        // The code is read right after postInThread returns: 1 means success, a failure gives its
        // own code, and 0 means neither callback ran by then.
        int[] code = {0};
        NIUHttpRequest.postInThread(url, params, new NIUHttpRequest.RequestListener() {
            @Override public void requestSuccess(Object data) { code[0] = 1; }
            @Override public void requestFail(ErrorInfo errorInfo) { code[0] = errorInfo.getCode(); }
        });
        return code[0];
    }

    /** The address a drawee view was given (Fresco keeps it in its controller's image request). */
    private static String shownUri(SimpleDraweeView view) throws Exception {
        // Follows private fields from the controller to its data-source supplier, and from there
        // to the ImageRequest it holds.
        Object supplier = field(view.getController(), "mDataSourceSupplier");
        return ((ImageRequest) field(supplier, "val$imageRequest")).getSourceUri().toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // Searches the object's class and then each superclass, since the field may be declared
        // higher up; a name found nowhere throws NoSuchFieldException.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static View currentPage(VerticalViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only a child whose top equals the scroll offset counts, so this throws while the
            // pager is between pages.
            if (pager.getChildAt(i).getTop() == pager.getScrollY()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page at " + pager.getScrollY());
    }

    /** Draws the window as the display does each frame (Robolectric draws none), which runs the views' computeScroll. */
    private static boolean drawFrame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Always returns true so it can lead an && inside a waitFor condition; each call draws
        // into a new bitmap the size of the window.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // Pumps 50 ms so that whatever setText posted to the main looper runs before the next
        // step.
        pump(50);
    }
}
