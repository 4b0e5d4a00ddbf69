/*
 * Base for app-level Robolectric tests. The main looper is paused and graphics are native, start()
 * builds each activity through its controller, and next() takes the intent the app queued, so a
 * test follows the app screen by screen. Time moves only through pump(), which waitFor() calls
 * between checks of a condition. The other helpers read the test server's inspection routes, call
 * the server through the app's own NIUHttpRequest client, and check what views draw or show.
 */
package com.obrozo.ziyoufang;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.obrozo.ziyoufang.utils.beans.SelfBean;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.view.SelectView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Runs the app as a user does: from the manifest's launcher intent, following each activity it starts, against the
 * stand-in server (stubs/server) that Maven starts before the tests. Screens talk to the server on their own threads,
 * so the main looper is pumped in 16 ms steps while real time passes (ultra-ptr's autoRefresh never lets idle() end).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppRun {
    static {
        // Runs once when the class loads, so the first test waits for the server instead of
        // meeting a refused connection.
        waitForServer();
    }

    private static void waitForServer() {
        // Tries local port 80 every 300 ms, giving each attempt 500 ms to connect, for up to 120
        // s; on timeout or interrupt it returns quietly and the tests go on.
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", 80), 500);
                return;
            } catch (Exception e) {
                try { Thread.sleep(300); } catch (InterruptedException ignored) { return; }
            }
        }
    }

    /** Starts the launcher activity that the manifest names, as the launcher's intent does. */
    protected Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** The activity that start() made last, to send it to the background and back. */
    protected ActivityController<? extends Activity> controller;

    /** Creates, starts and shows the activity that an intent names. */
    @SuppressWarnings("unchecked")
    protected Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must be explicit, as the
        // launch intent is.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible; the 100 ms pump
        // then runs what it posted.
        controller = Robolectric.buildActivity(cls, intent).setup();
        pump(100);
        return controller.get();
    }

    /** Waits (pumping) for the next activity the app starts, then starts it. */
    protected Activity next(long timeoutMs) throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the application's queue, and the array lets
        // the lambda hand it out; if none comes within the timeout the test fails.
        waitFor(timeoutMs, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (started[0] == null) throw new AssertionError("no activity was started");
        return start(started[0]);
    }

    /** Runs the main looper's due tasks while the clock moves on by ms, in 16 ms steps, letting real time pass too. */
    protected static void pump(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // For 100 ms this makes 7 steps and moves the clock 112 ms, since the loop rounds up to
        // whole 16 ms steps.
        for (long t = 0; t < ms; t += 16) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // At most 100 tasks per step, so a looper that keeps posting new work cannot hold the
            // loop forever.
            for (int i = 0; i < 100 && !looper.isIdle(); i++) looper.runOneTask();
            // The short real sleep lets the app's network threads progress between steps.
            try { Thread.sleep(2); } catch (InterruptedException ignored) { }
        }
    }

    /** Pumps until the condition holds, at most timeoutMs of real time. */
    protected static boolean waitFor(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Checked before each 48 ms pump and once more after the deadline, so a condition that
            // turns true during the last pump still counts.
            if (condition.getAsBoolean()) return true;
            pump(48);
        }
        return condition.getAsBoolean();
    }

    /**
     * Seeded from the clock so that separate runs start at different numbers.
     */
    private static final AtomicLong PHONES = new AtomicLong(System.currentTimeMillis() % 100_000_000L);

    /** A phone number no test has used on this stand-in yet. */
    protected static String newPhone() {
        // Eight digits after 139, with the counter wrapped below 100,000,000: a counter of
        // 12345678 gives 13912345679, and 99999999 wraps to 13900000000.
        return "139" + String.format("%08d", PHONES.incrementAndGet() % 100_000_000L);
    }

    /** What the stand-in holds or "sent" (its own inspection routes; the phone network's side of an SMS). */
    protected static Object standin(String route) throws Exception {
        // The \A delimiter makes the whole reply one token; a reply starting with [ is parsed as a
        // JSON array, anything else as an object.
        try (Scanner in = new Scanner(new URL("http://127.0.0.1" + route).openStream(), "UTF-8").useDelimiter("\\A")) {
            String text = in.hasNext() ? in.next() : "";
            return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
        }
    }

    /** The last SMS code the stand-in sent to a phone. */
    protected static String smsCode(String phone) throws Exception {
        JSONArray sent = (JSONArray) standin("/standin/sms?phone=" + phone);
        // The last entry is the newest; a phone with no SMS makes getJSONObject(-1) throw.
        return sent.getJSONObject(sent.length() - 1).getString("code");
    }

    /** Posts through the app's own client as its screens do (it empties the map); returns the reply's data, or throws its error. */
    protected static Object post(String url, Map<String, String> params) {
        // The result is read as soon as postInThread returns, so the reply must have reached a
        // listener by then; a failure is thrown as an AssertionError from the listener.
        Object[] result = new Object[1];
        NIUHttpRequest.postInThread(url, params, new NIUHttpRequest.RequestListener() {
            @Override public void requestSuccess(Object data) { result[0] = data; }
            @Override public void requestFail(ErrorInfo errorInfo) {
                throw new AssertionError(url + ": " + (errorInfo == null ? null : errorInfo.getErrorInfo()));
            }
        });
        return result[0];
    }

    /** Signs a new account up with the calls ActivityRegister makes and stores the login as it does. */
    protected static SelfBean signUp(String phone, String password) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("phoneNumber", phone);
        post("https://api.service.example/api/register/sendVerificationCodeForRegister", params);
        // phoneNumber is put again because post empties the map.
        params.put("phoneNumber", phone);
        // The code comes from the server's record of the SMS that the first call sent.
        params.put("code", smsCode(phone));
        params.put("newPassword", password);
        // The reply becomes the SelfBean, and the username and password are set on it before
        // Settings.putUserInfo stores it.
        SelfBean self = new SelfBean((JSONObject) post("https://api.service.example/api/register/validateVCAndUpdatePasswordForRegister", params));
        self.setUsername(phone);
        self.setPassword(password);
        Settings.putUserInfo(self);
        return self;
    }

    /** Draws the activity's window into a PNG file. */
    protected static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap refuses a zero size, so a view not yet laid out still gives a 1 by 1
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written under target, relative to the working directory.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Whether a SelectView draws its value readably: pixels darker than its white ground that go without the value. */
    protected static boolean drawsValue(SelectView row) {
        String value = row.getCenterText();
        Bitmap with = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        // The copy has the same size, so the two drawings compare pixel by pixel; the value is put
        // back afterwards, leaving the row as it was.
        Bitmap without = with.copy(Bitmap.Config.ARGB_8888, true);
        row.draw(new Canvas(with));
        row.setCenterText(null);
        row.draw(new Canvas(without));
        row.setCenterText(value);
        for (int x = 0; x < with.getWidth(); x++)
            for (int y = 0; y < with.getHeight(); y++)
                if (with.getPixel(x, y) != without.getPixel(x, y) && Color.green(with.getPixel(x, y)) < 160) return true;
        return false;
    }

    /** A user's tap, slower than the app's ControlLimit (500 ms). */
    protected static void userClick(View view) throws Exception {
        // 520 ms pass on both the real and the pumped clock, so the limit is met whichever clock
        // the app reads; the 200 ms after lets the click's work run.
        Thread.sleep(520);
        pump(520);
        view.performClick();
        pump(200);
    }

    /** Hands a finished activity's result to the one that started it for a result. */
    protected static void returnResult(Activity from, Activity to) {
        pump(100);
        // The source must already be finishing; its launch intent, result code and result intent
        // reach the target as if it were returning from startActivityForResult.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        pump(200);
    }

    /** Whether a toast (the app's SuperToast: a window of its own) shows the text. */
    protected static boolean toastShows(Context context, String text) {
        // Every window the shadow window manager holds is searched, and only views on screen
        // count.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v.isShown() && shows(v, text)) return true;
        return false;
    }

    /** Whether a text view under v (itself included) shows the text. */
    protected static boolean shows(View v, String text) {
        return first(v, t -> t instanceof TextView && text.equals(((TextView) t).getText().toString())) != null;
    }

    /** The first view under root (itself included) that matches. */
    protected static View first(View root, Predicate<View> test) {
        // Depth-first, testing the root before its children; a null root gives null.
        if (root == null || test.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = first(((ViewGroup) root).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /** The text of a text view of the activity, or null when it has none of that id. */
    protected static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A view with that id that is not a TextView makes the cast throw.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** A map of request parameters from keys and values in turn. */
    protected static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Keys and values alternate, so an odd count throws at the missing value.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** A file of that name and content in the app's cache directory, as a user's file would be. */
    protected static File file(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // ISO-8859-1 writes one byte per character, so characters up to U+00FF reach the file byte
        // for byte.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /** A small one-page PDF of that name (the stand-in counts its "/Type /Page" objects). */
    protected static File pdf(String name) throws Exception {
        return file(name, "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\ntrailer << >>\n%%EOF\n");
    }

    /** Uploads a file through the app's own client as its screens do; returns the reply's data, or throws its error. */
    protected static Object upload(String url, File file) {
        Object[] result = new Object[1];
        // The progress callback is ignored, and the result is read right after the call, as in
        // post.
        NIUHttpRequest.uploadFileInThread(url, file.getPath(), n -> { }, new NIUHttpRequest.RequestListener() {
            @Override public void requestSuccess(Object data) { result[0] = data; }
            @Override public void requestFail(ErrorInfo e) { throw new AssertionError(url + ": " + (e == null ? null : e.getErrorInfo())); }
        });
        return result[0];
    }

    /** Publishes an npp of the stored login as recording does (PPT upload, addNpp, audio, updateNpp with the fields); its id. */
    protected static int publish(String title, String... fields) throws Exception {
        String api = "https://api.service.example/api/";
        // Order matters: the PPT's id is needed to add the npp, and the npp's id names the audio
        // file and the update.
        JSONObject ppt = (JSONObject) upload(api + "ppt/uploadPpt", pdf("deck.pdf"));
        int nppId = ((JSONObject) post(api + "npp/addNpp", params("pptId", ppt.getString("pptId"), "title", title))).getInt("nppId");
        upload(api + "npp/uploadAudio", file(nppId + ".amr", "#!AMR\n0123456789"));
        Map<String, String> update = params(fields);
        // nppId, title and category are put after the caller's fields, so they win over any field
        // with the same key.
        update.put("nppId", "" + nppId);
        update.put("title", title);
        update.put("firstClassCategory", "Education");
        post(api + "npp/updateNpp", update);
        return nppId;
    }
}
