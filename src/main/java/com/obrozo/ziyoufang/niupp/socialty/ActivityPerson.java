/*
 * Shows a user profile passed in the intent as "userbean". The profile views live in a header view
 * given to a FragmentPerson list. For another user, refresh first asks the server for the follow
 * relation and then calls refreshPerson inline. For the current user, the follow icon is hidden
 * and refreshPerson runs the profile request on a new single-thread executor. Network callbacks
 * store the results in the userInfo and isAttention fields and post messages to mHandler, which
 * updates the views. A tap on the follow icon sends a follow or cancel request according to
 * isAttention, and message 1 then recolours the icon.
 */
package com.obrozo.ziyoufang.niupp.socialty;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.FragmentPerson;
import com.obrozo.ziyoufang.niupp.BaseActivity;
import com.obrozo.ziyoufang.niupp.user.ActivityFans;
import com.obrozo.ziyoufang.niupp.user.ActivityFollow;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.beans.UserBean;
import com.obrozo.ziyoufang.utils.display.ControlLimit;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Shows a user's profile.
 * Checks the follow relation to the user (through {@link #refresh})
 * and lets the current user follow or unfollow them.
 */
public class ActivityPerson extends BaseActivity implements View.OnClickListener, NetString {

    private static final int MAN = R.drawable.man_icon;
    private static final int WOMAN = R.drawable.woman_icon;
    /**
     * The colour filter put on the follow icon while the shown user is followed.
     */
    private static final int FOLLOWED_COLOR = R.color.secondary_text_color;
    private TextView personNickname, personAttentionNum, personFansNum, personSignature;
    private ImageView personAttentImage, userSex;
    /**
     * isAttention is true while the current user follows the shown user. self is true when the
     * shown user equals the one from Settings.
     */
    private boolean isAttention, self;
    private SimpleDraweeView personHeadImage;
    private UserBean userInfo;
    private View topView;
    /**
     * Slot 0 holds the follow-check request handle and slot 1 holds the profile-load task.
     */
    private Runnable[] runnables = new Runnable[2];

    @Override
    public String getActivityName() {
        return "ActivityNewPerson";
    }

    /**
     * what 0 means the profile was loaded, and arg1 is 0 when the user is followed, which greys the
     * follow icon; a tap on it then unfollows. what 1 means the follow state changed. Both run on
     * the thread that created this handler.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (userInfo != null) {
                        personNickname.setText(userInfo.getNickname());
                        personSignature.setText(userInfo.getSignature());
                        personAttentionNum.setText("" + userInfo.getFollowNum());
                        personFansNum.setText("" + userInfo.getFollowedNum());
                        userSex.setImageResource(userInfo.getSex() == 1 ? MAN : WOMAN);
                        String url = userInfo.getHeaderUrl();
                        if (url != null && !url.isEmpty()) {
                            personHeadImage.setImageURI(Uri.parse(url));
                        }
                    }
                    // Any nonzero arg1 leaves the filter as it is, so this message can grey the
                    // icon but never clears it.
                    if (msg.arg1 == 0) {
                        personAttentImage.setColorFilter(getResources().getColor(FOLLOWED_COLOR));
                    }
                    break;
                case 1:
                    if (isAttention) {
                        personAttentImage.setColorFilter(getResources().getColor(FOLLOWED_COLOR));
                    } else {
                        personAttentImage.clearColorFilter();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle onSaveInstance) {
        super.onCreate(onSaveInstance);
        // Fresco must be initialized before any SimpleDraweeView is inflated, and findView
        // inflates one into the header.
        Fresco.initialize(this);
        setContentView(R.layout.activity_person);
        userInfo = getIntent().getParcelableExtra("userbean");
        // The intent must carry "userbean", because userInfo is dereferenced here and in every
        // later step.
        self = userInfo.equals(Settings.getUserInfo());
        setLeftImageVisible(true);
        setLeftOnClickListener(this);
        setCenterText(userInfo.getNickname());
        findView();
        setView();
        setFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing queued messages 0 and 1 drops view updates that have not yet been handled.
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);

        if (runnables != null) {
            // Only the follow-check request is passed to NIUHttpRequest.stop. The profile task in
            // slot 1 is not stopped.
            NIUHttpRequest.stop(runnables[0]);
        }
        runnables = null;
    }

    private void findView() {
        // The header is inflated without a parent because setFragment hands it to FragmentPerson
        // to attach.
        topView = LayoutInflater.from(this).inflate(R.layout.top_view_person_fragment, null);
        personNickname = (TextView) topView.findViewById(R.id.user_name);
        userSex = (ImageView) topView.findViewById(R.id.user_sex);
        personSignature = (TextView) topView.findViewById(R.id.user_signature);
        personHeadImage = (SimpleDraweeView) topView.findViewById(R.id.user_header);
        personAttentImage = (ImageView) topView.findViewById(R.id.attention_icon);
        personAttentionNum = (TextView) topView.findViewById(R.id.user_follow_num);
        personFansNum = (TextView) topView.findViewById(R.id.user_fans_num);
    }

    private void setView() {
        personAttentImage.setOnClickListener(this);
        topView.findViewById(R.id.user_follow).setOnClickListener(this);
        topView.findViewById(R.id.user_fans).setOnClickListener(this);
        // Your own profile has nothing to follow. It skips the relation check, so isAttention
        // stays false.
        if (self) {
            personAttentImage.setVisibility(View.GONE);
            refreshPerson(true);
        } else {
            refresh();
        }
    }

    private void setFragment() {
        getFragmentManager().beginTransaction().add(R.id.person_fragment,
                FragmentPerson.newInstance(userInfo.getUserId()).withHeaderView(topView, false))
                .commit();
    }

    @Override
    public void onClick(View v) {
        if (ControlLimit.controlTooFast()) {
            return;
        }
        switch (v.getId()) {
            // The id of the base activity's action-bar left image, enabled in onCreate.
            case R.id.action_bar_left_image:
                onBackPressed();
                break;

            case R.id.user_follow:
                Intent followActivity = new Intent(this, ActivityFollow.class);
                followActivity.putExtra("userId", userInfo.getUserId());
                followActivity.putExtra("nickname", userInfo.getNickname());
                startActivity(followActivity);
                break;

            case R.id.user_fans:
                Intent fansActivity = new Intent(this, ActivityFans.class);
                fansActivity.putExtra("userId", userInfo.getUserId());
                fansActivity.putExtra("nickname", userInfo.getNickname());
                startActivity(fansActivity);
                break;

            case R.id.attention_icon:
                doAttent();
                break;
        }
    }

    /**
     * to refresh user attention and user own info
     */
    private void refresh() {
        runnables[0] = NIUHttpRequest.get("http://api.service.example/api/follow/check" +
                        "?userFollowId=" + userInfo.getUserId(),
                new NIUHttpRequest.RequestListener() {
                    @Override
                    public void requestSuccess(Object response) {
                        if (response instanceof JSONObject) {
                            String relation = ((JSONObject) response).optString("relation");
                            isAttention = relation.equals("followed");
                            // Passing false runs the profile request directly on whichever thread
                            // delivers this callback, so the profile loads only after the relation
                            // is known.
                            refreshPerson(false);
                        }
                    }

                    @Override
                    public void requestFail(ErrorInfo errorInfo) {
                        // On failure no profile load follows, so the header keeps only what the
                        // intent's UserBean did not fill in.
                        alert(errorInfo);
                    }
                });
    }

    /**
     * Refresh the person info.
     *
     * @param thread whether to run the task on a new background thread.
     */
    private void refreshPerson(boolean thread) {
        runnables[1] = new Runnable() {
            @Override
            public void run() {
                // Read when the task runs, not when it is created. 0 tells the handler to grey the
                // follow icon.
                final int attentionImgId = isAttention ? 0 : R.drawable.add_attention_icon;
                NIUHttpRequest.getInThread("http://api.service.example/api/user" +
                                "?userId=" + userInfo.getUserId(),
                        new NIUHttpRequest.RequestListener() {
                            @Override
                            public void requestSuccess(Object response) {
                                if (response instanceof JSONObject) {
                                    JSONObject jo = (JSONObject) response;
                                    // userInfo is replaced on the callback thread, and the handler
                                    // reads it later on its own thread.
                                    userInfo = new UserBean(jo);
                                    Message m = new Message();
                                    // For example, if isAttention is true when the task runs, arg1
                                    // is 0 and the handler greys the icon. Otherwise arg1 carries
                                    // the drawable id and the icon is left unchanged.
                                    m.arg1 = attentionImgId;
                                    m.what = 0;
                                    mHandler.sendMessage(m);
                                }
                            }

                            @Override
                            public void requestFail(ErrorInfo errorInfo) {
                                alert(errorInfo);
                            }
                        });
            }
        };
        if (thread) {
            // Each call creates a new single-thread executor, which is never shut down here.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(runnables[1]);
        } else {
            runnables[1].run();
        }
    }

    /**
     * Follow or unfollow the shown user.
     */
    private void doAttent() {
        Map<String, String> map = new HashMap<>();
        map.put("userFollowId", "" + userInfo.getUserId());
        // The current flag picks the endpoint. For example, when the user is already followed,
        // this posts to follow/cancel, and on success the flag becomes false and message 1 clears
        // the filter.
        if (isAttention) {
            // The returned request handle is not stored, so onDestroy cannot stop follow or cancel
            // requests.
            NIUHttpRequest.post("http://api.service.example/api/follow/cancel", map,
                    new NIUHttpRequest.RequestListener() {
                        @Override
                        public void requestSuccess(Object response) {
                            alert(getString(R.string.cancel_follow_success));
                            isAttention = false;
                            mHandler.sendEmptyMessage(1);
                        }

                        @Override
                        public void requestFail(ErrorInfo errorInfo) {
                            alert(errorInfo);
                        }
                    });
        } else {
            NIUHttpRequest.post("http://api.service.example/api/follow", map,
                    new NIUHttpRequest.RequestListener() {
                        @Override
                        public void requestSuccess(Object response) {
                            alert(getString(R.string.follow_success));
                            // The flag changes only after the server replies with success, so a
                            // failed request leaves both the state and the icon as they were.
                            isAttention = true;
                            mHandler.sendEmptyMessage(1);
                        }

                        @Override
                        public void requestFail(ErrorInfo errorInfo) {
                            alert(errorInfo);
                        }
                    });
        }
    }
}
