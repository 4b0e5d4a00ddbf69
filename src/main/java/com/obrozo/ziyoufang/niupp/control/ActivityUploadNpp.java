/*
 * Screen that finishes publishing one recorded item: it fills the title from the passed NppBean
 * and loads first-class categories (from an app-wide cache or the server) and the user's albums as
 * tag choices. It also lets the user create an album or mark the item private with a
 * four-character key. Publishing runs a chain of checks (category, title, key, audio file,
 * network), uploads the .amr audio with a progress dialog, posts the metadata to updateNpp and
 * then moves the local files into the npp folder. Network callbacks hand tag changes to the UI
 * through uiHandler messages, and the runnables array keeps in-flight requests so dialogs and
 * onDestroy can stop them. Leaving asks for confirmation and then posts the metadata with isAbort
 * set to 1 instead of uploading.
 */
package com.obrozo.ziyoufang.niupp.control;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.ApplicationNiupp;
import com.obrozo.ziyoufang.niupp.BaseActivity;
import com.obrozo.ziyoufang.utils.CommonString;
import com.obrozo.ziyoufang.utils.FileString;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.beans.AlbumBean;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.dialog.DialogEdit;
import com.obrozo.ziyoufang.utils.dialog.DialogProgress;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.display.ControlLimit;
import com.obrozo.ziyoufang.utils.file.FileUtils;
import com.obrozo.ziyoufang.utils.net.CustomMultipartEntity;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.npp.NppStatus;
import com.obrozo.ziyoufang.utils.other.MaxLengthWatcher;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.utils.other.StringUtils;
import com.obrozo.ziyoufang.view.swipe.SlideSwitch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityUploadNpp extends BaseActivity implements CommonString,
        NetString, FileString, View.OnClickListener {

    // variables
    private String[] firstTags;
    // user set tags
    private String userSetFirstTag;
    /**
     * Id of the checked album tag; -1 means no album, and updateNpp then leaves albumId out of the
     * request.
     */
    private int userSetAlbumId = -1;
    private String userSetDiscribe;
    private String userSetTitle;

    // components
    private TagView firstClassView;
    private TagView albums;
    private EditText titleET;
    private EditText describeET;

    private TextView saveButton;
    private TextView publishButton;
    private SlideSwitch isPrivate;
    private TextView privateKeyTV;
    private View privateKeyIs;

    // data
    private NppBean nppInfo;
    /**
     * Byte size of the recorded .amr file, read just before the upload or the abort post and sent
     * as audioSize; the upload progress callback also divides by it.
     */
    private long size;
    /**
     * Set by checkHasActionList when a record file without extension exists for this item; only
     * then is actionList sent to the server.
     */
    private boolean hasActionList = false;
    private String actionList;

    /**
     * Slots for stoppable requests: index 0 is the category request, 1 the audio upload, 2 the
     * album list request.
     */
    private Runnable[] runnables = new Runnable[3];
    private FileUtils fileUtils;
    /**
     * Key shown in privateKeyTV; kept across switch toggles so turning privacy off and on again
     * shows the same key.
     */
    private String mPrivateKey;

    // message
    private static final int SET_FIRST_TAG = 18;
    private static final int SET_ALBUM_TAGS = 19;
    private static final int SET_ALBUM_TAG = 20;
    private static final int PRIVATE_KEY_LENGTH = 4;
    /**
     * Created in a field initializer, so it is bound to the thread that constructs the activity;
     * messages carry tag data in a Bundle under the keys "title" and "albumId".
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_FIRST_TAG:
                    addFirstClassTag();
                    break;

                case SET_ALBUM_TAGS:
                    Bundle albumsData = msg.getData();
                    String[] title = albumsData.getStringArray("title");
                    long[] ids = albumsData.getLongArray("albumId");
                    addAlbumTag(title, ids);
                    break;

                case SET_ALBUM_TAG:
                    Bundle albumData = msg.getData();
                    String albumTitle = albumData.getString("title");
                    long id = albumData.getLong("albumId");
                    addAlbumTag(albumTitle, id);
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Packed request state read by showProgressAtFirst and hideProgressAtFirst: bit 0x01 or 0x10
     * marks a started request, bit 1 << 24 the finished category load, bit 1 << 28 the finished
     * album load.
     */
    private int progressStatus = 0;

    @Override
    public String getActivityName() {
        return "ActivityUploadNpp";
    }

    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        setContentView(R.layout.activity_upload);
        // setData must run before setView, because setView reads nppInfo and firstTags;
        // checkHasActionList also needs fileUtils and nppInfo from it.
        setData();
        findView();
        setView();

        checkHasActionList();
        readActionList();

        setLeftImageVisible(true);
        setCenterText(getString(R.string.publish));
        setLeftOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving too soon after the previous one are dropped, so a double tap cannot
        // start two uploads or open two dialogs.
        if (ControlLimit.controlTooFast()) {
            return;
        }
        switch (v.getId()) {
            case R.id.publish_button:
                publish();
                break;

            // The back arrow and the save button do not save anything here; both lead to the
            // cancel confirmation, like the system back key.
            case R.id.action_bar_left_image:
            case R.id.save_button:
                onCancelClick();
                break;

            case R.id.create_album:
                createAlbum();
                break;

            default:
                break;
        }
    }

    /**
     * Runs when the user confirms leaving: it re-reads the audio size and the edited text and
     * posts the metadata with isAbort "1" and no albumId, without waiting for a reply, then closes
     * the screen. The key comes from privateKeyTV directly rather than from mPrivateKey.
     */
    private View.OnClickListener positiveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String filePath = fileUtils.getAPPPATH() + "/record/" + nppInfo.getNppId()
                    + ".amr";
            // If the .amr file is missing, size keeps whatever value it already had, 0 unless an
            // upload read it earlier.
            if (fileUtils.exist(filePath)) {
                size = fileUtils.getSize(filePath);
            }
            userSetTitle = titleET.getText().toString();
            userSetDiscribe = describeET.getText().toString();
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("nppId", "" + nppInfo.getNppId());
            param.put("title", userSetTitle);
            param.put("description", userSetDiscribe);
            param.put("audioSize", "" + size);
            param.put("audioLength", "" + nppInfo.getAudioLength());
            param.put("firstClassCategory", userSetFirstTag);
            param.put("isAbort", "1");
            if (hasActionList) {
                param.put("actionList", actionList);
            }
            if (isPrivate.isOpen()) {
                param.put("privateKey", privateKeyTV.getText().toString());
            } else {
                param.put("privateKey", "");
            }
            NIUHttpRequest.post("https://api.service.example/api/npp/updateNpp", param, null);
            finish();
        }
    };

    public void onCancelClick() {
        ActivityUITool.appearNppDialog(this, null, getString(R.string.warn_cancel_upload),
                null, getString(R.string.cancle), positiveListener, null);
    }

    @Override
    public void onBackPressed() {
        onCancelClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending tag messages are dropped so they are not handled after the views are gone.
        uiHandler.removeMessages(SET_ALBUM_TAG);
        uiHandler.removeMessages(SET_FIRST_TAG);
        uiHandler.removeMessages(SET_ALBUM_TAGS);
        for (Runnable r : runnables) {
            NIUHttpRequest.stop(r);
        }
        runnables = null;
    }

    private void setData() {
        fileUtils = FileUtils.getInstance();
        firstTags = ApplicationNiupp.getInstance().getFirstTags();
        Intent intent = getIntent();
        // The item to publish arrives as a Parcelable extra under NppBean's bean key; the rest of
        // the screen reads its id, title and audio length.
        nppInfo = intent.getParcelableExtra(NppBean.getBeanKey());
    }

    private void findView() {
        titleET = (EditText) findViewById(R.id.upload_title);
        describeET = (EditText) findViewById(R.id.upload_describe);

        saveButton = (TextView) findViewById(R.id.save_button);
        publishButton = (TextView) findViewById(R.id.publish_button);
        isPrivate = (SlideSwitch) findViewById(R.id.is_private);
        privateKeyTV = (TextView) findViewById(R.id.private_key);
        privateKeyIs = findViewById(R.id.private_key_is);
        firstClassView = (TagView) findViewById(R.id.fist_class_container);
        albums = (TagView) findViewById(R.id.albums);
    }

    private void setView() {
        findViewById(R.id.create_album).setOnClickListener(this);

        saveButton.setOnClickListener(this);
        publishButton.setOnClickListener(this);
        firstClassView.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag, int position, boolean checked) {
                setCheckFirstClass(tag, position);
            }
        });
        albums.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag, int position, boolean checked) {
                // With double-check-cancel on, tapping a checked album again unchecks it, and this
                // branch then resets the selection to -1 so no album is sent.
                if (checked) {
                    setCheckAlbum(tag, position);
                } else {
                    userSetAlbumId = -1;
                }
            }
        });
        albums.setDoubleCheckCancel(true);

        isPrivate.setSlideListener(new SlideSwitch.SlideListener() {

            @Override
            public void stateChange(boolean open) {
                showPrivateKey(open);
            }
        });

        // Limits the description to 140 characters and updates the counter view describe_num.
        describeET.addTextChangedListener(new MaxLengthWatcher(140, describeET,
                (TextView) findViewById(R.id.describe_num)));

        titleET.setText(nppInfo.getTitle());
        // A null cache means the categories were never loaded in this process, so they are
        // fetched; otherwise the cached tags are shown at once and the category half of the
        // progress state is marked finished at once, so only the album load keeps the dialog up.
        if (firstTags == null) {
            getFirstTag();
        } else {
            addFirstClassTag();
            hideProgressAtFirst(1 << 24);
        }
        getAlbum();
    }

    /**
     * Adds one tag per cached category in array order, so a tag's position equals its index in
     * firstTags, which setCheckFirstClass depends on.
     */
    private void addFirstClassTag() {
        // first class
        int l = firstTags.length;
        for (int i = 0; i < l; i++) {
            firstClassView.addTag(generateTag(firstTags[i]));
        }
    }

    /**
     * The two arrays are parallel: titles[i] goes with ids[i]. Each id is narrowed from long to
     * int to fit Tag.id.
     */
    private void addAlbumTag(String[] titles, long[] ids) {
        int l = titles.length;
        for (int i = 0; i < l; i++) {
            Tag tag = generateTag(titles[i]);
            tag.id = (int) ids[i];
            albums.addTag(tag);
        }
    }

    /**
     * Puts a newly created album first and checks it, so the new album shows up as selected.
     */
    private void addAlbumTag(String title, long id) {
        Tag tag = generateTag(title);
        tag.id = (int) id;
        albums.addTag(tag, 0);
        albums.checkTag(0);
    }

    private void addAlbumTagOnUiThread(String[] titles, long[] ids) {
        Message m = new Message();
        m.what = SET_ALBUM_TAGS;
        Bundle b = new Bundle();
        b.putStringArray("title", titles);
        b.putLongArray("albumId", ids);
        m.setData(b);
        uiHandler.sendMessage(m);
    }

    private void addAlbumTagOnUiThread(String title, long id) {
        Message m = new Message();
        m.what = SET_ALBUM_TAG;
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putLong("albumId", id);
        m.setData(b);
        uiHandler.sendMessage(m);
    }

    /**
     * Shared style for category and album tags: white with a light grey border and pressed colour,
     * square corners, small secondary-coloured text, and the main green colour when checked.
     */
    private Tag generateTag(String text) {
        Tag tag = new Tag(text);
        tag.layoutColor = 0xFFFFFFFF;
        tag.layoutColorPress = 0xFFCCCCCC;
        tag.radius = 0;
        tag.tagTextSize = 11.6f;
        tag.tagTextColor = getResources().getColor(R.color.secondary_text_color);
        tag.layoutBorderSize = 0.5f;
        tag.layoutBorderColor = 0xFFCCCCCC;
        tag.checkedLayoutColor = getResources().getColor(R.color.main_green_color);
        return tag;
    }

    private void setCheckFirstClass(Tag tag, int position) {
        // position is the tag's index in firstClassView, which matches firstTags because
        // addFirstClassTag adds the tags in array order.
        userSetFirstTag = firstTags[position];
    }

    private void setCheckAlbum(Tag tag, int position) {
        userSetAlbumId = tag.id;
    }

    // low byte: started requests; high byte: finished requests
    private void showProgressAtFirst(int flag) {
        // Only the first request to start shows the dialog. Example: getFirstTag calls this with
        // 1, the low byte is 0, so 0x01 is set and the dialog appears; getAlbum then passes 0x10,
        // the low byte is already 0x01, so nothing changes. When categories come from the cache,
        // getAlbum is the first caller and shows the dialog.
        if ((progressStatus & 0xFF) == 0) {
            progressStatus |= flag;
            ActivityUITool.appearProgressDialogCancleWith(this, 5000,
                    new DialogProgress.OnCancelClickListener() {
                        @Override
                        public void onClick(View btn) {
                            // Cancelling the dialog stops both startup requests, slots 0 and 2.
                            NIUHttpRequest.stop(runnables[0]);
                            NIUHttpRequest.stop(runnables[2]);
                        }
                    });
        }
    }

    private void hideProgressAtFirst(int flag) {
        progressStatus |= flag;
        // Dismisses only when both finished bits are set: 1 << 24 is 0x01000000 and 1 << 28 is
        // 0x10000000, together 0x11000000, whichever order the two loads end in.
        if ((progressStatus & 0xFF000000) == 0x11000000) {
            ActivityUITool.disappearProgressDialog();
        }
    }

    private void getFirstTag() {
        runnables[0] = NIUHttpRequest.get(
                "https://api.service.example/api/npp/firstClassCategory",
                new NIUHttpRequest.RequestListener() {
                    @Override
                    public void requestSuccess(Object json) {
                        // Turns a JSON array text into plain strings by stripping brackets and
                        // quotes. Example: ["a","b"] becomes "a","b", then "a_b" once each ","
                        // between quotes becomes an underscore and the remaining quotes are
                        // removed, and split gives {a, b}.
                        String s = json.toString();
                        firstTags = s.replace("[", "").replace("]", "")
                                .replace("\",\"", "_").replace("\"", "").split("_");
                        uiHandler.sendEmptyMessage(SET_FIRST_TAG);
                        // Failure also marks the category load finished, so the progress dialog
                        // can still close once the album load ends.
                        hideProgressAtFirst(1 << 24);
                        // Caches the parsed list app-wide so a later visit to this screen skips
                        // the request.
                        ApplicationNiupp.getInstance().setFirstTags(firstTags);
                    }

                    @Override
                    public void requestFail(ErrorInfo errorInfo) {
                        hideProgressAtFirst(1 << 24);
                        alert(errorInfo);
                    }
                });
        showProgressAtFirst(1);
    }

    private void getAlbum() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", "" + Settings.getUserInfo().getUserId());

        // The user id from Settings is appended as a query string; the response is expected to be
        // a JSON array of album objects.
        runnables[2] = NIUHttpRequest.get(
                "https://api.service.example/api/npp/getAlbumByUserId"
                        + NIUHttpRequest.getParamsByMap(params), new NIUHttpRequest.RequestListener() {
                    @Override
                    public void requestSuccess(Object json) {
                        if (json instanceof JSONArray) {
                            JSONArray albums = (JSONArray) json;
                            int len = albums.length();
                            String[] title = new String[len];
                            long[] ids = new long[len];
                            // Builds the parallel title and id arrays from each album object, then
                            // posts them to uiHandler in one message.
                            for (int i = 0; i < len; i++) {
                                AlbumBean albumBean = new AlbumBean(
                                        albums.optJSONObject(i));
                                title[i] = albumBean.getTitle();
                                ids[i] = albumBean.getAlbumId();
                            }
                            addAlbumTagOnUiThread(title, ids);
                        } else {
                            alert(getString(R.string.wrong_data));
                        }
                        // Marks the album half of the progress state finished on success, on wrong
                        // data and on failure alike.
                        hideProgressAtFirst(1 << 28);
                    }

                    @Override
                    public void requestFail(ErrorInfo errorInfo) {
                        alert(errorInfo.getErrorInfo());
                        hideProgressAtFirst(1 << 28);
                    }
                });
        showProgressAtFirst(0x10);
    }

    private void createAlbum() {
        final DialogEdit edit = new DialogEdit(this);
        edit.setEditHint(getString(R.string.album_name));
        edit.setTitle(getString(R.string.create_album));
        // The dialog is dismissed before the request starts, so only the progress dialog opened by
        // createAlbum(String) stays on screen.
        edit.setOnButtonClickListener(new DialogEdit.onEditButtonClickListener() {
            @Override
            public void ok(String text) {
                edit.dismiss();
                createAlbum(text);
            }

            @Override
            public void cancel() {
                edit.dismiss();
            }
        });
        edit.show();
    }

    /**
     * Posts the new album title; on success the returned object supplies the album id, and the
     * title is set from what the user typed.
     */
    private void createAlbum(final String album) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("title", album);
        final Runnable runnable = NIUHttpRequest.post(
                "https://api.service.example/api/npp/createAlbum", param,
                new NIUHttpRequest.RequestListener() {
                    @Override
                    public void requestSuccess(Object json) {
                        if (json instanceof JSONObject) {
                            final JSONObject jo = (JSONObject) json;
                            final AlbumBean albumBean = new AlbumBean(jo);
                            albumBean.setTitle(album);
                            // The tag is still added through uiHandler, so the view change goes
                            // through the same SET_ALBUM_TAG path as other tag updates.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addAlbumTagOnUiThread(album, albumBean.getAlbumId());
                                }
                            });
                        } else {
                            alert(getString(R.string.wrong_data));
                        }
                        ActivityUITool.disappearProgress();
                    }

                    @Override
                    public void requestFail(ErrorInfo errorInfo) {
                        ActivityUITool.disappearProgress();
                        alert(errorInfo.getErrorInfo());
                    }
                });

        // The runnable is final so the cancel button of this dialog can stop this one request,
        // which is not kept in runnables.
        ActivityUITool.appearProgressDialog(this, null, true, 5000,
                new DialogProgress.OnCancelClickListener() {
                    @Override
                    public void onClick(View btn) {
                        NIUHttpRequest.stop(runnable);
                    }
                });
    }

    private void showPrivateKey(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        privateKeyIs.setVisibility(visibility);
        privateKeyTV.setVisibility(visibility);
        // A new random key is made only when none exists or the stored one is shorter than
        // PRIVATE_KEY_LENGTH, so toggling does not replace a valid key.
        if (mPrivateKey == null || mPrivateKey.length() < PRIVATE_KEY_LENGTH) {
            mPrivateKey = StringUtils.getRandomString(PRIVATE_KEY_LENGTH);
        }
        privateKeyTV.setText(mPrivateKey);
    }

    private void checkHasActionList() {
        // The action list lives next to the audio as record/<nppId> with no extension, while the
        // audio file is record/<nppId>.amr.
        hasActionList = fileUtils.exist(fileUtils.getAPPPATH() + "/record/"
                + nppInfo.getNppId());
    }

    private void readActionList() {
        if (hasActionList) {
            fileUtils.readAppPathFile("record/" + nppInfo.getNppId(),
                    new FileUtils.FileReadListener() {
                        @Override
                        public void readSuccess(InputStream is) {
                            try {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                int i;
                                // Copies the stream one byte at a time into memory; the whole file
                                // becomes the actionList string sent to updateNpp.
                                while ((i = is.read()) != -1) {
                                    baos.write(i);
                                }
                                actionList = baos.toString();
                                baos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void readFailed(String errorInfo) {
                            // A failed read falls back to an empty JSON array, so actionList is
                            // still sent as valid JSON.
                            actionList = "[]";
                        }
                    });
        }
    }

    /**
     * Each check alerts the user itself and returns early, so at most one message shows per tap;
     * checkNet is last and starts the upload when the network is up.
     */
    private void publish() {
        if (!checkFirstTag()) {
            return;
        }
        if (!checkEditInfo()) {
            return;
        }
        if (!checkPrivateKey()) {
            return;
        }
        String filePath = checkFile();
        if (filePath == null) {
            return;
        }
        if (checkNet(filePath)) {
            return;
        }
    }

    private boolean checkFirstTag() {
        if (userSetFirstTag == null) {
            alert(getString(R.string.choose_first_class_string));
            return false;
        }
        return true;
    }

    private boolean checkEditInfo() {
        // The edited text is copied into the fields here because updateNpp later builds its
        // request from these fields, not from the views.
        userSetTitle = titleET.getText().toString();
        userSetDiscribe = describeET.getText().toString();
        if (userSetTitle == null || userSetTitle.isEmpty()) {
            alert(getString(R.string.edit_npp_title));
            return false;
        }
        return true;
    }

    private boolean checkPrivateKey() {
        // The key is read back from the view, so its length is checked only when the switch is on;
        // with PRIVATE_KEY_LENGTH 4, a three-character key is rejected.
        if (isPrivate.isOpen()) {
            mPrivateKey = privateKeyTV.getText().toString();
            if (mPrivateKey.length() < PRIVATE_KEY_LENGTH) {
                alert(String.format(getString(R.string.please_input_private_key),
                        PRIVATE_KEY_LENGTH));
                return false;
            }
        }
        return true;
    }

    private String checkFile() {
        String filePath = fileUtils.getAPPPATH() + "/record/" + nppInfo.getNppId()
                + ".amr";
        // Returns null when the recorded audio is missing, which publish reads as stop.
        if (!fileUtils.exist(filePath)) {
            alert(R.string.no_audio_file);
            filePath = null;
        }
        return filePath;
    }

    /**
     * Returns true when the network is up, whether the upload started at once or a confirmation
     * was shown; false only when there is no network.
     */
    private boolean checkNet(String filePath) {
        if (!NIUHttpRequest.isNetworkAvailable(this)) {
            alert(getString(R.string.terrible_network));
        } else {
            if (NIUHttpRequest.isWifi(this)) {
                uploadNpp();
            } else {
                // Off Wi-Fi, the file size is formatted with a unit and put in the warning, and
                // the upload starts only if the user confirms.
                String sizeWithUnit = StringUtils.getNumberWithUnit(
                        fileUtils.getSize(filePath), "B");
                String s = String.format(getString(R.string.warn_upload_npp_no_wifi),
                        sizeWithUnit);
                ActivityUITool.appearNppDialog(this, null, s,
                        getString(R.string.upload_ignore_no_wifi),
                        getString(R.string.cancle), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                uploadNpp();
                            }
                        }, null);
            }
            return true;
        }
        return false;
    }

    private void uploadNpp() {
        String filePath = fileUtils.getAPPPATH() + "/record/" + nppInfo.getNppId()
                + ".amr";
        // size is read again here so the progress rate and audioSize match the file as it is now.
        size = fileUtils.getSize(filePath);
        ActivityUITool.appearProgressDialogDetermine(this, getString(R.string.uploading),
                new DialogProgress.OnCancelClickListener() {
                    @Override
                    public void onClick(View btn) {
                        NIUHttpRequest.stop(runnables[1]);
                    }
                });
        // The returned runnable goes to slot 1, where both progress dialogs and onDestroy can stop
        // it.
        runnables[1] = NIUHttpRequest.uploadFile(
                "https://api.service.example/api/npp/uploadAudio", filePath,
                new CustomMultipartEntity.ProgressListener() {
                    @Override
                    public void transferred(int num) {
                        // Converts transferred bytes to a whole percent. Example: 512000 of
                        // 1024000 bytes gives 0.5 and shows 50.
                        float rate = (float) num / size;
                        int percent = (int) (rate * 100);
                        ActivityUITool.refreshProgress(percent);
                    }
                }, new NIUHttpRequest.RequestListener() {
                    @Override
                    public void requestSuccess(Object json) {
                        ActivityUITool.disappearProgress();
                        // After the audio is sent, the determinate dialog is swapped for an
                        // indeterminate one while the metadata is posted.
                        ActivityUITool.appearProgressDialog(ActivityUploadNpp.this, null,
                                true, 5000, new DialogProgress.OnCancelClickListener() {
                                    @Override
                                    public void onClick(View btn) {
                                        NIUHttpRequest.stop(runnables[1]);
                                    }
                                });
                        boolean success = updateNpp();
                        ActivityUITool.disappearProgress();
                        if (success) {
                            // Moves the audio to npp/<nppId>/audio.amr and, only if the move
                            // succeeds, writes the "audio" done marker in that folder.
                            if (fileUtils.moveFile(fileUtils.getAPPPATH() + "/record/"
                                    + nppInfo.getNppId() + ".amr", fileUtils.getAPPPATH()
                                    + "/npp/" + nppInfo.getNppId(), "audio.amr")) {
                                fileUtils.createNppDoneFile(
                                        fileUtils.getAPPPATH() + "/npp/"
                                                + nppInfo.getNppId(), "audio");
                            }

                            // Does the same for the action list, which becomes
                            // npp/<nppId>/actionList with an "action" marker; without a record
                            // file this move is simply skipped.
                            if (fileUtils.moveFile(fileUtils.getAPPPATH() + "/record/"
                                    + nppInfo.getNppId(), fileUtils.getAPPPATH()
                                    + "/npp/" + nppInfo.getNppId(), "actionList")) {
                                fileUtils.createNppDoneFile(
                                        fileUtils.getAPPPATH() + "/npp/"
                                                + nppInfo.getNppId(), "action");
                            }
                            // RESULT_OK tells the caller the item was published; a failed metadata
                            // post leaves the screen open with the files still in record.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void requestFail(ErrorInfo errorInfo) {
                        // Missing-file and connection errors get their own messages; any other
                        // error, or a null one, is passed to alert as it is.
                        if (errorInfo != null && errorInfo.getType() == ErrorInfo.Type.FILE_NOT_FOUND) {
                            alert(getString(R.string.cannot_find_file));
                        } else if (errorInfo != null && errorInfo.getType() == ErrorInfo.Type.CONNECT_FAIL) {
                            alert(getString(R.string.upload_fail));
                        } else {
                            alert(errorInfo);
                        }
                        ActivityUITool.disappearProgress();
                    }
                });
    }

    /**
     * Posts the full metadata with isAbort "0" and the album id when one is chosen. The result is
     * the text the listener appended, read after postInThread returns: "true" parses as true,
     * while an empty builder or "false" gives false.
     */
    private boolean updateNpp() {
        final StringBuilder stringBuilder = new StringBuilder();
        HashMap<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("nppId", "" + nppInfo.getNppId());
        paramPairs.put("title", userSetTitle);
        paramPairs.put("description", userSetDiscribe);
        paramPairs.put("audioSize", "" + size);
        paramPairs.put("audioLength", "" + nppInfo.getAudioLength());
        paramPairs.put("firstClassCategory", userSetFirstTag);
        if (userSetAlbumId != -1) {
            paramPairs.put("albumId", "" + userSetAlbumId);
        }
        paramPairs.put("isAbort", "0");
        if (hasActionList) {
            paramPairs.put("actionList", actionList);
        }
        if (isPrivate.isOpen()) {
            paramPairs.put("privateKey", mPrivateKey);
        } else {
            paramPairs.put("privateKey", "");
        }
        NIUHttpRequest.postInThread("https://api.service.example/api/npp/updateNpp",
                paramPairs, new NIUHttpRequest.RequestListener() {
                    @Override
                    public void requestSuccess(Object json) {
                        NppStatus nppStatus = NppStatus.getInstance();
                        // A successful update clears the shared NppStatus.
                        nppStatus.clear();
                        stringBuilder.append(true);
                    }

                    @Override
                    public void requestFail(ErrorInfo errorInfo) {
                        stringBuilder.append(false);
                        alert(errorInfo.getErrorInfo());
                    }
                });
        boolean success = false;
        try {
            success = Boolean.parseBoolean(stringBuilder.toString());
        } catch (Exception e) {
        }
        return success;
    }
}
