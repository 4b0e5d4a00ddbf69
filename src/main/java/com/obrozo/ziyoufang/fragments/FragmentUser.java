/*
 * Shows the signed-in user's profile header (avatar, sex icon, name, signature, follow, fan,
 * published, collected and not-published counts) above a four-page pager with a sliding underline.
 * setView first fills the header from the user cached in Settings, then builds the pager and sizes
 * the underline. Whenever the fragment becomes visible, getUserInfo fetches the user from the
 * server. On success it replaces userInfo, stores it in Settings, saves the header image and
 * recounts not-published items, then redraws the header on the UI thread. The gettingInfo flag
 * keeps requests from overlapping, and destroyRunnable stops the pending one.
 */
package com.obrozo.ziyoufang.fragments;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.user.FragmentAlbum;
import com.obrozo.ziyoufang.fragments.list.user.FragmentCollect;
import com.obrozo.ziyoufang.fragments.list.user.FragmentMyNpp;
import com.obrozo.ziyoufang.fragments.list.user.FragmentNotUpload;
import com.obrozo.ziyoufang.niupp.user.ActivityFans;
import com.obrozo.ziyoufang.niupp.user.ActivityFollow;
import com.obrozo.ziyoufang.niupp.user.ActivityUserInfo;
import com.obrozo.ziyoufang.utils.CommonString;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.adapter.FragmentPagerAdapter;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.beans.SelfBean;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.display.ControlLimit;
import com.obrozo.ziyoufang.utils.display.DisplayUtils;
import com.obrozo.ziyoufang.utils.file.FileUtils;
import com.obrozo.ziyoufang.utils.file.UserHeaderUtils;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * description:the fragment shows the own of current user.
 */
public class FragmentUser extends BaseFragment implements View.OnClickListener, NetString, CommonString {
    /**
     * refresh picks MAN_RES only when getSex() returns 1; any other value shows WOMAN_RES.
     */
    private static final int MAN_RES = R.drawable.man_icon, WOMAN_RES = R.drawable.woman_icon;
    private SelfBean userInfo;
    private SimpleDraweeView userHeader;
    private TextView usernameTV, userSignatureTV;
    private TextView userFollowNumTV, userFansNumTV;
    private ImageView sexIV;
    /**
     * Handle of the latest user-info request, kept so destroyRunnable can pass it to
     * NIUHttpRequest.stop.
     */
    private Runnable runnable;
    private TextView publishNumTV, collectNumTV, notPublishNumTV;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private View lineView;
    /**
     * lineWidth is the width of one tab's underline in pixels. notPublishNum counts server items
     * whose id matches a local audio file name, and refresh displays it.
     */
    private int lineWidth,notPublishNum;
    /**
     * Set when a user-info request starts and cleared in both callbacks, so a second getUserInfo
     * call made meanwhile does nothing.
     */
    private boolean gettingInfo = false;

    @Override
    protected void destroyRunnable() {
        NIUHttpRequest.stop(runnable);
        runnable = null;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_user;
    }

    @Override
    protected void findView(View view) {
        userHeader = (SimpleDraweeView) view.findViewById(R.id.user_header);
        usernameTV = (TextView) findViewById(R.id.user_name);
        userSignatureTV = (TextView) findViewById(R.id.user_signature);
        userFollowNumTV = (TextView) findViewById(R.id.user_follow_num);
        userFansNumTV = (TextView) findViewById(R.id.user_fans_num);
        publishNumTV = (TextView) findViewById(R.id.publish_num);
        notPublishNumTV = (TextView) findViewById(R.id.not_publish_num);
        collectNumTV = (TextView) findViewById(R.id.collect_num);
        sexIV = (ImageView) findViewById(R.id.user_sex);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        lineView = findViewById(R.id.tab_bottom_line);
    }

    @Override
    protected void setView(View view) {
        final View container = findViewById(R.id.info_container);
        container.setOnClickListener(this);
        userHeader.setOnClickListener(this);
        findViewById(R.id.user_follow).setOnClickListener(this);
        findViewById(R.id.user_fans).setOnClickListener(this);
        findViewById(R.id.publish).setOnClickListener(this);
        findViewById(R.id.not_publish).setOnClickListener(this);
        findViewById(R.id.collect).setOnClickListener(this);
        findViewById(R.id.album).setOnClickListener(this);

        // The cached user is shown at once so the header is filled before the network reply
        // arrives; refresh dereferences it, so Settings must hold a user here.
        userInfo = Settings.getUserInfo();
        refresh();
        // Must run before the width calculation below, which divides by fragments.size().
        setFragments();//set fragment and adapter and listener which binds to pager view

        // Underline width is screen width minus a 16.6dp margin, split evenly over the pages. E.g.
        // a 1080 px screen where dipTopx returns 50 gives (1080 - 50) / 4 = 257 with integer
        // division.
        lineWidth = Settings.getScreenSize().x - DisplayUtils.dipTopx(parentActivity, 16.6F);
        lineWidth /= fragments.size();
        ViewGroup.LayoutParams params = lineView.getLayoutParams();
        params.width = lineWidth;
        lineView.setLayoutParams(params);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Coming back from hidden triggers a fresh fetch of the user data.
        if (!hidden) {
            getUserInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs while the fragment is hidden, so the isVisible check avoids fetching
        // for a hidden page.
        if (isVisible()) {
            getUserInfo();
        }
    }

    @Override
    public void onClick(View v) {
        // When controlTooFast returns true the tap is ignored.
        if (!ControlLimit.controlTooFast()) {
            switch (v.getId()) {
                case R.id.info_container:
                    Intent i = new Intent(parentActivity, ActivityUserInfo.class);
                    parentActivity.startActivity(i);
                    break;
                case R.id.user_follow:
                    Intent followActivity = new Intent(parentActivity, ActivityFollow.class);
                    parentActivity.startActivity(followActivity);
                    break;
                case R.id.user_fans:
                    Intent fansActivity = new Intent(parentActivity, ActivityFans.class);
                    parentActivity.startActivity(fansActivity);
                    break;
                // Page indices follow the order fragments are added in setFragments (0 own, 1 not
                // uploaded, 2 collected, 3 album); reordering that list changes what these tabs
                // open.
                case R.id.publish:
                    viewPager.setCurrentItem(0,true);
                    break;
                case R.id.not_publish:
                    viewPager.setCurrentItem(1,true);
                    break;
                case R.id.collect:
                    viewPager.setCurrentItem(2,true);
                    break;
                case R.id.album:
                    viewPager.setCurrentItem(3,true);
                    break;
            }
        }
    }

    /**
     * set the fragment adaper and on page change listener
     */
    private void setFragments() {
        fragments = new ArrayList<>();
        fragments.add(new FragmentMyNpp());
        fragments.add(new FragmentNotUpload());
        fragments.add(new FragmentCollect());
        // The album page is built with the user read from Settings at this moment, not with a
        // later server reply.
        fragments.add(FragmentAlbum.newInstance(Settings.getUserInfo()));

        FragmentAdapter adapter = new FragmentAdapter(getFragmentManager());
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (lineView != null) {
                    // Slides the underline under the selected tab in 300 ms; with lineWidth 257,
                    // page 2 moves it to 514 px.
                    ObjectAnimator.ofFloat(lineView, "translationX", lineWidth * position).setDuration(300).start();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * set the user info to the view
     */
    private void refresh() {
        userHeader.setImageURI(Uri.parse(userInfo.getHeaderUrl()));
        int sexRes = userInfo.getSex() == 1 ? MAN_RES : WOMAN_RES;
        sexIV.setImageResource(sexRes);
        usernameTV.setText(userInfo.getNickname());
        userSignatureTV.setText(userInfo.getSignature());
        // The empty-string prefix turns the int into text; TextView.setText(int) would read a bare
        // int as a string resource id.
        userFollowNumTV.setText("" + userInfo.getFollowNum());
        userFansNumTV.setText("" + userInfo.getFollowedNum());
        publishNumTV.setText("" + userInfo.getNppNum());
        collectNumTV.setText("" + userInfo.getFavoriteNum());
        // Shows whatever getNotUploadNppData last counted, or 0 before any count.
        notPublishNumTV.setText("" + notPublishNum);
    }

    /**
     * get the user info from server
     */
    private void getUserInfo() {
        if (!gettingInfo) {
            gettingInfo = true;
            String tempAccessToken = Settings.getAccessToken();
            // A missing or empty token opens the re-login prompt; execution still continues to the
            // request below.
            if (tempAccessToken == null || tempAccessToken.isEmpty())
                alertRelogin();
            runnable = NIUHttpRequest.get("http://api.appserver.example/api/user",
                    new NIUHttpRequest.RequestListener() {
                        @Override
                        public void requestSuccess(Object json) {
                            if (json instanceof JSONObject) {
                                JSONObject jo = (JSONObject) json;
                                userInfo = new SelfBean(jo);
                                // The fresh user is stored before the header image is saved and
                                // the not-published count runs.
                                Settings.putUserInfo(userInfo);//save user locally
                                UserHeaderUtils.saveUserHeader(parentActivity);
                                // Called before the refresh is posted, so the redraw below picks
                                // up the value counted here.
                                getNotUploadNppData();
                                // The callback may run off the main thread, so view updates are
                                // posted to the UI thread.
                                parentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refresh();
                                    }
                                });
                            } else
                                alert(getString(R.string.wrong_data));
                            // Reached on both the valid and the wrong-data path, so a bad reply
                            // does not block later fetches.
                            gettingInfo = false;
                        }

                        @Override
                        public void requestFail(ErrorInfo errorInfo) {
                            gettingInfo = false;
                            alert(errorInfo);
                        }
                    });
        }
    }

    private void getNotUploadNppData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", "1");
        params.put("offset", "-1");
        params.put("limit", "-1");
        params.put("beginTime", "-1");
        params.put("endTime", "-1");
        params.put("userId", String.valueOf(userInfo.getUserId()));
        // When the local audio list is null the whole count is skipped and notPublishNum keeps its
        // previous value.
        List<String> audios = FileUtils.getInstance().getAudioListInThread();
        if (audios != null) {
            final List<String> audioName = new ArrayList<>();
            for (String s : audios) {
                // Keeps the part before the first dot, e.g. "123.amr" becomes "123", to compare
                // with item ids.
                audioName.add(s.split("\\.")[0]);
            }
            // Reset before the request; if it fails or returns something other than an array, the
            // count stays 0.
            notPublishNum = 0;

            NIUHttpRequest.getInThread("http://api.appserver.example/api/npp/getAbortNpp"
                    + NIUHttpRequest.getParamsByMap(params), new NIUHttpRequest.RequestListener() {
                @Override
                public void requestSuccess(Object json) {
                    if (json instanceof JSONArray) {
                        JSONArray ja = (JSONArray) json;
                        for (int i = 0, len = ja.length(); i < len; i++) {
                            NppBean npp = new NppBean(ja.optJSONObject(i));
                            // An item counts only if a local file has the same base name as its
                            // id, e.g. id 123 with a local "123.amr".
                            if (audioName.contains("" + npp.getNppId())) {
                                notPublishNum++;
                            }
                        }
                    }
                }

                @Override
                public void requestFail(ErrorInfo errorInfo) {

                }
            });

        }

    }

    private void alertRelogin() {
        // Alert with only a message and a confirm action; confirming closes the alert and opens
        // the login screen.
        ActivityUITool.appearNppAlert(
                parentActivity,
                null,
                getString(R.string.please_re_login),
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityUITool.disappearNppAlert();
                        ActivityUITool.startLogin(parentActivity);
                    }
                });
    }

    /**
     * Serves the fixed fragments list in order, so pager positions match the indices used in
     * onClick.
     */
    private class FragmentAdapter extends FragmentPagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
