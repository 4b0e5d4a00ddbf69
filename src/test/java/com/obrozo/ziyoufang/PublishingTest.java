/*
 * Robolectric tests for publishing a recorded npp from ActivityUploadNpp and for the list of npps
 * left unpublished, checked against standin state. recorded builds an npp the way a finished
 * recording leaves it: an npp on the server plus a joined .amr file of a 6-byte header and a given
 * body. It does this without the control screen. The upload screen is then started directly, its
 * fields are filled, and the standin's npp and album records are compared. Helpers come from
 * PresentingTest, which in turn calls publishInFirstCategory after its offline presentation.
 */
package com.obrozo.ziyoufang;

import static com.obrozo.ziyoufang.PresentingTest.clickInDialog;
import static com.obrozo.ziyoufang.PresentingTest.dialogView;
import static com.obrozo.ziyoufang.PresentingTest.nppOnStandin;
import static com.obrozo.ziyoufang.PresentingTest.ppt;
import static com.obrozo.ziyoufang.PresentingTest.uploadPpt;
import static com.obrozo.ziyoufang.PresentingTest.waitForView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrozo.ziyoufang.niupp.control.ActivityUploadNpp;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.beans.PptBean;
import com.obrozo.ziyoufang.utils.other.Settings;

import me.kaede.tagview.TagView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Issue 8 (D1, D2): publishing a recorded npp, and the Not uploaded list. */
public class PublishingTest extends AppRun {

    /**
     * Covers the empty-title check, the description limit, album creation, the private key and the
     * upload that follows the size notice.
     */
    @Test
    public void publishWithNewAlbumAndPrivateKey() throws Exception {
        signUp(newPhone(), "secret1");
        NppBean npp = recorded("Ideas.pdf", 2_000);
        Activity upload = start(new Intent(RuntimeEnvironment.getApplication(), ActivityUploadNpp.class)
                .putExtra(NppBean.getBeanKey(), npp));
        TagView categories = upload.findViewById(R.id.fist_class_container);
        // Categories arrive from the server asynchronously, so a tag can only be clicked after at
        // least one exists.
        assertTrue(waitFor(20_000, () -> categories.getChildCount() > 0));

        // The title starts as the PPT's; an empty one is told.
        EditText title = upload.findViewById(R.id.upload_title);
        // The title starts as the PPT name without its extension: Ideas.pdf gives Ideas.
        assertEquals("Ideas", title.getText().toString());
        // Choosing a category first means only the empty title can stop this publish attempt.
        categories.getChildAt(1).performClick();
        title.setText("");
        userClick(upload.findViewById(R.id.publish_button));
        assertTrue(waitFor(5_000, () -> toastShows(upload, upload.getString(R.string.edit_npp_title))));
        title.setText("My first talk");

        // The description keeps 140 characters and shows its count.
        EditText description = upload.findViewById(R.id.upload_describe);
        // 150 'x' characters are typed; the field keeps 140 and the counter reads 140/140.
        description.setText(new String(new char[150]).replace('\0', 'x'));
        assertEquals(140, description.getText().length());
        assertEquals("140/140", ((TextView) upload.findViewById(R.id.describe_num)).getText().toString());

        // A new album is created and chosen.
        userClick(upload.findViewById(R.id.create_album));
        ((EditText) dialogView(v -> v.getId() == R.id.edit_dialog_edit)).setText("Talks");
        // OK creates the album from the typed name, after which the albums tag view holds exactly
        // one tag for it.
        clickInDialog(R.id.btn_ok);
        TagView albums = upload.findViewById(R.id.albums);
        assertTrue(waitFor(20_000, () -> albums.getChildCount() == 1));

        // The private switch shows a 4-character key.
        tap(upload.findViewById(R.id.is_private));
        // The private switch is toggled with a raw touch. The key view must then be visible with 4
        // characters, later matched against the standin's privateKey.
        TextView key = upload.findViewById(R.id.private_key);
        assertEquals(View.VISIBLE, key.getVisibility());
        assertEquals(4, key.getText().length());

        // On mobile data the size is told first; then the audio uploads and the npp is updated.
        userClick(upload.findViewById(R.id.publish_button));
        // The positive button accepts the mobile-data size notice. The screen finishes with
        // RESULT_OK once the upload and update succeed.
        clickInDialog(R.id.positive_btn);
        assertTrue(waitFor(30_000, upload::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());

        JSONObject onStandin = nppOnStandin(npp.getNppId());
        assertTrue(onStandin.getBoolean("published"));
        assertEquals("My first talk", onStandin.getString("title"));
        assertEquals(140, onStandin.getString("description").length());
        assertEquals(((TextView) categories.getChildAt(1)).getText().toString(), onStandin.getString("firstClassCategory"));
        assertEquals(key.getText().toString(), onStandin.getString("privateKey"));
        // audioSize is the whole file: 6 header bytes plus the 2,000 body bytes from recorded
        // gives 2,006.
        assertEquals(2_006, onStandin.getInt("audioSize"));
        assertTrue(onStandin.getString("audioUrl").endsWith(npp.getNppId() + ".amr"));
        // The npp's albumId points to the album made above, which now counts one npp.
        JSONObject album = album(onStandin.getLong("albumId"));
        assertEquals("Talks", album.getString("title"));
        assertEquals(1, album.getInt("nppNum"));
        // The audio is kept with the published npp.
        assertTrue(new File(Settings.getAppPath() + "/npp/" + npp.getNppId() + "/audio.amr").exists());
    }

    /**
     * Leaving the upload screen by back or by save, each confirmed, posts the npp with its typed
     * title but unpublished. The Me tab then lists both; one is published from there and the other
     * deleted.
     */
    @Test
    public void abortedNppsArePublishedOrDeletedFromNotUploaded() throws Exception {
        signUp(newPhone(), "secret1");
        Settings.runInThisDevice();
        NppBean kept = recorded("Kept.pdf", 1_000), dropped = recorded("Dropped.pdf", 1_000);

        // Back, and the cancel button, post the npp as aborted, with what was typed.
        Activity upload = start(new Intent(RuntimeEnvironment.getApplication(), ActivityUploadNpp.class).putExtra(NppBean.getBeanKey(), kept));
        ((EditText) upload.findViewById(R.id.upload_title)).setText("Kept talk");
        // Lets 600 ms pass before back is pressed.
        waitFor(600, () -> false);
        upload.onBackPressed();
        clickInDialog(R.id.positive_btn);
        assertTrue(upload.isFinishing());
        upload = start(new Intent(RuntimeEnvironment.getApplication(), ActivityUploadNpp.class).putExtra(NppBean.getBeanKey(), dropped));
        ((EditText) upload.findViewById(R.id.upload_title)).setText("Dropped talk");
        userClick(upload.findViewById(R.id.save_button));
        clickInDialog(R.id.positive_btn);
        assertTrue(upload.isFinishing());
        // Both titles reach the standin asynchronously, so this polls for up to 10 s.
        assertTrue(waitFor(10_000, () -> "Kept talk".equals(nppOnStandin(kept.getNppId()).optString("title"))
                && "Dropped talk".equals(nppOnStandin(dropped.getNppId()).optString("title"))));
        assertFalse(nppOnStandin(kept.getNppId()).getBoolean("published"));

        // Both appear under the Me tab's Not uploaded page.
        launch();
        Activity main = next(20_000);
        userClick(main.findViewById(R.id.tab_user));
        userClick(waitForView(main, v -> v.getId() == R.id.not_publish));
        // row waits until the Dropped talk row is shown, which means the list has loaded.
        row(main, "Dropped talk");

        // Publishing one from there opens the publish screen for a result, and the list refreshes without it.
        userClick(row(main, "Kept talk").findViewById(R.id.more_button));
        // The more button opens a dialog of choices, and choose taps the one showing the publish
        // text.
        choose(main.getString(R.string.publish));
        Activity publish = next(20_000);
        assertEquals(kept.getNppId(), ((NppBean) publish.getIntent().getParcelableExtra(NppBean.getBeanKey())).getNppId());
        publishInFirstCategory(publish);
        // The publish screen's result is handed to main with receiveResult; that refresh must then
        // drop Kept talk from the list.
        shadowOf(main).receiveResult(publish.getIntent(), shadowOf(publish).getResultCode(), null);
        assertTrue(nppOnStandin(kept.getNppId()).getBoolean("published"));
        assertTrue(waitFor(20_000, () -> !listShows(main, "Kept talk")));

        // Deleting the other removes it from the stand-in and the list.
        userClick(row(main, "Dropped talk").findViewById(R.id.more_button));
        choose(main.getString(R.string.delete));
        // Deletion success shows as a toast. The standin no longer has the npp afterwards, so
        // nppOnStandin gives null.
        assertTrue(waitFor(20_000, () -> toastShows(main, main.getString(R.string.delete_success))));
        assertNull(nppOnStandin(dropped.getNppId()));
        assertFalse(listShows(main, "Dropped talk"));
    }

    // ---- helpers ----

    /** An npp created from a new PPT as a PPT tap creates it, with the joined audio a recording leaves. */
    private static NppBean recorded(String pptName, int audioBytes) throws Exception {
        // Uses a two-page PPT, creates the npp through addNpp as a PPT tap does, and sets an audio
        // length of 12.
        int pptId = uploadPpt(pptName, 2);
        Map<String, String> params = new HashMap<>();
        params.put("pptId", "" + pptId);
        params.put("title", pptName);
        NppBean npp = new NppBean((JSONObject) post("https://api.presenter.example/api/npp/addNpp", params));
        npp.setPpt(new PptBean(ppt(pptId)));
        npp.setAudioLength(12);
        // The file is "#!AMR\n" followed by audioBytes zero bytes, named nppId.amr in the record
        // folder where a joined recording ends up.
        byte[] audio = new byte[6 + audioBytes];
        System.arraycopy("#!AMR\n".getBytes("ISO-8859-1"), 0, audio, 0, 6);
        File file = new File(Settings.getAppPath() + "/record/" + npp.getNppId() + ".amr");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), audio);
        return npp;
    }

    private static JSONObject album(long albumId) throws Exception {
        JSONArray albums = (JSONArray) standin("/standin/state?kind=albums");
        // Returns null if no album has the id.
        for (int i = 0; i < albums.length(); i++) if (albums.getJSONObject(i).getLong("albumId") == albumId) return albums.getJSONObject(i);
        return null;
    }

    /** The row of a list on screen whose title shows the text. */
    private static View row(Activity activity, String title) {
        // Waits for a shown title view with exactly this text, then climbs parents up to the
        // direct child of a ListView, which is the row. The title must therefore sit inside a
        // ListView.
        View text = waitForView(activity, v -> v.getId() == R.id.title && v.isShown() && title.contentEquals(((TextView) v).getText()));
        View row = text;
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        return row;
    }

    private static boolean listShows(Activity activity, String title) {
        // Unlike row it does not wait: it checks the current view tree once, so callers wrap it in
        // waitFor while the list may still change.
        return first(activity.getWindow().getDecorView(), v -> v.getId() == R.id.title && v.isShown()
                && title.contentEquals(((TextView) v).getText())) != null;
    }

    private static void tap(View view) {
        pump(100);
        long t = SystemClock.uptimeMillis();
        // Down and up at (5, 5) inside the view, 50 ms apart, with 100 ms of looper run before and
        // after.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        pump(100);
    }

    /** Taps the choice that shows the text in the dialog on screen. */
    private static void choose(String text) {
        View[] found = new View[1];
        // Waits for a dialog TextView with the text, lets 600 ms more pass, then clicks it and
        // runs the looper for 200 ms.
        assertTrue(waitFor(20_000, () -> (found[0] = dialogView(v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()))) != null));
        waitFor(600, () -> false);
        found[0].performClick();
        pump(200);
    }

    /** Whether a toast (a SuperToast: a window of its own) shows the text. */
    private static boolean toastShows(Activity activity, String text) {
        // These toasts are windows of their own, so the activity's decor view is not searched.
        // Every view the shadow window manager holds is checked for a shown TextView with the
        // text.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v.isShown() && first(v, t -> t instanceof TextView && text.contentEquals(((TextView) t).getText())) != null) return true;
        return false;
    }

    /** Picks the first category and publishes, confirming the mobile-data notice; the screen closes when done. */
    static void publishInFirstCategory(Activity upload) throws Exception {
        // Waits for the categories, picks the first, publishes and accepts the notice. The screen
        // finishing within 30 s marks the publish as done.
        TagView categories = upload.findViewById(R.id.fist_class_container);
        assertTrue(waitFor(20_000, () -> categories.getChildCount() > 0));
        categories.getChildAt(0).performClick();
        userClick(upload.findViewById(R.id.publish_button));
        clickInDialog(R.id.positive_btn);
        assertTrue(waitFor(30_000, upload::isFinishing));
    }
}
