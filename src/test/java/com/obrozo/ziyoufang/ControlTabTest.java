/*
 * Drives the Control tab end to end against the test server: the library grid with its folders,
 * renaming and deleting from a long-press chooser, a PDF opened from outside the app while logged
 * out, and the PPT chooser screen. Each test first creates its account and server data through
 * AppRun's helpers and the upload, folder and held helpers here, then launches or starts the
 * screen and works it as a user would. Screen changes land asynchronously, so every check polls
 * with waitFor. Server-side effects are confirmed by reading state back through held rather than
 * by trusting the grid.
 */
package com.obrozo.ziyoufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.obrozo.ziyoufang.fragments.FragmentControl;
import com.obrozo.ziyoufang.niupp.ActivityMain;
import com.obrozo.ziyoufang.niupp.begin.ActivityLogin;
import com.obrozo.ziyoufang.niupp.begin.ActivityUploadPpt;
import com.obrozo.ziyoufang.niupp.control.ActivityChoosePpt;
import com.obrozo.ziyoufang.utils.beans.PptBean;
import com.obrozo.ziyoufang.utils.beans.SelfBean;
import com.obrozo.ziyoufang.utils.dialog.DialogNormal;
import com.obrozo.ziyoufang.utils.other.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 6: the Control tab's PPT library (C1, C2), uploading an opened file (C5), choosing a PPT (C6). */
public class ControlTabTest extends AppRun {
    /**
     * Base URL that upload and folder build their server calls on.
     */
    private static final String API = "https://api.service.example/api/";

    /** Uploads a PDF with the app's own upload call, into a folder when dir > 0 (the stand-in's directoryId query). */
    private static JSONObject upload(String name, long dir) throws Exception {
        // The directoryId query is added only when dir > 0, so 0 uploads to the top level; for
        // example dir 7 gives ppt/uploadPpt?directoryId=7.
        return (JSONObject) upload(API + "ppt/uploadPpt" + (dir > 0 ? "?directoryId=" + dir : ""), pdf(name));
    }

    private static long folder(String name) {
        // Returns the new folder's directoryId, or 0 through optLong when the reply lacks one.
        return ((JSONObject) post(API + "ppt/directory/create", params("name", name))).optLong("directoryId");
    }

    /** The user's live PPTs or folders on the stand-in, by id. */
    private static JSONObject held(String kind, String idKey, long id) throws Exception {
        // Reads the whole list of that kind from the test server and scans it linearly; the first
        // entry whose idKey matches is returned, and null means the entry is gone, which the
        // folder-delete check relies on.
        JSONArray all = (JSONArray) standin("/standin/state?kind=" + kind);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.optLong(idKey) == id) return o;
        }
        return null;
    }

    /** The names in the grid of the folder the Control tab shows on top. */
    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        // The adapter is re-checked on every pass, so a grid not yet bound gives an empty list and
        // waitFor conditions stay false instead of throwing.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // Each item is a Map, and its filename comes without the extension, as the asserts
            // show with deck.pdf listed as deck.
            names.add(String.valueOf(((Map<?, ?>) grid.getAdapter().getItem(i)).get("filename")));
        }
        return names;
    }

    private static View top(FragmentControl control) {
        // Opening a folder adds a child fragment over the main folder and Back removes it, so the
        // last fragment is the one on top.
        List<Fragment> shown = control.getChildFragmentManager().getFragments();
        return shown.get(shown.size() - 1).getView();
    }

    private static GridView topGrid(FragmentControl control) {
        return (GridView) top(control).findViewById(R.id.list_view);
    }

    private static FragmentControl control(Activity main) {
        // Fails the test rather than returning null, so callers never need a null check.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof FragmentControl) return (FragmentControl) f;
        }
        throw new AssertionError("no control tab");
    }

    /** Long-presses a grid row as the user does, then picks a button of the chooser that pops up. */
    private static void longPressAndChoose(GridView grid, String name, int button) {
        // The position doubles as the row id; the name must already be listed.
        int position = names(grid).indexOf(name);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        // Lets the chooser dialog appear before it is looked up.
        pump(300);
        ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.container);
        // The child index is button * 2, so button 0 is child 0 and button 1 is child 2; odd
        // children are never clicked.
        buttons.getChildAt(button * 2).performClick();
        pump(300);
    }

    private static DialogNormal normalDialog(Activity activity) {
        // Fails the test when no DialogNormal fragment is attached.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof DialogNormal) return (DialogNormal) f;
        }
        throw new AssertionError("no dialog shown");
    }

    private static void back(Activity activity) {
        // Both down and up are sent, then the pump lets the handling and any fragment pop
        // complete.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pump(500);
    }

    /** C1 + C2: the library lists folders and PPTs, a folder opens and Back closes it; rename and delete reach the server. */
    @Test
    public void libraryListsOpensRenamesAndDeletes() throws Exception {
        Settings.initSetting(RuntimeEnvironment.getApplication());
        Settings.runInThisDevice();
        signUp(newPhone(), "secret1");
        // Two folders, one PPT inside Talks and one at the top, so the top grid should list
        // exactly 3 entries (Talks, Old, deck), with inner visible only inside Talks.
        long talks = folder("Talks");
        long old = folder("Old");
        long inner = upload("inner.pdf", talks).getLong("pptId");
        long deck = upload("deck.pdf", 0).getLong("pptId");

        launch();
        Activity main = next(10_000);
        assertTrue(main instanceof ActivityMain);
        FragmentControl control = control(main);
        assertTrue("library listed", waitFor(15_000, () -> names(topGrid(control)).size() == 3));
        GridView mainGrid = topGrid(control);
        assertTrue(names(mainGrid).containsAll(List.of("Talks", "Old", "deck")));

        // A folder opens over the main folder; Back closes it.
        int at = names(mainGrid).indexOf("Talks");
        mainGrid.performItemClick(mainGrid.getChildAt(at), at, at);
        // Polls until the top grid has changed to the folder's single PPT.
        assertTrue("folder opened", waitFor(15_000, () -> names(topGrid(control)).equals(List.of("inner"))));
        GridView folderGrid = topGrid(control);
        // The opened folder's action bar shows the folder name.
        assertEquals("Talks", ((TextView) top(control).findViewById(R.id.action_bar_center_text)).getText().toString());

        // Inside the folder: rename its PPT (button 1 = edit).
        longPressAndChoose(folderGrid, "inner", 1);
        EditText edit = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_edit);
        edit.setText("Keynote");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue("renamed in the folder", waitFor(15_000, () -> names(folderGrid).equals(List.of("Keynote"))));
        // Confirms that the rename reached the server, not just the grid.
        assertEquals("Keynote", held("ppts", "pptId", inner).getString("filename"));

        back(main);
        // The identity check proves the original main grid is back on top rather than a rebuilt
        // one.
        assertTrue("folder closed", waitFor(5_000, () -> topGrid(control) == mainGrid && mainGrid.isShown()));
        // Closing a folder with Back must not reach the activity.
        assertFalse(main.isFinishing());

        // Rename a folder, delete a PPT, delete a folder keeping its PPTs.
        longPressAndChoose(mainGrid, "Old", 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_edit)).setText("Archive");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue("folder renamed", waitFor(15_000, () -> names(mainGrid).contains("Archive")));
        // Folders keep their name under directoryName, unlike PPTs' filename.
        assertEquals("Archive", held("directories", "directoryId", old).getString("directoryName"));

        longPressAndChoose(mainGrid, "deck", 0);
        assertTrue("PPT deleted", waitFor(15_000, () -> !names(mainGrid).contains("deck")));
        // PPT deletion keeps the server entry and only sets its deleted flag.
        assertTrue(held("ppts", "pptId", deck).getBoolean("deleted"));

        longPressAndChoose(mainGrid, "Talks", 0);
        // Folder deletion asks through DialogNormal; the negative button is the choice the
        // following checks show keeps the folder's PPTs.
        normalDialog(main).getView().findViewById(R.id.negetive_btn).performClick();
        assertTrue("folder deleted", waitFor(15_000, () -> !names(mainGrid).contains("Talks")));
        assertEquals(null, held("directories", "directoryId", talks));
        JSONObject kept = held("ppts", "pptId", inner);
        assertFalse(kept.getBoolean("deleted"));
        // The kept PPT is moved to the top level, directoryId 0.
        assertEquals(0, kept.getLong("directoryId"));

        // At the top, Back goes to the activity: the first only warns, the second leaves.
        back(main);
        // The first Back at the top only warns.
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    /** C5: a PDF opened with the app while logged out asks for login, then uploads and is listed. */
    @Test
    public void openedPdfLogsInThenUploads() throws Exception {
        Settings.initSetting(RuntimeEnvironment.getApplication());
        String phone = newPhone();
        SelfBean self = signUp(phone, "secret2");
        // Clears the stored login after sign-up, so the account exists but the app is logged out.
        Settings.clearData();
        // The phone in the name keeps the file unique per run.
        File file = pdf("talk" + phone + ".pdf");

        // The manifest lets in a file's VIEW, and no content:// one, whose path the screen could not read.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
        ResolveInfo handler = packages.resolveActivity(view, 0);
        assertEquals(ActivityUploadPpt.class.getName(), handler.activityInfo.name);
        assertNull(packages.resolveActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://downloads/talk.pdf"), "application/pdf"), 0));
        // An explicit component, so start opens exactly the resolved activity.
        view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        Activity upload = start(view);
        // The screen shows the opened file's name.
        assertEquals(file.getName(), ((TextView) upload.findViewById(R.id.file_name)).getText().toString());
        // Confirming the prompt must ask for login for a result, which the next lines check.
        normalDialog(upload).getView().findViewById(R.id.positive_btn).performClick();
        Intent asked = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(ActivityLogin.class.getName(), asked.getComponent().getClassName());

        Activity login = start(asked);
        ((EditText) login.findViewById(R.id.user_name)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText("secret2");
        login.findViewById(R.id.login_button).performClick();
        // Logging in finishes the login screen with RESULT_OK.
        assertTrue("logged in", waitFor(15_000, login::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The login result is handed back to the upload screen by hand, as a real return would.
        shadowOf(upload).receiveResult(asked, Activity.RESULT_OK, null);

        upload.findViewById(R.id.upload_button).performClick();
        // A finished upload screen marks the upload as done.
        assertTrue("uploaded", waitFor(20_000, upload::isFinishing));
        JSONArray listed = (JSONArray) post(API + "ppt?userId=" + self.getUserId(), new HashMap<>());
        // The newly uploaded file heads the user's listing.
        assertEquals(file.getName(), listed.getJSONObject(0).getString("filename"));
    }

    /** C6: the chooser shows the user's PPTs and a tap returns the chosen one. */
    @Test
    public void chooserReturnsTappedPpt() throws Exception {
        Settings.initSetting(RuntimeEnvironment.getApplication());
        signUp(newPhone(), "secret3");
        upload("first.pdf", 0);
        // Only the second PPT's id is kept, to tell the chosen one apart.
        long second = upload("second.pdf", 0).getLong("pptId");

        Activity choose = start(new Intent(RuntimeEnvironment.getApplication(), ActivityChoosePpt.class));
        GridView grid = (GridView) choose.findViewById(R.id.niupp_list);
        // Both uploads must be listed before tapping.
        assertTrue("PPTs shown", waitFor(15_000, () -> names(grid).size() == 2));
        int at = names(grid).indexOf("second");
        grid.performItemClick(grid.getChildAt(at), at, at);

        assertTrue(choose.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        // The choice is returned as a PptBean extra under the key PptBean.
        PptBean chosen = shadowOf(choose).getResultIntent().getParcelableExtra("PptBean");
        assertEquals(second, chosen.getPptId());
    }
}
