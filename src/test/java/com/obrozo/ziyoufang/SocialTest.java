/*
 * Robolectric tests of the Social tab. Each test builds its own accounts, npps, likes and follows
 * through AppRun helpers such as signUp, publish and post, then starts the app and checks what its
 * lists, row buttons and search show, and what standin reports the server holds. social() must run
 * first in a test, because it sets the field main, which list(), the toast checks and later clicks
 * read. Every tap goes through click(), which first waits past the app's 500 ms click limit and
 * drops idle HTTP connections. Titles and nicknames carry a per-test word so mine() can pick this
 * test's rows out of shared lists.
 */
package com.obrozo.ziyoufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.obrozo.ziyoufang.fragments.list.search.FragmentSearchNpp;
import com.obrozo.ziyoufang.fragments.list.search.FragmentSearchUser;
import com.obrozo.ziyoufang.fragments.list.socialty.FragmentAttentionNpp;
import com.obrozo.ziyoufang.fragments.list.socialty.FragmentHotNpp;
import com.obrozo.ziyoufang.fragments.list.socialty.FragmentLatestNpp;
import com.obrozo.ziyoufang.niupp.ActivityMain;
import com.obrozo.ziyoufang.niupp.play.ActivityPlayNpp;
import com.obrozo.ziyoufang.niupp.socialty.ActivityComment;
import com.obrozo.ziyoufang.niupp.socialty.ActivityPerson;
import com.obrozo.ziyoufang.utils.beans.SelfBean;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.params.ConnRouteParams;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 9: the Social tab's lists (E1), the actions on a row (E2) and the search (E3), with a stored login. */
public class SocialTest extends AppRun {
    private static final String API = "https://api.service.example/api/";

    /**
     * Signs up a fresh account on a new phone. A non-null nickname is then posted; null leaves the
     * nickname the sign-up gave. The returned SelfBean supplies user ids for follow posts and the
     * login passed to Settings.putUserInfo.
     */
    private static SelfBean user(String nickname) throws Exception {
        SelfBean self = signUp(newPhone(), "password1");
        if (nickname != null) post("http://api.app.example/api/user/updateNickname", params("nickname", nickname));
        return self;
    }

    /** A word no other test uses, put in titles and nicknames. */
    private static String word() {
        // Keeps newPhone() from index 5 on, so the word changes with each phone; titles such as
        // word + " a1" then let mine() filter by prefix.
        return "w" + newPhone().substring(5);
    }

    /**
     * Null until social() runs.
     */
    private ActivityController<ActivityMain> main;

    /** Starts the app with the stored login (splash, then main) and opens the Social tab. */
    private ActivityMain social() throws Exception {
        launch();
        Intent[] next = new Intent[1];
        // Polls the shadow application for the activity the splash starts. The one-slot array lets
        // the lambda hand out the Intent it found, since a lambda cannot assign a local.
        waitFor(10_000, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        main = Robolectric.buildActivity(ActivityMain.class, next[0]).setup(); // kept, to pause and resume it
        pump(200);
        main.get().findViewById(R.id.tab_socialty).performClick();
        pump(600);
        return main.get();
    }

    /** The list of the shown fragment of a type (an empty one while there is none). */
    private ListView list(Class<? extends Fragment> type) {
        // Searches the fragment manager on every call, so a fragment added after a tab or search
        // switch is found.
        for (Fragment f : main.get().getFragmentManager().getFragments())
            if (type.isInstance(f)) return (ListView) f.getView().findViewById(type == FragmentSearchUser.class ? R.id.search_list : R.id.list_view);
        // A new ListView has no adapter and a count of 0, so predicates such as getCount() >= 7
        // keep polling until the fragment appears.
        return new ListView(main.get());
    }

    /** The texts a list's rows show in one view, through its own adapter. */
    private static List<String> texts(ListView list, int id) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, so rows
            // scrolled out of sight are read too, not only visible children.
            TextView v = list.getAdapter().getView(i, null, list).findViewById(id);
            if (v != null) t.add(v.getText().toString()); // not the "loading" footer
        }
        return t;
    }

    /** This test's npps in a shared list, once each (others publishing meanwhile shift the pages by a row). */
    private static List<String> mine(ListView list, String word) {
        // The LinkedHashSet keeps first-seen order while dropping a title that a shifted page
        // returned twice. For example, [wX a8, wX a7, wX a7, other] becomes [wX a8, wX a7] after
        // the prefix filter.
        List<String> t = new ArrayList<>(new LinkedHashSet<>(texts(list, R.id.title)));
        t.removeIf(s -> !s.startsWith(word));
        return t;
    }

    /** The row view the list shows for position i. */
    private static View row(ListView list, int i) {
        list.setSelection(i);
        pump(100);
        // Child indices count from the first visible row; for example, position 9 with first
        // visible position 5 is child 4.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /** Scrolls to the end of the list (LoadMoreListener then asks for the next page) until it holds rows rows. */
    private static boolean pageOn(ListView list, int rows) {
        // Each poll reselects the last row, so the scroll listener can ask again. The result is
        // true once the count reaches rows, and false if 20 s pass first.
        return waitFor(20_000, () -> {
            list.setSelection(list.getCount() - 1);
            return list.getCount() >= rows;
        });
    }

    /** The first thing of a kind the stand-in holds with key = id (an npp, a comment of an npp). */
    private static JSONObject held(String kind, String key, long id) {
        try {
            // Reads the whole array of that kind and scans it. A miss gives an empty object, so
            // optString yields "" and a polling caller simply tries again.
            JSONArray all = (JSONArray) standin("/standin/state?kind=" + kind);
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).optLong(key) == id) return all.getJSONObject(i);
            return new JSONObject();
        } catch (Exception e) {
            // JSON and request failures become an unchecked AssertionError, so lambdas can call
            // held without catching checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The stand-in drops connections idle for 30 s; the app's client (stale check off) would post on one and fail. */
    private static void closeIdle() {
        // Closing at 20 s idle leaves a 10 s margin under the 30 s drop, so the next request opens
        // a fresh connection.
        NIUHttpRequest.getClient().getConnectionManager().closeIdleConnections(20, TimeUnit.SECONDS);
    }

    /** ControlLimit drops a click within 500 ms (real time) of the last one. */
    private static void settle() {
        closeIdle();
        // A condition that is never true makes waitFor run out its full 550 ms, which is 50 ms
        // over the 500 ms limit.
        waitFor(550, () -> false);
    }

    private static void click(View v) {
        // Runs first so the click is neither dropped by the limit nor sent on a connection the
        // server has closed.
        settle();
        v.performClick();
        pump(100);
    }

    /** E1: Latest (newest first), Attention (followed authors only) and Hot (most liked first) list and page on. */
    @Test
    public void tabsListTheirNppsAndPageOn() throws Exception {
        String word = word();
        // Three accounts are made in turn: one publishes the hot npp, the author publishes a1 to
        // a8 and likes hot, and me follows the author and collects hot.
        user(null);
        int hot = publish(word + " hot");
        SelfBean author = user(null);
        for (int i = 1; i <= 8; i++) publish(word + " a" + i);
        post("http://api.app.example/api/npp/like", params("nppId", "" + hot));
        SelfBean me = user(null);
        post("http://api.service.example/api/follow", params("userFollowId", "" + author.getUserId()));
        post("http://api.app.example/api/npp/favorite", params("nppId", "" + hot));
        List<String> authors = new ArrayList<>();
        // Holds a8 down to a1, newest first.
        for (int i = 8; i >= 1; i--) authors.add(word + " a" + i);

        social();
        ListView latest = list(FragmentLatestNpp.class);
        // A count of 7 marks the first page; pageOn(latest, 9) then demands rows beyond it.
        assertTrue(waitFor(15_000, () -> latest.getCount() >= 7));
        assertTrue(pageOn(latest, 9));
        // Other tests' npps may sit between these rows. This keeps paging until all 9 of this
        // test's titles are seen or a page adds nothing within 20 s; the || calls pageOn only
        // while some titles are missing.
        waitFor(30_000, () -> mine(latest, word).size() == 9 || !pageOn(latest, latest.getCount() + 1));
        List<String> expected = new ArrayList<>(authors);
        expected.add(word + " hot");
        assertEquals(expected, mine(latest, word));

        click(main.get().findViewById(R.id.socialty_tab_attention));
        ListView attention = list(FragmentAttentionNpp.class);
        // The author has 8 npps, but the first page shows 7.
        assertTrue(waitFor(15_000, () -> attention.getCount() == 7));
        // Issue 24: offline (a proxy where nothing listens), the load-more fails and is told; back online, the next asks for that page again
        ConnRouteParams.setDefaultProxy(NIUHttpRequest.getClient().getParams(), new HttpHost("127.0.0.1", 9));
        // Each poll scrolls to the end again, retrying the load-more until the terrible_network
        // toast shows.
        assertTrue(waitFor(10_000, () -> {
            attention.setSelection(attention.getCount() - 1);
            return toastShows(main.get(), string(R.string.terrible_network));
        }));
        NIUHttpRequest.getClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        settle();
        assertTrue(pageOn(attention, 8));
        // Exact equality proves the page that failed was fetched later, with no title missing or
        // doubled.
        assertEquals(authors, texts(attention, R.id.title));

        click(main.get().findViewById(R.id.socialty_tab_hot));
        ListView hotList = list(FragmentHotNpp.class);
        assertTrue(waitFor(15_000, () -> hotList.getCount() > 0));
        waitFor(30_000, () -> mine(hotList, word).size() == 9 || !pageOn(hotList, hotList.getCount() + 1));
        // Index 8 holds hot, last in Latest order; the other eight keep their newest-first order.
        expected.add(0, expected.remove(8)); // the liked and collected npp leads
        assertEquals(expected, mine(hotList, word));

        // A second tap on the title within a second refreshes the tab shown
        click(main.get().findViewById(R.id.socialty_tab_attention));
        // The stored login is set to author around publish and back to me. The Attention list is
        // then expected with a9 at its head.
        Settings.putUserInfo(author);
        publish(word + " a9");
        Settings.putUserInfo(me);
        // The two clicks are at least 650 ms apart (a 550 ms settle plus a 100 ms pump), which is
        // over the 500 ms limit and is meant to count as the second tap.
        click(main.get().findViewById(R.id.socialty_title));
        click(main.get().findViewById(R.id.socialty_title));
        authors.add(0, word + " a9");
        assertTrue(waitFor(15_000, () -> texts(attention, R.id.title).equals(authors)));
    }

    private static String text(ListView list, int i, int id) {
        // Looks up the row anew on each call, so a row rebuilt after a refresh is read rather than
        // an old view.
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Whether a toast (a SuperToast: a window of its own) shows the text within 10 s. */
    private boolean toasted(int id) {
        return waitFor(10_000, () -> toastShows(main.get(), string(id)));
    }

    /** Chooses an entry of a row's "more" dialog (0 report, 1 collect). */
    private static void more(ListView list, int choice) {
        click(row(list, 0).findViewById(R.id.more_button));
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.container);
        // Dividers take the odd child indices, so choice 0 is child 0 and choice 1 is child 2.
        click(buttons.getChildAt(choice * 2)); // a divider between the buttons
    }

    /** E2: like and unlike, report, collect twice, comment and share on a row reach the stand-in; the row's counts follow. */
    @Test
    public void rowActionsReachTheStandInAndTheRowFollows() throws Exception {
        SelfBean author = user(null);
        int npp = publish(word() + " one");
        // A second account follows the author, so the Attention list is expected to hold only that
        // one npp.
        user(null);
        post("http://api.service.example/api/follow", params("userFollowId", "" + author.getUserId()));
        social();
        click(main.get().findViewById(R.id.socialty_tab_attention));
        ListView list = list(FragmentAttentionNpp.class);
        assertTrue(waitFor(15_000, () -> list.getCount() == 1));

        // like_num toggles: the first click likes and the second cancels. Each is checked in the
        // row text and in the likedBy array held for the npp.
        click(row(list, 0).findViewById(R.id.like_num));
        assertTrue(waitFor(10_000, () -> "1".equals(text(list, 0, R.id.like_num))));
        assertEquals(1, held("npps", "nppId", npp).getJSONArray("likedBy").length());
        click(row(list, 0).findViewById(R.id.like_num));
        assertTrue(waitFor(10_000, () -> "0".equals(text(list, 0, R.id.like_num))));
        assertEquals(0, held("npps", "nppId", npp).getJSONArray("likedBy").length());

        more(list, 0);
        assertTrue(toasted(R.string.report_success));
        assertTrue(standin("/standin/state?kind=reports").toString().contains("\"nppId\":" + npp));
        more(list, 1);
        assertTrue(toasted(R.string.collect_success));
        // Collecting the same npp a second time must give has_collected instead of
        // collect_success.
        more(list, 1);
        assertTrue(toasted(R.string.has_collected));

        // The author opens the person screen
        click(row(list, 0).findViewById(R.id.user_header));
        // getNextStartedActivity takes the intent off the queue, so the comment click below reads
        // its own.
        assertEquals(ActivityPerson.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // Comment: the comment screen of this npp posts it; back on the list the row counts it
        click(row(list, 0).findViewById(R.id.comment_num));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ActivityComment.class.getName(), intent.getComponent().getClassName());
        // Only the comment screen is built from the intent. main is paused while it runs and
        // resumed after, and the row's comment count is then polled until it shows 1.
        main.pause();
        ActivityController<ActivityComment> comment = Robolectric.buildActivity(ActivityComment.class, intent).setup();
        pump(300);
        ((EditText) comment.get().findViewById(R.id.comment_edit)).setText("nice talk");
        click(comment.get().findViewById(R.id.comment_send_button));
        // held returns the npp's first comment; with one comment posted, that is this one.
        assertTrue(waitFor(10_000, () -> "nice talk".equals(held("comments", "nppId", npp).optString("content"))));
        comment.pause().stop().destroy();
        main.resume();
        assertTrue(waitFor(10_000, () -> "1".equals(text(list, 0, R.id.comment_num))));

        // Share, on the play screen the row opens; a refresh (second tap on the title) shows the count
        settle();
        list.performItemClick(row(list, 0), 0, 0);
        Activity play = next(10_000);
        assertTrue(play instanceof ActivityPlayNpp);
        click(play.findViewById(R.id.share_container));
        assertTrue(waitFor(10_000, () -> held("npps", "nppId", npp).optInt("shareNum") == 1));
        click(main.get().findViewById(R.id.socialty_title));
        click(main.get().findViewById(R.id.socialty_title));
        assertTrue(waitFor(10_000, () -> "1".equals(text(list, 0, R.id.share_num))));
    }

    /** E3: the keyboard's search action finds npps, then users, by a word; both page on; a found user is followed; a word nothing holds is told; Back closes the search. */
    @Test
    public void searchFindsNppsAndUsersAndFollows() throws Exception {
        String word = word();
        List<String> npps = new ArrayList<>(), users = new ArrayList<>();
        // Ids of the 8 users in creation order, used to check the follow record.
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            users.add(word + "u" + i);
            ids.add(user(users.get(i)).getUserId());
        }
        for (int i = 1; i <= 8; i++) {
            publish(word + " n" + i);
            // Filled from the front, so the list ends as n8 down to n1, newest first.
            npps.add(0, word + " n" + i);
        }
        long me = user(null).getUserId();
        ActivityMain activity = social();

        click(activity.findViewById(R.id.search_btn));
        EditText edit = activity.findViewById(R.id.search_edit);
        edit.setText(word);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // list() is called inside the lambda because the search fragment may not exist yet when
        // polling starts.
        assertTrue(waitFor(15_000, () -> list(FragmentSearchNpp.class).getCount() == 7));
        ListView found = list(FragmentSearchNpp.class);
        assertTrue(pageOn(found, 8));
        assertEquals(npps, texts(found, R.id.title));

        click(activity.findViewById(R.id.search_user));
        // The edit still holds word, so this search looks for users by it.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(waitFor(15_000, () -> list(FragmentSearchUser.class).getCount() == 7));
        ListView people = list(FragmentSearchUser.class);
        // Users come back in creation order, so the first page is u0 to u6.
        assertEquals(users.subList(0, 7), texts(people, R.id.search_nickname));
        // Pulling up at the end of the list loads the next page
        people.setSelection(6);
        pump(100);
        // The gesture goes to the list's parent, with the last row shown: down at y 400, then move
        // and up at y 100, a 300 px drag upward.
        View layout = (View) people.getParent();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, action == MotionEvent.ACTION_DOWN ? 400 : 100, 0));
        assertTrue(waitFor(15_000, () -> texts(people, R.id.search_nickname).size() == 8));
        assertEquals(users, texts(people, R.id.search_nickname));

        click(row(people, 0).findViewById(R.id.attention_btn));
        assertTrue(toasted(R.string.follow_success));
        assertEquals(string(R.string.cancel_follow), text(people, 0, R.id.attention_btn));
        // Follows are keyed by the follower id as text; each value has the followed ids as keys.
        assertTrue(((JSONObject) standin("/standin/state?kind=follows")).getJSONObject("" + me).has("" + ids.get(0)));

        // An npp search for a word nothing holds says so
        click(activity.findViewById(R.id.search_npp));
        // word + "none" matches no title this test made, since each is word, a space and a suffix.
        edit.setText(word + "none");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(toasted(R.string.search_no_result));

        // Back closes the search first and shows the tabs again; the app stays open
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pump(300);
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.socialty_tab_container).getVisibility());
        assertTrue(list(FragmentLatestNpp.class).isShown());
        assertFalse(toastShows(main.get(), string(R.string.press_again_exit)));
    }
}
