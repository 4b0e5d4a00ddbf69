/*
 * Runs the Me tab, profile editing and other users' pages in Robolectric, and checks them against
 * the state read back through `standin`. Each test first creates users and data with the inherited
 * helpers (signUp, publish, post). Requests go out as the user signed up last or set with
 * Settings.putUserInfo. The test then opens ActivityMain through openMeTab, taps views and polls
 * with waitFor. What the UI shows, read through list and rows, is compared with the records that
 * where, user and following return. openMeTab keeps the main controller in a field, so editProfile
 * must call it before pausing and resuming the Me tab.
 */
package com.obrozo.ziyoufang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrozo.ziyoufang.utils.beans.SelfBean;
import com.obrozo.ziyoufang.utils.other.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.obrozo.ziyoufang.fragments.list.user.*;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.os.SystemClock;
import com.obrozo.ziyoufang.fragments.list.Relation.*;
import com.obrozo.ziyoufang.fragments.list.FragmentPerson;
import com.obrozo.ziyoufang.niupp.socialty.ActivityPerson;
import com.obrozo.ziyoufang.niupp.user.*;
import com.obrozo.ziyoufang.view.SelectView;
import com.telrivia.pickandcrop.CropActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import com.obrozo.ziyoufang.niupp.ActivityMain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.io.File;
import java.io.FileOutputStream;

/** Me tab, profile editing and other users' pages (issue 11, jobs G1-G6). */
public class MeTabTest extends AppRun {
    private static final String API = "https://api.service.example/api/";

    /**
     * Creates an album as the acting user and returns the albumId from the JSON reply; getLong
     * throws JSONException if the reply lacks it, failing the test.
     */
    static long album(String title) throws Exception {
        return ((JSONObject) post(API + "npp/createAlbum", params("title", title))).getLong("albumId");
    }

    /** Texts of the views under root whose id is the given one. */
    static java.util.List<String> texts(View root, int id) {
        // Walks the whole tree and keeps one text per matching view; an empty list means no view
        // with that id is shown.
        java.util.List<String> out = new java.util.ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, java.util.List<String> out) {
        // isShown needs the view and all its ancestors visible, so texts inside a hidden parent
        // are skipped, while the recursion below still descends into hidden groups.
        if (v.getId() == id && v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    /** Starts the app from its launcher with the stored login and opens the Me tab. */
    private ActivityController<ActivityMain> mainController;

    /**
     * Polls up to 15 s for the Intent the launcher starts and asserts it targets ActivityMain. It
     * then builds ActivityMain from that same Intent, so its extras arrive, and stores the
     * controller in mainController for later lifecycle calls. The pumps let layout and the tab
     * switch run before callers read views.
     */
    Activity openMeTab() throws Exception {
        Settings.runInThisDevice();
        launch();
        android.content.Intent[] started = new android.content.Intent[1];
        // The one-element array lets the lambda keep the Intent it polled: getNextStartedActivity
        // removes each Intent it returns, so it must be captured the moment it is non-null.
        waitFor(15_000, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ActivityMain.class.getName(), started[0].getComponent().getClassName());
        mainController = Robolectric.buildActivity(ActivityMain.class, started[0]).setup();
        Activity main = mainController.get();
        pump(200);
        main.findViewById(R.id.tab_user).performClick();
        pump(500);
        return main;
    }

    /** The list of the fragment of a type that an activity shows. */
    static ListView list(Activity activity, Class<?> type) {
        // Fragments whose view is not created yet are skipped; when no fragment of the type has a
        // view, an AssertionError is thrown instead of returning null.
        for (android.app.Fragment f : activity.getFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return (ListView) f.getView().findViewById(R.id.list_view);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The texts the list's rows show in one view, through its own adapter. */
    static List<String> rows(ListView list, int id) {
        List<String> t = new ArrayList<>();
        // Once headers or footers exist, ListView wraps its adapter in HeaderViewListAdapter;
        // unwrapping makes index 0 the first data row, so headers never appear in the result.
        android.widget.ListAdapter a = list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Each row is built fresh with no convertView, so the texts follow the adapter's
            // current data. A row whose view is not VISIBLE gives null: with only the first npp
            // private, rows(mine, R.id.private_key) is ["k3y", null].
            View v = a.getView(i, null, list).findViewById(id);
            t.add(v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null);
        }
        return t;
    }

    /** Taps a row's more button, then the choice with that text in the dialog it opens. */
    static void more(ListView list, int row, String choice) throws Exception {
        // The row index counts positions of list.getAdapter() itself, header views included,
        // unlike rows. Every TextView child of the dialog's container whose text equals choice is
        // clicked; if none matches, only the pump runs.
        userClick(list.getAdapter().getView(row, null, list).findViewById(R.id.more_button));
        ViewGroup box = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.container);
        for (int i = 0; i < box.getChildCount(); i++)
            if (box.getChildAt(i) instanceof TextView && choice.equals(((TextView) box.getChildAt(i)).getText().toString()))
                box.getChildAt(i).performClick();
        pump(100);
    }

    /**
     * Only kinds that come back as a JSON array fit this cast; follows and favorites come back as
     * objects and are read separately.
     */
    static JSONArray state(String kind) throws Exception {
        return (JSONArray) standin("/standin/state?kind=" + kind);
    }

    /** The state rows of a kind whose field holds the value. */
    static List<JSONObject> where(String kind, String field, Object value) throws Exception {
        // Both sides are compared as strings: value goes through String.valueOf and the field
        // through optString, which gives "" when absent. So an int 7 matches "7", and a row
        // without the field never matches a non-empty value.
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = state(kind);
        for (int i = 0; i < all.length(); i++)
            if (String.valueOf(value).equals(all.getJSONObject(i).optString(field))) out.add(all.getJSONObject(i));
        return out;
    }

    /** G1-G4: the Me tab shows the user and lists their npps, favourites and albums; each can be changed. */
    @Test
    public void meTabListsAndChanges() throws Exception {
        // Sign-up order decides ownership. The first user publishes "Their talk". Then the second
        // user becomes the actor, so the favourite, the album and the two later npps are all me's.
        signUp(newPhone(), "password1");
        int theirs = publish("Their talk", "audioLength", "12");
        SelfBean me = signUp(newPhone(), "password1");
        post(API + "npp/favorite", params("nppId", "" + theirs));
        long albumId = album("Trips");
        int inAlbum = publish("First talk", "albumId", "" + albumId, "audioLength", "12");
        int secret = publish("Secret talk", "privateKey", "k3y", "audioLength", "12");
        Activity main = openMeTab();
        // Their talk belongs to the other user, so my list settles at two npps: publish_num is "2"
        // and collect_num "1". The private npp, published last, comes first.
        assertTrue(waitFor(10_000, () -> list(main, FragmentMyNpp.class).getAdapter().getCount() == 2));
        assertEquals(me.getNickname(), text(main, R.id.user_name));
        assertEquals("2", text(main, R.id.publish_num));
        assertEquals("1", text(main, R.id.collect_num));
        ListView mine = list(main, FragmentMyNpp.class);
        assertEquals(Arrays.asList("Secret talk", "First talk"), rows(mine, R.id.title));
        assertEquals(Arrays.asList("k3y", null), rows(mine, R.id.private_key));
        // Deletes row 0, Secret talk, through the more dialog. The waits then require one row left
        // and no npps record with that id.
        more(mine, 0, main.getString(R.string.delete));
        assertTrue(waitFor(10_000, () -> mine.getAdapter().getCount() == 1));
        assertTrue(where("npps", "nppId", secret).isEmpty());

        userClick(main.findViewById(R.id.collect));
        assertTrue(waitFor(10_000, () -> list(main, FragmentCollect.class).getAdapter().getCount() == 1));
        ListView collected = list(main, FragmentCollect.class);
        assertEquals(Arrays.asList("Their talk"), rows(collected, R.id.title));
        more(collected, 0, main.getString(R.string.cancel_collect));
        assertTrue(waitFor(10_000, () -> collected.getAdapter().getCount() == 0));
        // favorites state is an object, so the check scans its JSON text for the quoted npp id;
        // any occurrence of that quoted id anywhere in it fails the assertion.
        assertFalse(standin("/standin/state?kind=favorites").toString().contains("\"" + theirs + "\""));

        userClick(main.findViewById(R.id.album));
        assertTrue(waitFor(10_000, () -> list(main, FragmentAlbum.class).getAdapter().getCount() == 1));
        ListView albums = list(main, FragmentAlbum.class);
        // The edit choice opens a dialog whose text field and OK button are reached directly; the
        // album row's R.id.album text and the albums record must both read Holidays.
        more(albums, 0, main.getString(R.string.edit));
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_dialog_edit)).setText("Holidays");
        edit.findViewById(R.id.btn_ok).performClick();
        assertTrue(waitFor(10_000, () -> rows(albums, R.id.album).equals(Arrays.asList("Holidays"))));
        assertEquals("Holidays", where("albums", "albumId", albumId).get(0).getString("title"));
        // Clicking the album row opens its page; only First talk was published with this albumId,
        // so its list holds one row.
        albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
        Activity albumPage = next(10_000);
        assertTrue(waitFor(10_000, () -> list(albumPage, FragmentAlbumNpp.class).getAdapter().getCount() == 1));
        assertEquals(Arrays.asList("First talk"), rows(list(albumPage, FragmentAlbumNpp.class), R.id.title));
        // main is never finished, so its album list still works after the album page opened, and
        // the album can be deleted from it.
        more(albums, 0, main.getString(R.string.delete));
        assertTrue(waitFor(10_000, () -> albums.getAdapter().getCount() == 0));
        assertTrue(where("albums", "albumId", albumId).isEmpty());
    }

    /** Types into the edit dialog that shows last and confirms it. */
    static void edit(String text) throws Exception {
        // Acts on the latest dialog, so it must be called right after the tap that opens the edit
        // dialog; any dialog shown in between would get the text.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_dialog_edit)).setText(text);
        userClick(d.findViewById(R.id.btn_ok));
    }

    /** G5: a new avatar (picked and cropped), nickname, sex and signature reach the stand-in and show. */
    @Test
    public void editProfile() throws Exception {
        SelfBean me = signUp(newPhone(), "password1");
        // The picture is written to the public Pictures directory before the app opens, so the
        // picker has an image to list. It is 300x400, not square, so the square check at the end
        // shows the crop ran.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "me.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity main = openMeTab();
        userClick(main.findViewById(R.id.info_container));
        Activity info = next(5_000);
        assertTrue(info instanceof ActivityUserInfo);

        userClick(info.findViewById(R.id.user_header));
        // Tapping the avatar starts an Intent, polled as in openMeTab. CropActivity is built from
        // it and starts the picker itself, which next returns.
        android.content.Intent[] started = new android.content.Intent[1];
        assertTrue(waitFor(5_000, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        ActivityController<CropActivity> cropping = Robolectric.buildActivity(CropActivity.class, started[0]).setup();
        Activity picker = next(5_000);
        // The picker is reached by child position: child 1 of its root is a ListView whose first
        // item is picked, and child 2 confirms it. Another layout order breaks these casts.
        ViewGroup pickerRoot = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) pickerRoot.getChildAt(1)).performItemClick(null, 0, 0);
        pickerRoot.getChildAt(2).performClick();
        returnResult(picker, cropping.get());
        // Issue 22: made again from its saved state (as when turned), the crop screen keeps the photo and opens no second picker.
        android.os.Bundle saved = new android.os.Bundle();
        // Saves the first crop screen's state and builds a second CropActivity from the same
        // Intent with it; the null check proves the restore started no further activity.
        cropping.saveInstanceState(saved);
        Activity crop = Robolectric.buildActivity(CropActivity.class, started[0]).setup(saved).get();
        pump(100);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(crop).clickMenuItem(R.id.action_done);
        returnResult(crop, info);
        // Waits until the users record's headerUrl carries "?v=1", i.e. the uploaded avatar was
        // stored.
        assertTrue(waitFor(10_000, () -> user(me).optString("headerUrl").contains("?v=1")));
        // decodeFile returns null when the cached image is missing, which would make getWidth
        // throw NullPointerException.
        Bitmap sent = android.graphics.BitmapFactory.decodeFile(Settings.getAppCache() + "/user_header_img.png");
        // square, as the avatar's 1:1 crop asks (its size follows the crop window, which Robolectric lays out narrow)
        assertEquals(sent.getWidth(), sent.getHeight());

        userClick(info.findViewById(R.id.nickname));
        // The nickname is "Neo" plus the user id mod 1000: id 123457 gives "Neo457". The same
        // expression is rebuilt in every check below.
        edit("Neo" + me.getUserId() % 1000);
        SelectView nickname = info.findViewById(R.id.nickname);
        assertTrue(waitFor(10_000, () -> ("Neo" + me.getUserId() % 1000).equals(nickname.getCenterText())));
        assertEquals("Neo" + me.getUserId() % 1000, user(me).optString("nickname"));
        assertTrue(drawsValue(nickname));
        userClick(info.findViewById(R.id.user_sex));
        ViewGroup box = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.container);
        // Child 2 of the sex dialog's container is expected to set sex 2 on the record and show
        // sex_woman.
        userClick(box.getChildAt(2));
        SelectView sex = info.findViewById(R.id.user_sex);
        assertTrue(waitFor(10_000, () -> info.getString(R.string.sex_woman).equals(sex.getCenterText())));
        assertEquals(2, user(me).optInt("sex"));
        assertTrue(drawsValue(sex));
        userClick(info.findViewById(R.id.signature));
        edit("Slides every day");
        assertTrue(waitFor(10_000, () -> text(info, R.id.signature).equals("Slides every day")));
        assertEquals("Slides every day", user(me).optString("signature"));

        // back on the Me tab, refreshed from GET user
        info.finish();
        // Finishing info alone does not refresh main; pausing and resuming mainController, set by
        // openMeTab in this same test, makes the Me tab reload the user.
        mainController.pause().resume();
        assertTrue(waitFor(10_000, () -> text(main, R.id.user_signature).equals("Slides every day")));
        assertEquals("Neo" + me.getUserId() % 1000, text(main, R.id.user_name));
    }

    /**
     * Lets waitFor lambdas read a user without checked exceptions. A missing users row makes
     * get(0) throw IndexOutOfBoundsException, and this is rethrown as AssertionError along with
     * JSON and request errors.
     */
    static JSONObject user(SelfBean u) {
        try {
            return where("users", "userId", u.getUserId()).get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** G6: another user's page follows them; their fans and follows list with working follow buttons. */
    @Test
    public void otherUsersPageAndRelations() throws Exception {
        // Bob signs up last and acts: he publishes and follows me and Carol. Carol is then made
        // the actor to follow Bob, and me is restored before the app opens. So Bob follows two
        // users, my fans number one, and Bob's only fan so far is Carol.
        SelfBean carol = signUp(newPhone(), "password1");
        SelfBean me = signUp(newPhone(), "password1");
        SelfBean bob = signUp(newPhone(), "password1");
        publish("Bob talk", "audioLength", "12");
        post(API + "follow", params("userFollowId", "" + me.getUserId()));
        post(API + "follow", params("userFollowId", "" + carol.getUserId()));
        Settings.putUserInfo(carol);
        post(API + "follow", params("userFollowId", "" + bob.getUserId()));
        Settings.putUserInfo(me);
        Activity main = openMeTab();
        assertTrue(waitFor(10_000, () -> text(main, R.id.user_fans_num).equals("1")));

        // my fans: Bob, with a follow button that follows and unfollows him
        userClick(main.findViewById(R.id.user_fans));
        Activity fans = next(5_000);
        assertTrue(waitFor(10_000, () -> list(fans, FragmentFans.class).getAdapter().getCount() == 1));
        ListView fanList = list(fans, FragmentFans.class);
        assertEquals(Arrays.asList(bob.getNickname()), rows(fanList, R.id.user_name));
        // me does not follow Bob yet, so his row offers action_follow. Each tap flips both the
        // button text and the follows record.
        assertEquals(Arrays.asList(fans.getString(R.string.action_follow)), rows(fanList, R.id.relation_button));
        userClick(fanList.getAdapter().getView(0, null, fanList).findViewById(R.id.relation_button));
        assertTrue(waitFor(10_000, () -> rows(fanList, R.id.relation_button).equals(Arrays.asList(fans.getString(R.string.cancel_follow)))));
        assertTrue(following(me, bob));
        userClick(fanList.getAdapter().getView(0, null, fanList).findViewById(R.id.relation_button));
        assertTrue(waitFor(10_000, () -> rows(fanList, R.id.relation_button).equals(Arrays.asList(fans.getString(R.string.action_follow)))));
        assertFalse(following(me, bob));

        // Bob's page from his avatar: his profile and npps; the follow icon follows him
        userClick(fanList.getAdapter().getView(0, null, fanList).findViewById(R.id.user_header));
        Activity person = next(5_000);
        assertTrue(person instanceof ActivityPerson);
        // Requires exactly one shown follow count on Bob's page, "2" for me and Carol.
        assertTrue(waitFor(10_000, () -> texts(person.getWindow().getDecorView(), R.id.user_follow_num).equals(Arrays.asList("2"))));
        assertEquals(Arrays.asList("Bob talk"), rows(list(person, FragmentPerson.class), R.id.title));
        ImageView followIcon = person.findViewById(R.id.attention_icon);
        assertEquals(View.VISIBLE, followIcon.getVisibility());
        userClick(followIcon);
        // The icon's colour filter marks the followed state: non-null when following, null when
        // not. The taps go follow, unfollow, follow, so me ends as one of Bob's fans.
        assertTrue(waitFor(10_000, () -> followIcon.getColorFilter() != null));
        assertTrue(following(me, bob));
        // Issue 22: followed, the icon stays (greyed) and a tap unfollows; the next follows again.
        userClick(followIcon);
        assertTrue(waitFor(10_000, () -> followIcon.getColorFilter() == null));
        assertFalse(following(me, bob));
        userClick(followIcon);
        assertTrue(waitFor(10_000, () -> followIcon.getColorFilter() != null));
        assertTrue(following(me, bob));

        // Bob's follows (me and Carol) and fans (Carol and me)
        userClick(person.findViewById(R.id.user_follow));
        Activity follows = next(5_000);
        assertTrue(waitFor(10_000, () -> list(follows, FragmentFollow.class).getAdapter().getCount() == 2));
        assertTrue(rows(list(follows, FragmentFollow.class), R.id.user_name).containsAll(Arrays.asList(me.getNickname(), carol.getNickname())));
        userClick(person.findViewById(R.id.user_fans));
        Activity bobFans = next(5_000);
        // Bob's fans are Carol and me, since the last tap left me following him; containsAll
        // ignores the row order.
        assertTrue(waitFor(10_000, () -> list(bobFans, FragmentFans.class).getAdapter().getCount() == 2));
        assertTrue(rows(list(bobFans, FragmentFans.class), R.id.user_name).containsAll(Arrays.asList(me.getNickname(), carol.getNickname())));
    }

    static boolean following(SelfBean who, SelfBean whom) throws Exception {
        // follows state maps each follower's id to an object keyed by the ids they follow; a
        // follower with no entry gives false.
        JSONObject f = ((JSONObject) standin("/standin/state?kind=follows")).optJSONObject("" + who.getUserId());
        return f != null && f.has("" + whom.getUserId());
    }

    /** G4: ActivityCollect lists the collections, keeps them when turned, and a swipe to the right closes it. */
    @Test
    public void collectScreenSwipesBack() throws Exception {
        // The first user publishes and the second, acting from then on, favourites that npp, so
        // the collections list has exactly Kept talk.
        signUp(newPhone(), "password1");
        int theirs = publish("Kept talk", "audioLength", "12");
        signUp(newPhone(), "password1");
        post(API + "npp/favorite", params("nppId", "" + theirs));
        // nothing in the app starts it: it is opened over the running app (which set Fresco up)
        openMeTab();
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), ActivityCollect.class);
        Activity collect = start(intent);
        assertTrue(waitFor(10_000, () -> list(collect, FragmentCollect.class).getAdapter().getCount() == 1));
        assertEquals(Arrays.asList("Kept talk"), rows(list(collect, FragmentCollect.class), R.id.title));
        View decor = collect.getWindow().getDecorView();
        int w = decor.getWidth();
        long t = SystemClock.uptimeMillis();
        // The touch starts at x=2, on the left edge, and moves right in 30 px steps up to twice
        // the decor width, pumping 16 ms between moves. A width of 320 gives moves at 10, 40, …
        // 640. No ACTION_UP is sent, so the screen is expected to finish during the drag.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 300, 0));
        for (int x = 10; x <= 2 * w; x += 30) {
            pump(16);
            decor.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        assertTrue(collect.isFinishing());

        // Issue 22: turned, the screen keeps its one list.
        ActivityController<ActivityCollect> turned = Robolectric.buildActivity(ActivityCollect.class, intent).setup();
        RuntimeEnvironment.setQualifiers("+land");
        turned.configurationChange();
        pump(100);
        assertEquals(1, turned.get().getFragmentManager().getFragments().size());
        assertTrue(waitFor(10_000, () -> list(turned.get(), FragmentCollect.class).getAdapter().getCount() == 1));
    }
}
