/*
 * Shows one npp item for playback, with a player fragment above a comment list and a bottom bar to
 * follow the uploader, mark the npp as a favorite, comment and share. onCreate reads the NppBean
 * from the intent, sizes the player and starts network requests that refresh the bean and the
 * follow and favorite flags. Request callbacks update fields and post messages to mHandler, whose
 * handleMessage updates the detail and bar views. Each request's Runnable is kept in runnables so
 * that onDestroy can stop it. A QR bitmap of a share URL is built once in onCreate and shown in a
 * dialog after the user picks the QR option in the share menu and the activity resumes.
 */
package com.obrozo.ziyoufang.niupp.play;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.comment.FragmentComments;
import com.obrozo.ziyoufang.fragments.play.FragmentPlay;
import com.obrozo.ziyoufang.fragments.play.FragmentPlayWeb;
import com.obrozo.ziyoufang.niupp.ApplicationNiupp;
import com.obrozo.ziyoufang.niupp.BaseActivity;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.beans.UserBean;
import com.obrozo.ziyoufang.utils.dialog.DialogImageView;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.file.FileUtils;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.net.ShareUtils;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.utils.time.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class ActivityPlayNpp extends BaseActivity implements NetString, View.OnClickListener {
    /**
     * Starts as the bean from the intent and is replaced as a whole by the server copy in
     * getNppStatus; the handler, share, QR and action list code all read it.
     */
    private NppBean mNpp;
    /**
     * Copied from the intent bean in onCreate and not updated when mNpp is replaced.
     */
    private long userid, nppid;

    /**
     * qrAlertPending is set from the share menu and consumed in onResume. hideOnce swallows the
     * player's first controller event. actionDone reflects the "action" marker file for this npp.
     */
    private boolean qrAlertPending = false, hideOnce = false, actionDone = false;
    /**
     * attentionUser records whether the signed-in user follows the uploader; checkFollow and
     * doFollow set it, and doFollow uses it to choose between follow and cancel.
     */
    private boolean attentionUser, collectNpp;

    private static final int FOLLOW_COLOR = R.color.main_green_color;
    private static final int ATTENTED_COLOR = R.color.secondary_text_color;
    private static final int FOLLOW_TEXT = R.string.action_follow;
    private static final int ATTENTED_TEXT = R.string.has_follow;
    private static final int COLLECT_TEXT = R.string.collect;
    private static final int COLLECTED_TEXT = R.string.collected;
    /**
     * Message codes for mHandler; they must stay distinct so handleMessage can switch on them and
     * onDestroy can remove each kind.
     */
    private static final int REFRESH = 38;
    private static final int BACK_BUTTON_STATUS = 39;
    private static final int REFRESH_ATTENT = 40;
    private static final int REFRESH_COLLECT = 41;
    /**
     * Bundle key that carries the back bar visibility from showBack to handleMessage.
     */
    private static final String VISIBLE = "visible";


    private FragmentPlay playFragment;
    private ShareUtils shareUtils;
    private View portrailView, followContainer, actionBar, topView, bottomView;
    /**
     * Slots: 0 follow check, 1 npp detail, 2 cancel follow, 3 follow, 4 favorite, 5 favorite
     * check. A repeated request of the same kind overwrites its slot, so onDestroy stops only the
     * latest one per slot.
     */
    private Runnable[] runnables = new Runnable[6];
    private Animation bottomSlideIn, bottomSlideOut;
    /**
     * Passed to the share utilities, and added to the QR URL only when non-null and non-empty.
     */
    private String privateKey = null;
    /**
     * 300 by 300 QR bitmap built in onCreate; stays null if encoding throws, and is recycled in
     * onDestroy.
     */
    private Bitmap shareQR;

    /**
     * 上面节点详情
     */
    private TextView description, uploadTime, playNum;
    private TextView userNickName;
    private SimpleDraweeView userHeader;

    /**
     * 下面操作区
     */
    private ImageView addAttentionIcon;
    private TextView attentionText;
    private ImageView collectIcon;
    private TextView collectText;

    @Override
    public String getActivityName() {
        return "ActivityPlayNpp";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco must be initialized before any SimpleDraweeView is inflated, which happens in
        // this layout and in findView.
        Fresco.initialize(this);
        // Inflated once and kept, so switching back to portrait reuses the same view tree and the
        // references found in findView.
        portrailView = LayoutInflater.from(this)
                .inflate(R.layout.activity_play_npp, null);
        setContentView(portrailView);
        // Must run before setView and setFragment, which use followContainer, bottomView and
        // topView.
        findView();
        Intent intent = getIntent();
        // The intent must carry a NppBean under the bean key, since the next lines read it without
        // a null check.
        mNpp = intent.getParcelableExtra(NppBean.getBeanKey());
        userid = mNpp.getUserId();
        nppid = mNpp.getNppId();
        privateKey = mNpp.getPrivateKey();
        setView();
        setFragment();
        initAnim();
        // Runs after mNpp and privateKey are set, because the QR URL is built from them.
        generateQRImage();
        FileUtils fileUtils = FileUtils.getInstance();
        // The cached action list and its "action" marker live under npp/<nppid> in the app path;
        // actionDone tells saveActionList whether to read the cache or write it.
        String dir = FileUtils.getInstance().getAPPPATH() + "/npp/" + nppid;
        actionDone = fileUtils.doneFileExist(dir, "action");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The share menu's QR item only sets the flag; the dialog opens here once control returns
        // to this activity.
        if (qrAlertPending) {
            showQRAlert();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are removed so handleMessage does not touch views after destruction.
        mHandler.removeMessages(REFRESH_ATTENT);
        mHandler.removeMessages(REFRESH);
        mHandler.removeMessages(BACK_BUTTON_STATUS);
        mHandler.removeMessages(REFRESH_COLLECT);
        // Stops each request by its Runnable; slots never used are still null and are passed as
        // they are.
        for (Runnable runnable : runnables) {
            NIUHttpRequest.stop(runnable);
        }
        if (shareUtils != null) {
            shareUtils.release();
        }
        shareUtils = null;
        runnables = null;
        shareQR.recycle();
        shareQR = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The player is paused before it is detached and reloaded after it is added to the new
        // container.
        playFragment.pausePlay();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Restores the kept portrait tree, whose listeners and references from findView
                // are still in place.
                setContentView(portrailView);
                transaction.remove(playFragment);
                transaction.commit();
                // Forces the removal to finish before the same fragment instance is added again,
                // since it cannot be added while still attached.
                getFragmentManager().executePendingTransactions();
                transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.player_container, playFragment);
                transaction.commit();
                playFragment.reload();
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // Inflates a fresh copy of the layout; only its action bar is wired here, and
                // field references from findView keep pointing at the portrait tree.
                setContentView(R.layout.activity_play_npp);
                // actionBar is assigned only here, so BACK_BUTTON_STATUS messages change nothing
                // until the first landscape switch.
                actionBar = findViewById(R.id.action_bar);
                View action = actionBar.findViewById(R.id.action_bar_left_image);
                action.setOnClickListener(this);
                action.setVisibility(View.VISIBLE);
                TextView title = (TextView) actionBar.findViewById(R.id.action_bar_center_text);
                title.setText(mNpp.getTitle());
                transaction.remove(playFragment);
                transaction.commit();
                getFragmentManager().executePendingTransactions();
                transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.player_container, playFragment);
                transaction.commit();
                playFragment.reload();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_left_image:
                onBackPressed();
                break;
            case R.id.follow_container:
                doFollow();
                break;
            case R.id.collect_container:
                doCollect();
                break;
            case R.id.do_comment_container:
                // Hides the bottom bar; the comment list's showEdit(false) slides it back in.
                bottomView.startAnimation(bottomSlideOut);
                break;
            case R.id.share_container:
                doShare();
                break;
            case R.id.goto_icon:
                // Opens the uploader's npp list, using the user object inside mNpp.
                ActivityUITool.startPersonNppActivity(this, getString(R.string.play_idle), mNpp.getUser());
                break;
        }
    }

    private void findView() {
        bottomView = findViewById(R.id.action_container);
        followContainer = findViewById(R.id.follow_container);
        addAttentionIcon = (ImageView) findViewById(R.id.play_add_attention_icon);
        attentionText = (TextView) findViewById(R.id.play_attention_text);
        collectIcon = (ImageView) findViewById(R.id.play_collect_icon);
        collectText = (TextView) findViewById(R.id.play_collect_text);
        topView = LayoutInflater.from(this)
                .inflate(R.layout.top_view_play_comment, null);
        userHeader = (SimpleDraweeView) topView.findViewById(R.id.user_header);
        userNickName = (TextView) topView.findViewById(R.id.user_name);
        description = (TextView) topView.findViewById(R.id.description);
        uploadTime = (TextView) topView.findViewById(R.id.upload_time);
        playNum = (TextView) topView.findViewById(R.id.play_num);
    }

    private void setView() {
        View playContainer = findViewById(R.id.player_container);
        int screenWidth = Settings.getScreenSize().x;
        ViewGroup.LayoutParams params = playContainer.getLayoutParams();
        // Player height is 0.56 of the screen width, near 16:9; a 1080 px wide screen gives (int)
        // 604.8 = 604 px.
        params.height = (int) (screenWidth * 0.56f);
        playContainer.setLayoutParams(params);
        setLeftImageVisible(true);
        setLeftOnClickListener(this);
        setCenterText(mNpp.getTitle());
        followContainer.setOnClickListener(this);
        findViewById(R.id.collect_container).setOnClickListener(this);
        findViewById(R.id.do_comment_container).setOnClickListener(this);
        findViewById(R.id.share_container).setOnClickListener(this);
        topView.findViewById(R.id.goto_icon).setOnClickListener(this);
        // Fills the header from the intent bean at once; REFRESH is sent again when the server
        // copy arrives.
        mHandler.sendEmptyMessage(REFRESH);

        UserBean userBean = Settings.getUserInfo();
        // With no stored user info this is false, so the follow bar stays and the follow check
        // runs.
        boolean self = userBean != null && userid == userBean.getUserId();
        if (self) {
            followContainer.setVisibility(View.GONE);
            getNppStatus(true);
        } else {
            getNppStatus(false);
        }
    }

    private void setFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The concrete player is FragmentPlayWeb; eventListener receives its fullscreen,
        // controller and start button events.
        playFragment = new FragmentPlayWeb();
        playFragment.setNpp(mNpp);
        playFragment.setEventListener(eventListener);
        transaction.add(R.id.player_container, playFragment);
        transaction.add(R.id.comment_container, FragmentComments.newInstance(nppid).
                withHeaderView(topView, false).withEventListener(new FragmentComments.EventListener() {
            @Override
            public void showEdit(boolean show) {
                // showEdit(true) hides a visible bar and showEdit(false) brings back a hidden one;
                // the other two cases do nothing, so repeated calls don't rerun an animation.
                if (bottomView.getVisibility() == View.VISIBLE) {
                    if (show) {
                        bottomView.startAnimation(bottomSlideOut);
                    }
                } else {
                    if (!show) {
                        bottomView.startAnimation(bottomSlideIn);
                    }
                }
            }
        }));
        transaction.commit();
    }

    private void initAnim() {
        bottomSlideIn = AnimationUtils.loadAnimation(this, R.anim.bottom_slide_in);
        bottomSlideOut = AnimationUtils.loadAnimation(this, R.anim.bottom_slide_out);
        // Slide-in shows the bar at its start so it animates into view; slide-out sets GONE only
        // at its end so the bar stays visible while it slides.
        bottomSlideIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                bottomView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        bottomSlideOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomView.setVisibility(View.GONE);
            }
        });
    }

    private void checkFollow() {
        // Treats the uploader as followed only when "relation" equals "followed"; a missing or
        // other value counts as not followed.
        runnables[0] = NIUHttpRequest.get("http://api.sharing-app.example/api/follow/check?userFollowId=" + userid, new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object object) {
                if (object instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) object;
                    attentionUser = "followed".equals(jsonObject.optString("relation"));
                    mHandler.sendEmptyMessage(REFRESH_ATTENT);
                } else {
                    alert(getString(R.string.wrong_data));
                }
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                // NOT_LOGIN failures stay silent so signed-out users see no error when opening the
                // page.
                if (errorInfo.getType() != ErrorInfo.Type.NOT_LOGIN) {
                    alert(errorInfo);
                }
            }
        });
    }

    private void checkIsFavorite() {
        // Failures are ignored, so the favorite label keeps its current text.
        runnables[5] = NIUHttpRequest.get("http://api.sharing-app.example/api/npp/isFavorite?nppId=" + nppid, new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object result) {
                if (result instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) result;
                    mNpp.setIsFavorite(jsonObject.optBoolean("isFavorite"));
                    mHandler.sendEmptyMessage(REFRESH_COLLECT);
                }
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
            }
        });
    }

    /**
     * onlyGetNpp skips the follow check; it is true for the user's own npp and for retries from
     * the player's start button.
     */
    private void getNppStatus(boolean onlyGetNpp) {
        if (!onlyGetNpp)
            checkFollow();
        checkIsFavorite();
        // The progress dialog is closed in both callbacks of the detail request, not in the other
        // two requests.
        ActivityUITool.appearProgressDialog(this);
        runnables[1] = NIUHttpRequest.get("http://api.sharing-app.example/api/npp?nppId=" + nppid, new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object result) {
                if (result instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) result;
                    // The server bean replaces mNpp before the header refresh, the action list
                    // cache and the player update, which all read the new bean.
                    mNpp = new NppBean(jsonObject);
                    mHandler.sendEmptyMessage(REFRESH);
                    saveActionList();
                    playFragment.setNpp(mNpp);
                } else {
                    alert(getString(R.string.wrong_data));
                }
                ActivityUITool.disappearProgressDialog();
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                alert(errorInfo);
                // The player gets null on failure; its start button then reports nppStatusIsNull
                // and eventListener retries getNppStatus.
                playFragment.setNpp(null);
                ActivityUITool.disappearProgressDialog();
            }
        });
    }

    private void saveActionList() {
        final FileUtils fileUtils = FileUtils.getInstance();
        // actionDone is read once in onCreate and not updated after a save here. The marker is
        // created only after a successful write, so a failed write leaves no marker and a later
        // open writes again.
        if (actionDone) {
            fileUtils.readAppPathFileInThread("npp/" + nppid + "/actionList", new FileUtils.FileReadListener() {
                @Override
                public void readSuccess(InputStream inputStream) {
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int value;
                        // Copies byte by byte; toString decodes with the platform default charset,
                        // matching getBytes when the list was written.
                        while ((value = inputStream.read()) != -1) {
                            baos.write(value);
                        }
                        mNpp.setActionList(baos.toString());
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void readFailed(String errorInfo) {
                }
            });
        } else {
            // Writes the server's action list as bytes in the default charset.
            fileUtils.saveFileInThread(new ByteArrayInputStream(mNpp.getActionList().getBytes()),
                    fileUtils.getAPPPATH() + "/npp/" + nppid,
                    "actionList",
                    new FileUtils.FileSaveListener() {
                        @Override
                        public void saveProgress(int progress) {

                        }

                        @Override
                        public void saveSuccess(String path) {
                            fileUtils.createNppDoneFile(fileUtils.getAPPPATH() + "/npp/" + nppid, "action");
                        }

                        @Override
                        public void saveFail(String errorInfo) {

                        }
                    });
        }

    }

    private void doCollect() {
        HashMap<String, String> paramPairs = new HashMap<>();
        paramPairs.put("nppId", "" + mNpp.getNppId());
        runnables[4] = NIUHttpRequest.post("http://api.sharing-app.example/api/npp/favorite", paramPairs, new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object result) {
                // On success the flag is set locally without asking the server again.
                alert(getString(R.string.collect_success));
                mNpp.setIsFavorite(true);
                mHandler.sendEmptyMessage(REFRESH_COLLECT);
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                // Code 605 is reported as already collected rather than as a general error.
                if (errorInfo.getCode() == 605) {
                    alert(getString(R.string.has_collected));
                } else {
                    alert(errorInfo);
                }

            }
        });

    }

    private void doFollow() {
        Map<String, String> map = new HashMap<>();
        map.put("userFollowId", "" + userid);
        // Both branches send the same userFollowId; the flag read at tap time picks the endpoint,
        // and a tap before the reply sends the same request again.
        if (attentionUser) {
            runnables[2] = NIUHttpRequest.post("http://api.sharing-app.example/api/follow/cancel", map, new NIUHttpRequest.RequestListener() {
                @Override
                public void requestSuccess(Object object) {
                    alert(getString(R.string.cancel_follow_success));
                    attentionUser = false;
                    mHandler.sendEmptyMessage(REFRESH_ATTENT);
                }

                @Override
                public void requestFail(ErrorInfo errorInfo) {
                    alert(errorInfo);
                }
            });
        } else {
            runnables[3] = NIUHttpRequest.post("http://api.sharing-app.example/api/follow", map, new NIUHttpRequest.RequestListener() {
                @Override
                public void requestSuccess(Object object) {
                    alert(getString(R.string.follow_success));
                    attentionUser = true;
                    mHandler.sendEmptyMessage(REFRESH_ATTENT);
                }

                @Override
                public void requestFail(ErrorInfo errorInfo) {
                    alert(errorInfo);
                }
            });
        }


    }

    private void doShare() {
        // Built on the first share and reused, so later shares use the title, thumb and key that
        // mNpp held at that time.
        if (shareUtils == null) {
            String thumb = mNpp.getThumb(0);
            shareUtils = new ShareUtils(this)
                    .setIsHtml(mNpp.getHtmlUrl() != null && !mNpp.getHtmlUrl().isEmpty())
                    .setKey(privateKey)
                    .setNppId(mNpp.getNppId())
                    .setImageUrl(thumb)
                    .setTitle(mNpp.getTitle())
                    .setTextDescribe(getString(R.string.my_share_address), getString(R.string.my_share_key))
                    .setText(mNpp.getDescription())
                    .setMoreLable(getString(R.string.share_qr), new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Only sets the flag; onResume opens the QR dialog.
                            qrAlertPending = true;
                        }
                    })
                    .setNeedShareId(true);
        }
        shareUtils.share();
    }

    private void showQRAlert() {
        // Cleared first so a later resume does not open the dialog again.
        qrAlertPending = false;
        String path = null;
        String state = Environment.getExternalStorageState();
        // The save location is the public Pictures directory, used only when external storage is
        // mounted.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (filepath != null) {
                path = filepath.getAbsolutePath();
            }
        }
        DialogImageView dialogImageView = new DialogImageView();
        // The dialog must not recycle the bitmap, because shareQR is reused for every later dialog
        // and recycled in onDestroy.
        dialogImageView.setRecycleImageWhenStop(false);
        // File name is the cleaned title, an underscore, the npp id and ".png"; title "a/b" with
        // id 7 gives "a_b_7.png".
        dialogImageView.setImageLongClickSave(path + "/" + toFileNamePart(mNpp.getTitle()) + "_" + mNpp.getNppId() + ".png");
        dialogImageView.withBitmap(shareQR).withFullScreen(true).withScaleable(true)
                .show(getFragmentManager(), null);
    }

    private static String toFileNamePart(String name) {
        if (name == null) {
            return null;
        }
        // Replaces both slash kinds and the platform separator with '_', so the title cannot add
        // directory levels to the save path.
        return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
    }

    private void generateQRImage() {
        String url;
        // The base URL depends on whether an HTML URL is present, and String.format puts the npp
        // id into it.
        if (mNpp.getHtmlUrl() != null && !mNpp.getHtmlUrl().isEmpty()) {
            url = ApplicationNiupp.getInstance().getHtmlShareUrl();
        } else {
            url = ApplicationNiupp.getInstance().getImageShareUrl();
        }
        // Appends userId, htmlUrl (empty when null) and privateKey only when non-empty; id 5, user
        // 9, no HTML URL and no key give the formatted base plus "&userId=9&htmlUrl=".
        url = String.format(url, mNpp.getNppId()) + '&' + "userId" + "=" + mNpp.getUserId() + '&' + "htmlUrl" + "=" + (mNpp.getHtmlUrl() == null ? "" : mNpp.getHtmlUrl())
                + (privateKey != null && !privateKey.isEmpty() ? "&privateKey=" + privateKey : "");
        createCode(url);
    }

    private void createCode(String url) {
        // The UTF-8 hint lets non-ASCII characters in the URL encode; any encoding exception is
        // caught and shareQR stays unset.
        int size = 300;
        int width = size, height = size;
        Hashtable<EncodeHintType, String> hintTypeStringHashtable = new Hashtable<EncodeHintType, String>();
        hintTypeStringHashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    url,
                    BarcodeFormat.QR_CODE, width,
                    height, hintTypeStringHashtable);
            shareQR = toBitmap(bitMatrix);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap toBitmap(BitMatrix matrix) {
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] rawData = new int[w * h];
        // i is the column and j the row, and pixels are stored row by row; with w = 300, module
        // (2, 1) goes to index 2 + 300 = 302.
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int color = Color.WHITE;
                if (matrix.get(i, j)) {
                    color = Color.BLACK;
                }
                rawData[i + (j * w)] = color;
            }
        }
        // ARGB_8888 with a stride of w matches the row-major layout of rawData.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(rawData, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private int getResColor(int color) {
        // Resolves a color resource id to its ARGB value for setColorFilter.
        return getResources().getColor(color);
    }

    private void showBack(boolean visible) {
        // Goes through mHandler, like the other view updates, instead of changing actionBar
        // directly.
        Message message = new Message();
        Bundle bundle = new Bundle();
        message.what = BACK_BUTTON_STATUS;
        bundle.putBoolean(VISIBLE, visible);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * Built without a Looper argument during field setup, so it is bound to the looper of the
     * thread that creates the activity.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH:
                    description.setText(mNpp.getDescription());
                    userNickName.setText(mNpp.getUser().getNickname());
                    String thumb = mNpp.getUser().getHeaderUrl();
                    if (thumb != null) {
                        userHeader.setImageURI(Uri.parse(thumb));
                    }
                    // Fills the play_num format string with the play count.
                    playNum.setText(String.format(getString(R.string.play_num), mNpp.getPlayNum()));
                    // Upload time is in milliseconds and is shown as year-month-day hour:minute.
                    uploadTime.setText(TimeUtils.changeMS2Time(mNpp.getUploadTime(), "yyyy-MM-dd HH:mm"));
                    break;
                case BACK_BUTTON_STATUS:
                    if (actionBar != null) {
                        boolean visible = msg.getData().getBoolean(VISIBLE);
                        actionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    break;
                case REFRESH_ATTENT:
                    addAttentionIcon.setColorFilter(
                            attentionUser ? getResColor(ATTENTED_COLOR) : getResColor(FOLLOW_COLOR));
                    attentionText.setText(attentionUser ? ATTENTED_TEXT : FOLLOW_TEXT);
                    break;
                case REFRESH_COLLECT:
                    // Checks for null before reading the favorite flag from mNpp.
                    if (mNpp != null) {
                        boolean isCollected = mNpp.isFavorite();
                        collectText.setText(isCollected ? COLLECTED_TEXT : COLLECT_TEXT);
                    }
                    break;
            }
        }
    };

    private FragmentPlay.EventListener eventListener = new FragmentPlay.EventListener() {
        @Override
        public void onFullScreenStatusChange(boolean fullscreen) {
            if (fullscreen) {
                // Fullscreen asks for landscape and leaving it asks for portrait;
                // onConfigurationChanged rebuilds the layout for the new orientation when it is
                // called.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        @Override
        public void onControllerStatusChange(boolean visible) {
            // The first controller event is ignored; later ones show or hide the landscape action
            // bar.
            if (!hideOnce) {
                hideOnce = true;
                return;
            }
            if (visible) {
                showBack(true);
            } else {
                showBack(false);
            }
        }

        @Override
        public void onStartButtonClick(boolean nppStatusIsNull) {
            // Retries the detail request without the follow check, and only when the player had no
            // npp.
            if (nppStatusIsNull)
                getNppStatus(true);
        }
    };
}
