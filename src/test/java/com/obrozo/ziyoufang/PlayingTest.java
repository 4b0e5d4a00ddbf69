/*
 * Plays another user's npp in ActivityPlayNpp and checks its player, follow, collect, share, QR
 * saving and comments, plus the live key screen, against records read through `standin`.
 * publish(boolean) creates the author, the npp and one comment, and optionally signs up a viewer
 * who then acts. open() builds the play screen from an NppBean and keeps the controller in play,
 * so tests can turn, pause and resume it. The state readers near the end rethrow checked errors as
 * AssertionError, so waitFor lambdas can call them.
 */
package com.obrozo.ziyoufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrozo.ziyoufang.niupp.ApplicationNiupp;
import com.obrozo.ziyoufang.niupp.play.ActivityPlayNpp;
import com.obrozo.ziyoufang.niupp.socialty.ActivityLive;
import com.obrozo.ziyoufang.niupp.socialty.ActivityPerson;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.beans.SelfBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs F1-F4: playing another user's npp, following, collecting and sharing it, its comments, and a live. */
public class PlayingTest extends AppRun {
    private static final String API = "https://api.service.example/api/";

    /**
     * Set by publish: author and nppId always, viewer only when thenLogIn is true.
     */
    private SelfBean author, viewer;
    private int nppId;
    /**
     * Controller of the last open(), used for configurationChange, pause and resume.
     */
    private ActivityController<ActivityPlayNpp> play;

    /** Another user publishes an npp as the app does (PPT upload, addNpp, audio, updateNpp) and comments on it. */
    private void publish(boolean thenLogIn) throws Exception {
        author = signUp(newPhone(), "secret1");
        nppId = publish("Ocean talk", "description", "Waves and tides", "audioLength", "60000", "isAbort", "0");
        // Posted while the author acts, so "Nice talk" is the author's comment; the reply step
        // relies on that.
        post("http://api.comments.example/api/comment", params("nppId", "" + nppId, "content", "Nice talk"));
        // aLiveKeyOpensItsLivePage passes false, because it must add the live as the author before
        // the viewer signs up.
        if (thenLogIn) viewer = signUp(newPhone(), "secret2");
    }

    /** Opens the npp as a list row does: ActivityPlayNpp with the row's NppBean (its id, author and title). */
    private ActivityPlayNpp open() throws Exception {
        // Only id, author id and title go in the bean; description and author name must come from
        // loading, which the first test waits for.
        JSONObject row = new JSONObject().put("nppId", nppId).put("userId", author.getUserId()).put("title", "Ocean talk");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPlayNpp.class).putExtra("NppBean", new NppBean(row));
        play = Robolectric.buildActivity(ActivityPlayNpp.class, intent).setup();
        pump(100);
        return play.get();
    }

    @Test
    public void playingShowsTheNppLoadsThePlayerAndLogsThePlay() throws Exception {
        publish(true);
        ActivityPlayNpp activity = open();
        assertTrue(waitFor(15_000, () -> "Waves and tides".equals(text(activity, R.id.description))));
        assertEquals(author.getNickname(), text(activity, R.id.user_name));

        WebView web = webView(activity.findViewById(R.id.player_container));
        // The player page is getPlayHtmlUrl formatted with the npp id, and it is requested with
        // the viewer's access token, so exactly one plays record for the viewer is expected.
        assertEquals(String.format(ApplicationNiupp.getInstance().getPlayHtmlUrl(), nppId), shadowOf(web).getLastLoadedUrl());
        assertEquals(viewer.getAccessToken(), shadowOf(web).getLastAdditionalHttpHeaders().get("x-access-token"));
        assertTrue(waitFor(15_000, () -> count("plays", nppId, viewer.getUserId()) == 1));

        // The full-screen button turns the screen; the turned screen holds only the player.
        activity.findViewById(R.id.fullscreen_button).performClick();
        // The button only requests landscape. The test applies the turn itself; then the comment
        // area must be gone while the very same WebView instance stays in the player container.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        play.configurationChange();
        pump(200);
        assertNull(activity.findViewById(R.id.comment_container));
        assertEquals(web, webView(activity.findViewById(R.id.player_container)));
    }

    @Test
    public void followCollectShareAndSaveTheQrCode() throws Exception {
        publish(true);
        ActivityPlayNpp activity = open();
        long me = viewer.getUserId(), him = author.getUserId();
        int id = nppId;

        userClick(activity.findViewById(R.id.follow_container));
        assertTrue(waitFor(15_000, () -> follows(me, him) && getString(R.string.has_follow).equals(text(activity, R.id.play_attention_text))));
        userClick(activity.findViewById(R.id.follow_container));
        assertTrue(waitFor(15_000, () -> !follows(me, him) && getString(R.string.action_follow).equals(text(activity, R.id.play_attention_text))));

        userClick(activity.findViewById(R.id.collect_container));
        assertTrue(waitFor(15_000, () -> getString(R.string.collected).equals(text(activity, R.id.play_collect_text))));
        // favorites state is an object keyed by user id, each holding the ids of the npps that
        // user collected.
        assertTrue(((JSONObject) standin("/standin/state?kind=favorites")).getJSONObject("" + me).has("" + id));
        userClick(activity.findViewById(R.id.collect_container));
        // A second tap does not uncollect; it only shows has_collected in a dialog or toast
        // window.
        assertTrue(waitFor(15_000, () -> showing(activity, getString(R.string.has_collected))));

        userClick(activity.findViewById(R.id.goto_icon));
        // Only the started Intent is checked; the person screen is never built.
        assertEquals(ActivityPerson.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        userClick(activity.findViewById(R.id.share_container));
        assertTrue(waitFor(15_000, () -> count("shares", id, me) == 1));
        // The share chooser is a screen over the player; its QR entry closes it, the QR image shows once the player is
        // back, and a long press saves it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity chooser = next(15_000);
        play.pause();
        userClick(find(chooser.getWindow().getDecorView(), getString(R.string.share_qr)));
        assertTrue(chooser.isFinishing());
        play.resume();
        pump(300);
        // Long-presses the first long-clickable view in the QR dialog, then btn_one of the dialog
        // that opens. The file is named title_id.png, e.g. "Ocean talk_42.png".
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), View::isLongClickable).performLongClick();
        pump(100);
        userClick(ShadowDialog.getLatestDialog().findViewById(R.id.btn_one));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Ocean talk_" + id + ".png");
        assertTrue(waitFor(15_000, saved::isFile));
    }

    @Test
    public void commentsAreListedPostedRepliedToAndDeleted() throws Exception {
        publish(true);
        ActivityPlayNpp activity = open();
        int id = nppId;
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        EditText edit = (EditText) activity.findViewById(R.id.comment_edit);
        View send = activity.findViewById(R.id.comment_send_button);
        assertTrue(waitFor(15_000, () -> row(list, 0).contains("Nice talk")));

        // An empty comment is not sent, by the button or the keyboard.
        assertFalse(send.isEnabled());
        // The keyboard send action on an empty field must not post either; a second of pumping
        // gives any request time to arrive before the count is checked.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        pump(1000);
        assertEquals(0, count("comments", id, viewer.getUserId()));

        edit.setText("Great slides ");
        // The cursor is put at the end so the first emoji, "[smile]", is appended after the
        // trailing space.
        edit.setSelection(edit.length());
        userClick(activity.findViewById(R.id.comment_face_button));
        userClick(((ViewGroup) activity.findViewById(R.id.emoji_container)).getChildAt(0));
        assertEquals("Great slides [smile]", edit.getText().toString());
        userClick(send);
        assertTrue(waitFor(15_000, () -> row(list, 0).equals("Great slides [smile]")));
        assertEquals("Great slides [smile]", records("comments", id, viewer.getUserId()).get(0).getString("content"));

        // A tap on the author's comment replies to him.
        sleep();
        // The new comment is listed first, so position headers+1 is the author's "Nice talk" and
        // the tap sets a reply hint with his nickname.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        assertEquals(getString(R.string.reply) + author.getNickname() + ":", edit.getHint().toString());
        edit.setText("Thanks");
        userClick(send);
        // The reply is listed with the reply prefix and the author's name before its text, and it
        // becomes the viewer's second comments record.
        assertTrue(waitFor(15_000, () -> row(list, 0).equals(getString(R.string.reply) + author.getNickname() + ":Thanks")));
        assertTrue(waitFor(15_000, () -> count("comments", id, viewer.getUserId()) == 2));

        // A tap on one's own comment offers to delete it.
        sleep();
        // The list is now reply, "Great slides [smile]", "Nice talk", so headers+1 is the viewer's
        // first comment. Deleting it leaves two rows, with "Nice talk" second.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        userClick(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), getString(R.string.delete)));
        assertTrue(waitFor(15_000, () -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 2
                && count("comments", id, viewer.getUserId()) == 1));
        assertEquals("Nice talk", row(list, 1));
    }

    @Test
    public void aLiveKeyOpensItsLivePage() throws Exception {
        publish(false);
        // The live is added as the author with isHtml 1; its reply gives the liveKey to type and
        // the liveAddress expected in the WebView.
        JSONObject live = (JSONObject) post("https://api.presenter.example/api/npp/addLive", params("nppId", "" + nppId, "isHtml", "1"));
        viewer = signUp(newPhone(), "secret2");
        launch();
        ActivityController<ActivityLive> controller = Robolectric.buildActivity(ActivityLive.class).setup();
        ActivityLive activity = controller.get();
        EditText key = (EditText) activity.findViewById(R.id.live_key);

        // Issue 22: turned and turned back before any live is shown, the key input holds.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        pump(200);
        assertTrue(key.isShown());

        // Neither "123" nor an unknown key opens a live fragment; only the unknown key is checked
        // for the no_live message.
        key.setText("123");
        userClick(activity.findViewById(R.id.live_ok));
        pump(1000);
        assertNull(activity.getFragmentManager().findFragmentById(R.id.live_fragment));

        key.setText("no-such-live");
        userClick(activity.findViewById(R.id.live_ok));
        assertTrue(waitFor(15_000, () -> showing(activity, getString(R.string.no_live))));
        assertNull(activity.getFragmentManager().findFragmentById(R.id.live_fragment));

        key.setText(live.getString("liveKey"));
        userClick(activity.findViewById(R.id.live_ok));
        assertTrue(waitFor(15_000, () -> activity.getFragmentManager().findFragmentById(R.id.live_fragment) != null));
        pump(200);
        WebView web = webView(activity.findViewById(R.id.live_fragment));
        // The live URL is liveAddress with "&navbar=false" appended, and the key panel is hidden
        // while the live shows.
        assertEquals(live.getString("liveAddress") + "&navbar=false", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.live_container).getVisibility());

        // Turned, the screen holds only the live page.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        pump(200);
        // The landscape layout has no key input, yet the live keeps the same WebView instance.
        assertNull(activity.findViewById(R.id.live_key));
        assertEquals(web, webView(activity.findViewById(R.id.live_fragment)));

        // Issue 22: back closes the live and shows the key input; turned again, the live stays closed.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        // Back in portrait closes the live and shows the key input again; turning once more must
        // leave live_fragment empty rather than reopen it.
        activity.onBackPressed();
        pump(200);
        assertTrue(key.isShown());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        pump(200);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.live_fragment)).getChildCount());
    }

    // ---- helpers ----

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Lets ControlLimit's 500 ms (real time) pass, as between two taps of a user. */
    private static void sleep() throws InterruptedException {
        // 550 ms leaves 50 ms over the 500 ms limit.
        Thread.sleep(550);
    }

    /** The content column of a comment row (not counting the list's header). */
    @SuppressWarnings("unchecked")
    private static String row(ListView list, int i) {
        // i counts comment rows. The method returns "" while the row is not there yet, so waitFor
        // conditions stay false. A row map without "content" gives "null".
        int at = i + list.getHeaderViewsCount();
        if (list.getAdapter() == null || list.getAdapter().getCount() <= at) return "";
        return String.valueOf(((Map<String, Object>) list.getAdapter().getItem(at)).get("content"));
    }

    private static WebView webView(View root) {
        return (WebView) first(root, v -> v instanceof WebView);
    }

    /** The view under root showing a text. */
    private static View find(View root, String text) {
        return first(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** Whether a dialog or a toast window shows the text. */
    private static boolean showing(Activity activity, String text) {
        // Shown dialogs are searched first, then every view held by the window managers of the
        // activity and the application, which covers toasts.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return true;
        }
        for (Context c : new Context[]{activity, RuntimeEnvironment.getApplication()}) {
            for (View v : ((ShadowWindowManagerImpl) Shadow.extract(c.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
                if (find(v, text) != null) return true;
            }
        }
        return false;
    }

    /** The records of a kind (plays, shares, comments) the stand-in holds for an npp and a user. */
    private static List<JSONObject> records(String kind, int nppId, long userId) {
        // Only array kinds fit. A record without nppId or userId makes getInt or getLong throw,
        // and that is rethrown as AssertionError.
        try {
            List<JSONObject> found = new ArrayList<>();
            JSONArray all = (JSONArray) standin("/standin/state?kind=" + kind);
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.getJSONObject(i);
                if (o.getInt("nppId") == nppId && o.getLong("userId") == userId) found.add(o);
            }
            return found;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int count(String kind, int nppId, long userId) {
        return records(kind, nppId, userId).size();
    }

    private static boolean follows(long me, long him) {
        try {
            JSONObject all = (JSONObject) standin("/standin/state?kind=follows");
            // Checks has first, so a user with no follows gives false instead of a JSONException.
            return all.has("" + me) && all.getJSONObject("" + me).has("" + him);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
