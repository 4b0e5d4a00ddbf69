/*
 * Robolectric tests that drive the presenting screen end to end against the standin server, plus
 * static helpers that PublishingTest reuses. Each test signs up, uploads a small PDF and reaches
 * ActivityControlImageView. It then checks the actions the standin records and the files that land
 * in the record folder under Settings.getAppPath(). uploadPpt, ppt, nppOnStandin, lastAction and
 * lives read or write standin state. microphone fills the file the app's MediaRecorder points at.
 * Order matters: phoneHasRoom must register storage before a start tap, and microphone only
 * succeeds once that tap has created the recorder. signUp, launch, next, waitFor, pump, start and
 * standin are inherited.
 */
package com.obrozo.ziyoufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.obrozo.ziyoufang.niupp.control.ActivityControlImageView;
import com.obrozo.ziyoufang.niupp.control.ActivityUploadNpp;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.beans.PptBean;
import com.obrozo.ziyoufang.utils.control.uitl.ControlActionUtils;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.npp.NPPRecorder;
import com.obrozo.ziyoufang.utils.npp.NppStatus;
import com.obrozo.ziyoufang.utils.other.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/** Issue 7 (C3, C4, C7): a PPT tap starts a presentation that records, turns pages with the stand-in or on the phone and shares its live. */
public class PresentingTest extends AppRun {

    /**
     * Walks the network path. Answering yes must open the control screen with throughNet set and
     * an npp whose PPT is the one just uploaded.
     */
    @Test
    public void presentRecordTurnPagesShareLiveAndFinish() throws Exception {
        signUp(newPhone(), "secret1");
        int pptId = uploadPpt("talk.pdf", 3);
        Activity control = tapPpt(pptId, R.id.positive_btn);
        assertEquals(ActivityControlImageView.class, control.getClass());
        assertTrue(control.getIntent().getBooleanExtra("throughNet", false));
        NppBean npp = control.getIntent().getParcelableExtra(NppBean.getBeanKey());
        assertEquals(pptId, npp.getPpt().getPptId());
        // The standin already holds this npp with the same pptId, so the npp exists on the server
        // before the control screen opens.
        assertEquals(pptId, nppOnStandin(npp.getNppId()).getInt("pptId"));

        // The stand-in's "join" opens the channel; its reply to NEW shows the first page.
        TextView page = control.findViewById(R.id.action_page);
        assertTrue(waitFor(20_000, () -> "1/3".contentEquals(page.getText())));

        // Recording: the microphone fills the segment the recorder writes; pages turn by swipe and from the thumbnail grid.
        userClick(control.findViewById(R.id.control_start));
        // Segment files are named nppId_index.amr, and the first start writes index 0. The
        // returned bytes (6 header bytes plus 300, so 306) are kept to check the join at the end.
        byte[] first = microphone(npp.getNppId() + "_0.amr", "#!AMR\n", 300);
        // Swiping from x 500 to x 100 moves left and turns to the next page; the standin's last
        // action then carries page 2.
        swipe(control.findViewById(R.id.control_image), 500, 100);
        assertTrue(waitFor(20_000, () -> "2/3".contentEquals(page.getText())));
        assertEquals(2, lastAction(npp.getNppId()).getInt("page"));
        userClick(control.findViewById(R.id.control_pull_button));
        GridView thumbs = control.findViewById(R.id.control_thumbs);
        assertEquals(3, thumbs.getAdapter().getCount());
        // The predicate never holds, so this only lets 400 ms pass before a thumbnail is tapped.
        waitFor(400, () -> false);
        // Position 2 is the third thumbnail, so the page becomes 3/3 and the action sent is a JUMP
        // rather than a NEXT.
        thumbs.performItemClick(null, 2, 2);
        assertTrue(waitFor(20_000, () -> "3/3".contentEquals(page.getText())));
        assertEquals("JUMP", lastAction(npp.getNppId()).getString("type"));
        // Swiping right, from 100 to 500, goes back one page, which the standin records as
        // PREVIOUS with page 2.
        swipe(control.findViewById(R.id.control_image), 100, 500);
        assertTrue(waitFor(20_000, () -> "2/3".contentEquals(page.getText())));
        assertEquals("PREVIOUS", lastAction(npp.getNppId()).getString("type"));
        assertEquals(2, lastAction(npp.getNppId()).getInt("page"));

        // Pause stops the clock and the microphone; resume records a new segment.
        userClick(control.findViewById(R.id.control_start));
        TextView timer = control.findViewById(R.id.control_timer);
        CharSequence paused = timer.getText().toString();
        // After the pause tap NPPRecorder's recorder field is null, so no segment is being
        // written.
        assertTrue(recorder() == null);
        // Running 1.5 s of the looper must leave the timer text exactly as it was when paused.
        pump(1_500);
        assertEquals(paused, timer.getText().toString());
        userClick(control.findViewById(R.id.control_start));
        // Resuming opens a new segment, index 1, with its own AMR header: 6 + 200 = 206 bytes.
        byte[] second = microphone(npp.getNppId() + "_1.amr", "#!AMR\n", 200);

        // The share button gives a live key that the stand-in knows, offered in the share chooser.
        userClick(control.findViewById(R.id.control_share));
        // The share tap asks for confirmation first. A live entry for this npp appears on the
        // standin only after the positive button.
        clickInDialog(R.id.positive_btn);
        assertTrue(waitFor(20_000, () -> lives(npp.getNppId()).length() == 1));
        // The chooser is the next activity started. It must show the share_live text, and it is
        // finished so the control screen is on top again for done.
        Activity chooser = next(10_000);
        assertTrue(shows(chooser.getWindow().getDecorView(), control.getString(R.string.share_live)));
        chooser.finish();

        // Done joins the segments into one audio file (later headers dropped) and opens publishing.
        Activity upload = done(control, npp.getNppId());
        NppBean recorded = upload.getIntent().getParcelableExtra(NppBean.getBeanKey());
        assertTrue(recorded.getAudioLength() > 0);
        byte[] joined = Files.readAllBytes(new File(Settings.getAppPath() + "/record/" + npp.getNppId() + ".amr").toPath());
        // The join keeps the first segment whole and drops the 6-byte "#!AMR\n" header of each
        // later segment: 306 + 206 - 6 = 506 bytes.
        assertEquals(first.length + second.length - 6, joined.length);
        // The tail of the joined file equals the second segment without its header, starting right
        // after the first segment's 306 bytes.
        assertTrue(Arrays.equals(second, 6, second.length, joined, first.length, joined.length));
    }

    /** C3, C4 answered No: no channel; the actions are kept on the phone and published with the npp. */
    @Test
    public void presentWithoutNetworkKeepsActionsAndPublishes() throws Exception {
        signUp(newPhone(), "secret1");
        Activity control = tapPpt(uploadPpt("local.pdf", 3), R.id.negetive_btn);
        // The default of true makes this check fail if the extra is missing, so the no answer must
        // pass throughNet false explicitly.
        assertFalse(control.getIntent().getBooleanExtra("throughNet", true));
        NppBean npp = control.getIntent().getParcelableExtra(NppBean.getBeanKey());
        TextView page = control.findViewById(R.id.action_page);
        assertTrue(waitFor(20_000, () -> "1/3".contentEquals(page.getText())));

        // Issue 22: a start refused for want of room starts no recorder; with room, the next tap records and runs the clock.
        ShadowStatFs.registerStats(Settings.getAppPath(), 100_000, 0, 0);
        // With zero free and available blocks registered for the app path, the start tap is
        // refused before any MediaRecorder is made.
        userClick(control.findViewById(R.id.control_start));
        assertTrue(recorder() == null);
        // Re-registering the same path with free blocks replaces the zero-room stats, so the next
        // tap can record.
        phoneHasRoom();
        userClick(control.findViewById(R.id.control_start));
        microphone(npp.getNppId() + "_0.amr", "#!AMR\n", 300);
        TextView timer = control.findViewById(R.id.control_timer);
        String started = timer.getText().toString();
        // The timer text must change within 10 s, which shows the clock runs once recording
        // starts.
        assertTrue(waitFor(10_000, () -> !started.equals(timer.getText().toString())));
        swipe(control.findViewById(R.id.control_image), 500, 100);
        assertTrue(waitFor(20_000, () -> "2/3".contentEquals(page.getText())));
        userClick(control.findViewById(R.id.control_done));
        clickInDialog(R.id.positive_btn);
        Activity upload = next(20_000);
        assertEquals(ActivityUploadNpp.class, upload.getClass());
        // Offline, the standin's npp gets no actions. They are kept instead as a JSON array in a
        // file named by the nppId alone in the record folder, and its last entry is the NEXT from
        // the swipe.
        assertEquals(0, nppOnStandin(npp.getNppId()).getJSONArray("actions").length());
        JSONArray kept = new JSONArray(new String(Files.readAllBytes(new File(Settings.getAppPath() + "/record/" + npp.getNppId()).toPath())));
        assertEquals("NEXT", kept.getJSONObject(kept.length() - 1).getString("type"));

        PublishingTest.publishInFirstCategory(upload);
        // Publishing sends that array as actionList. Both sides are reparsed and compared as
        // strings, so entries and their order must match exactly.
        assertEquals(kept.toString(), new JSONArray(nppOnStandin(npp.getNppId()).getString("actionList")).toString());
    }

    /**
     * Rebuilds the state the control screen saves before a crash, then starts the control screen
     * with it. The clock must continue from the saved 12,000 ms rather than from zero.
     */
    @Test
    public void crashStateResumesAtItsSavedTime() throws Exception {
        signUp(newPhone(), "secret1");
        int pptId = uploadPpt("crash.pdf", 3);
        phoneHasRoom();
        Map<String, String> params = new HashMap<>();
        params.put("pptId", "" + pptId);
        params.put("title", "crash.pdf");
        // The npp is created directly through addNpp, as a PPT tap would, because this test starts
        // the control screen itself instead of going through the list.
        NppBean npp = new NppBean((JSONObject) post("https://api.presenter.example/api/npp/addNpp", params));
        npp.setPpt(new PptBean(ppt(pptId)));
        // The state a crash left: 12 s recorded into segment 0, saved as the control screen saves it.
        NppStatus status = NppStatus.getInstance(npp.getNppId() + "");
        status.setNppId(npp.getNppId() + "");
        status.setStatus(NppStatus.Status.RECORDING);
        status.setThroughNet(true);
        status.setRecordNum(0);
        status.setTime(12_000);
        File before = new File(Settings.getAppPath() + "/record/" + npp.getNppId() + "_0.amr");
        before.getParentFile().mkdirs();
        // Segment 0 already exists on disk, so the resumed recording must write segment 1.
        Files.write(before.toPath(), "#!AMR\n12 seconds of sound".getBytes("ISO-8859-1"));

        // The intent PptClickListener builds with withNppStatus(status).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityControlImageView.class)
                .putExtra(NppBean.getBeanKey(), npp).putExtra("throughNet", true).putExtra("NppStatus", status);
        Activity control = start(intent);
        // Starting with a saved status makes the app send RECONNECT carrying the saved time of
        // 12,000 ms.
        assertTrue(waitFor(20_000, () -> "RECONNECT".equals(lastAction(npp.getNppId()).optString("type"))));
        assertEquals(12_000, lastAction(npp.getNppId()).getInt("time"));
        TextView page = control.findViewById(R.id.action_page);
        assertTrue(waitFor(20_000, () -> page.getText().length() > 0));

        userClick(control.findViewById(R.id.control_start));
        // The next segment index follows the saved recordNum of 0.
        microphone(npp.getNppId() + "_1.amr", "#!AMR\n", 100);
        TextView timer = control.findViewById(R.id.control_timer);
        // The text starts "00:00:1" only in the 10 to 19 s range. A clock restarted at zero would
        // still read 00:00:0x within this wait, so this proves the resume at 12 s.
        assertTrue(waitFor(10_000, () -> timer.getText().toString().startsWith("00:00:1")));
        swipe(control.findViewById(R.id.control_image), 500, 100);
        assertTrue(waitFor(20_000, () -> "NEXT".equals(lastAction(npp.getNppId()).optString("type"))));
        int time = lastAction(npp.getNppId()).getInt("time");
        // Accepts 12,000 to 19,999 ms: at least the saved time, with room for the seconds spent in
        // waits and the swipe.
        assertTrue("resumed at " + time + " ms", time >= 12_000 && time < 20_000);
        // Finishing also waits for END and for the ControlActionUtils singleton to stop
        // connecting, so the test does not end with a channel still open.
        done(control, npp.getNppId());
    }

    // ---- helpers ----

    /** Launches the app; the Control tab lists the PPT, and a tap asks whether the presentation goes through the network. */
    Activity tapPpt(int pptId, int answer) throws Exception {
        Settings.runInThisDevice();
        phoneHasRoom();
        launch();
        Activity main = next(20_000);
        // Waits until some list on the main screen has a non-folder item with this pptId; position
        // gives -1 until the adapter is set and holds the item.
        AbsListView list = (AbsListView) waitForView(main, v -> v instanceof AbsListView && position((AbsListView) v, pptId) >= 0);
        list.performItemClick(null, position(list, pptId), 0);
        // answer is the id of the prompt's button: positive_btn for the network, negetive_btn for
        // none.
        clickInDialog(answer);
        // Returns the activity the answer starts, which is the control screen.
        return next(20_000);
    }

    /** The phone's storage: free room for recordings (Robolectric reports 0 bytes for paths it was not told of). */
    static void phoneHasRoom() {
        // The arguments are block count, free blocks and available blocks: 100,000 in all, with
        // 50,000 free and available.
        ShadowStatFs.registerStats(Settings.getAppPath(), 100_000, 50_000, 50_000);
    }

    /** Uploads a PDF of the given pages as the upload screen does; returns its pptId. */
    static int uploadPpt(String name, int pages) throws Exception {
        // Writes one "/Type /Page" object per page as ISO-8859-1, one byte per char. The app later
        // shows that many pages, for example 1/3 for three.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        for (int i = 0; i < pages; i++) pdf.append(i + 1).append(" 0 obj << /Type /Page >> endobj\n");
        File file = new File(Settings.getAppCache(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), pdf.toString().getBytes("ISO-8859-1"));
        // The one-slot array lets the anonymous listener hand out the reply. It is read as soon as
        // uploadFileInThread returns, so the listener must have run by then. A failure throws
        // AssertionError with the error text.
        Object[] reply = new Object[1];
        NIUHttpRequest.uploadFileInThread("https://api.service.example/api/ppt/uploadPpt", file.getPath(), n -> { },
                new NIUHttpRequest.RequestListener() {
                    @Override public void requestSuccess(Object data) { reply[0] = data; }
                    @Override public void requestFail(ErrorInfo e) { throw new AssertionError(e == null ? null : e.getErrorInfo()); }
                });
        return ((JSONObject) reply[0]).getInt("pptId");
    }

    static JSONObject ppt(int pptId) throws Exception {
        JSONArray ppts = (JSONArray) standin("/standin/state?kind=ppts");
        // Linear scan of the standin's PPT list; returns null if no entry has the id.
        for (int i = 0; i < ppts.length(); i++) if (ppts.getJSONObject(i).getInt("pptId") == pptId) return ppts.getJSONObject(i);
        return null;
    }

    /**
     * Returns null once the standin no longer has the npp, which the delete check relies on.
     * Checked exceptions are wrapped so the method can be called inside waitFor lambdas.
     */
    static JSONObject nppOnStandin(int nppId) {
        try {
            JSONArray npps = (JSONArray) standin("/standin/state?kind=npps");
            for (int i = 0; i < npps.length(); i++) if (npps.getJSONObject(i).getInt("nppId") == nppId) return npps.getJSONObject(i);
            return null;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static JSONObject lastAction(int nppId) {
        try {
            JSONArray actions = nppOnStandin(nppId).getJSONArray("actions");
            // Gives an empty JSONObject when no action exists yet, so the optString("type") calls
            // in waitFor predicates simply fail to match instead of throwing.
            return actions.length() == 0 ? new JSONObject() : actions.getJSONObject(actions.length() - 1);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static JSONArray lives(int nppId) {
        try {
            JSONArray all = (JSONArray) standin("/standin/state?kind=lives"), mine = new JSONArray();
            // Keeps only the lives of this npp; the share step waits until exactly one exists.
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("nppId") == nppId) mine.put(all.getJSONObject(i));
            return mine;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Items must be maps with the pptId stored as an Integer equal to the argument and FOLDER
     * exactly Boolean.FALSE. Folders and items without FOLDER are skipped, and -1 means no adapter
     * or no match.
     */
    static int position(AbsListView list, int pptId) {
        if (list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Map && Integer.valueOf(pptId).equals(((Map<?, ?>) item).get("pptId"))
                    && Boolean.FALSE.equals(((Map<?, ?>) item).get("FOLDER"))) return i;
        }
        return -1;
    }

    /** The MediaRecorder the app is recording with (null when none). */
    static MediaRecorder recorder() throws Exception {
        // Reads the private recorder field of NPPRecorder's singleton by reflection; null means
        // nothing is recording.
        Field f = NPPRecorder.class.getDeclaredField("recorder");
        f.setAccessible(true);
        return (MediaRecorder) f.get(NPPRecorder.getInstance());
    }

    /**
     * The microphone: Robolectric's MediaRecorder writes no file, so the sound it "hears" is written to the file the
     * app's recorder records into, after checking the recorder records from the microphone into that file.
     */
    static byte[] microphone(String segment, String header, int frames) throws Exception {
        // Waits up to 10 s for the recorder to exist, and any reflection error counts as not yet.
        assertTrue(waitFor(10_000, () -> { try { return recorder() != null; } catch (Exception e) { return false; } }));
        ShadowMediaRecorder shadow = shadowOf(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        // The app must record from MIC into record/<segment> under the app path, otherwise the
        // test fails before writing any sound.
        assertEquals(Settings.getAppPath() + "/record/" + segment, shadow.getOutputPath());
        // The result is the header bytes followed by frames body bytes: "#!AMR\n" with 300 frames
        // gives 306.
        byte[] sound = new byte[header.length() + frames];
        System.arraycopy(header.getBytes("ISO-8859-1"), 0, sound, 0, header.length());
        // Each body byte is i*7+frames cut to a byte, so segments with different frame counts
        // differ in content and the join check can tell them apart.
        for (int i = header.length(); i < sound.length; i++) sound[i] = (byte) (i * 7 + frames);
        // Written to the shadow's output path, the same file the app joins when the recording is
        // done.
        Files.write(new File(shadow.getOutputPath()).toPath(), sound);
        return sound;
    }

    /** Done, confirmed: the END action reaches the stand-in, publishing opens, and the channel closes (3 s after END). */
    Activity done(Activity control, int nppId) throws Exception {
        userClick(control.findViewById(R.id.control_done));
        // The done tap asks for confirmation; the positive button goes on to publishing.
        clickInDialog(R.id.positive_btn);
        Activity upload = next(20_000);
        assertEquals(ActivityUploadNpp.class, upload.getClass());
        assertTrue(waitFor(10_000, () -> "END".equals(lastAction(nppId).optString("type"))));
        assertTrue(waitFor(10_000, () -> !ControlActionUtils.getInstance().isConnecting()));
        return upload;
    }

    /** A quick horizontal swipe across the view, from x to x. */
    static void swipe(View view, float from, float to) {
        waitFor(400, () -> false);
        long t = SystemClock.uptimeMillis();
        // y is the middle of the view plus one pixel and stays fixed, so only x moves.
        float y = view.getHeight() / 2f + 1;
        // All events share one down time and span 50 ms. The moves sit a quarter and three
        // quarters of the way along, so 500 to 100 passes 400 and 200, and the up lands on the
        // target.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, from + (to - from) / 4, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, from + (to - from) * 3 / 4, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, y, 0));
        // Runs the looper for 100 ms so the app handles the gesture before the caller checks the
        // page.
        pump(100);
    }

    static View waitForView(Activity activity, Predicate<View> test) {
        View[] found = new View[1];
        // Assigns inside the predicate, so the view found on the passing check is the one
        // returned. first searches the whole decor view tree.
        assertTrue(waitFor(20_000, () -> (found[0] = first(activity.getWindow().getDecorView(), test)) != null));
        return found[0];
    }

    /** A view in the dialog that is showing now. */
    static View dialogView(Predicate<View> test) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog has been shown or the latest one is hidden, so a dismissed
        // dialog is never searched.
        return dialog == null || !dialog.isShowing() ? null : first(dialog.getWindow().getDecorView(), test);
    }

    static void clickInDialog(int id) {
        View[] button = new View[1];
        // Matches the id only among shown views, waiting up to 10 s for the dialog to appear.
        assertTrue(waitFor(10_000, () -> (button[0] = dialogView(v -> v.getId() == id && v.isShown())) != null));
        assertNotNull(button[0]);
        button[0].performClick();
        // Runs the looper for 200 ms so the click's effects, such as a dismissal or a started
        // activity, have happened before the caller goes on.
        pump(200);
    }
}
