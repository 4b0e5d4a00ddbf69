/*
 * Lets the user type a live key, fetches that key's stream address from a server and plays it in a
 * fragment that replaces the key input area. A tap on the OK button or the IME "Go" action calls
 * getAddress, which calls getLiveAddress. On success the callback appends a query flag to the
 * address and calls showLive, which adds a FragmentLive on the UI thread. The flags showKey and
 * fullscreen decide what back does. A fullscreen request from the player asks for landscape, and
 * onConfigurationChanged then moves the same fragment into the view tree for the new orientation.
 */
package com.obrozo.ziyoufang.niupp.socialty;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.play.FragmentLive;
import com.obrozo.ziyoufang.fragments.play.FragmentPlay;
import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.display.ControlLimit;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;

import java.util.HashMap;

import org.json.JSONObject;

public class ActivityLive extends Activity implements ActivityString {

    private static final String LIVE_ADDRESS = "liveAddress";
    private static final String LIVE_API = "npp/getLiveByLiveKey";
    private static final String KEY = "liveKey";
    private static final String NO_NAVBAR = "&navbar=false";
    /**
     * mKey is the text that was sent as the "liveKey" parameter, and mAddress is the address
     * returned for it with NO_NAVBAR appended.
     */
    private String mKey, mAddress;
    private FragmentManager manager;
    private FragmentLive playFragment;
    private EditText editLiveKey;
    private Button okButton;
    private ActivityLive mActivity;
    private ViewGroup container;
    private ImageView backButton;
    /**
     * showKey is true while the key input container is visible. fullscreen is true after a change
     * to landscape has been handled.
     */
    private boolean showKey = true, fullscreen = false;
    /**
     * Set while a request is in flight so that repeated taps don't start a second request. Every
     * callback path resets it.
     */
    private volatile boolean gettingLive = false;
    /**
     * The handle returned by NIUHttpRequest.post. onDestroy passes it to NIUHttpRequest.stop.
     */
    private Runnable runnable;
    /**
     * The portrait layout is kept so that returning from landscape restores the same views,
     * including the typed key. Landscape inflates a fresh layout instead.
     */
    private View portrailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivity = this;
        super.onCreate(savedInstanceState);
        portrailView = LayoutInflater.from(this).inflate(R.layout.activity_live, null);
        setContentView(portrailView);
        backButton = (ImageView) findViewById(R.id.back_button);
        container = (ViewGroup) findViewById(R.id.live_container);
        editLiveKey = (EditText) findViewById(R.id.live_key);
        okButton = (Button) findViewById(R.id.live_ok);

        // onClickListener is an instance-field initializer, so it is already assigned when
        // onCreate runs even though it is declared further down.
        backButton.setOnClickListener(onClickListener);
        okButton.setOnClickListener(onClickListener);
        editLiveKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Go action is handled. It returns false when a request was started and
                // true when the key was too short.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (getAddress()) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 获取直播信息
     */
    private synchronized void getLiveAddress() {
        // The synchronized method and the volatile flag together let only one request start until
        // a callback clears the flag.
        if (!gettingLive) {
            gettingLive = true;
            editLiveKey.clearFocus();
            // The progress dialog is shown before the request and is given 5000 and no listener.
            ActivityUITool.appearProgressDialogCancleWith(mActivity, 5000, null);
            HashMap<String, String> param = new HashMap<>();
            param.put(KEY, mKey);
            runnable = NIUHttpRequest.post("http://api.service.example/api/" + LIVE_API, param,
                    new NIUHttpRequest.RequestListener() {
                @Override
                public void requestSuccess(Object response) {
                    if (response instanceof JSONObject) {
                        JSONObject jo = (JSONObject) response;
                        // optString yields an empty string when "liveAddress" is absent, so a
                        // reply without it still goes on to showLive.
                        mAddress = jo.optString(LIVE_ADDRESS);
                        modifyAddress();
                        showLive();
                        gettingLive = false;
                        return;
                    }
                    // Any reply that is not a JSONObject is reported in the same way as error code
                    // 1, the "no live" alert.
                    requestFailed("error_code_1");
                    gettingLive = false;
                }

                @Override
                public void requestFail(ErrorInfo errorInfo) {
                    if (errorInfo.getCode() == 1) {
                        requestFailed("error_code_1");
                    } else {
                        requestFailed(errorInfo.getErrorInfo());
                    }
                    gettingLive = false;
                }
            });
        }
    }

    /**
     * 显示隐藏输入框
     */
    private void showKey(boolean visible) {
        showKey = visible;
        // The key container and R.id.live_fragment are separate views, so hiding one makes room
        // for the player without removing the input.
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showLive() {
        // The fragment work is posted to the UI thread because fragment transactions and view
        // changes must run there. runOnUiThread runs the task at once when the caller is already
        // on that thread.
        manager = getFragmentManager();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                showKey(false);
                playFragment = FragmentLive.newInstance(mAddress);
                // Only the fullscreen event is handled. It switches the requested orientation,
                // which in turn triggers onConfigurationChanged.
                playFragment.setEventListener(new FragmentPlay.EventListener() {
                    @Override
                    public void onFullScreenStatusChange(boolean full_screen) {
                        if (full_screen) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }

                    @Override
                    public void onControllerStatusChange(boolean status) {
                    }

                    @Override
                    public void onStartButtonClick(boolean showNppButton) {
                    }
                });
                manager.beginTransaction().add(R.id.live_fragment, playFragment).commit();
            }
        };
        runOnUiThread(runnable);
    }

    /**
     * Starts loading the live stream for the entered key.
     *
     * @return false if the key is shorter than 4 characters
     */
    private boolean getAddress() {
        if (editLiveKey.getText().length() < 4) {
            return false;
        }
        mKey = editLiveKey.getText().toString();
        getLiveAddress();
        return true;
    }

    private void modifyAddress() {
        // The flag is appended to the address as a further query parameter, so "x?a=1" becomes
        // "x?a=1&navbar=false". This happens once for each successful reply.
        mAddress = mAddress + NO_NAVBAR;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // Landscape inflates a new copy of the layout. Only the back button is rewired, so
                // the key input and the OK button of the new copy have no listeners.
                setContentView(R.layout.activity_live);
                backButton = (ImageButton) findViewById(R.id.back_button);
                backButton.setOnClickListener(onClickListener);

                // The same fragment instance is moved into the new view tree. The removal is
                // executed before re-adding, because adding an instance that is still added
                // throws. With no live shown there is no fragment to move.
                if (playFragment != null) {
                    transaction.remove(playFragment);
                    transaction.commit();
                    getFragmentManager().executePendingTransactions();
                    transaction = getFragmentManager().beginTransaction();
                    transaction.add(R.id.live_fragment, playFragment);
                    transaction.commit();
                    playFragment.reload();
                }
                fullscreen = true;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                // The stored portrait view is reattached, and the fragment is moved back into its
                // R.id.live_fragment.
                setContentView(portrailView);
                if (playFragment != null) {
                /* remove old fragment */
                    transaction.remove(playFragment);
                    transaction.commit();
                    getFragmentManager().executePendingTransactions();
                /* create and add new fragment */
                    transaction = getFragmentManager().beginTransaction();
                    transaction.add(R.id.live_fragment, playFragment);
                    transaction.commit();
                    playFragment.reload();
                }
                fullscreen = false;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back has three levels. From fullscreen it only returns to portrait. While the player is
        // shown it removes the player and shows the key input again. Only from the key input does
        // it leave the activity.
        if (fullscreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (showKey) {
                super.onBackPressed();
            } else {
                // playFragment is cleared so that later orientation changes skip the fragment
                // move.
                getFragmentManager().beginTransaction().remove(playFragment).commit();
                playFragment = null;
                showKey(true);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityUITool.clearToast();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any request still pending so that its callback does not touch this destroyed
        // activity.
        NIUHttpRequest.stop(runnable);
        runnable = null;
        mActivity = null;
        playFragment = null;
        portrailView = null;

        System.gc();
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap is ignored whenever ControlLimit.controlTooFast() returns true.
            if (ControlLimit.controlTooFast()) {
                return;
            }
            switch (view.getId()) {
                case R.id.back_button:
                    onBackPressed();
                    break;

                case R.id.live_ok:
                    getAddress();
                    break;
            }
        }
    };

    /**
     * resId is either the marker string "error_code_1", a resource id, or whatever getErrorInfo
     * returned. The "no live" marker and the re-login resource id get an alert, and anything else
     * is shown as a toast.
     */
    private void requestFailed(Object resId) {
        if (resId.equals("error_code_1")) {
            makeAlert(getString(R.string.no_live), false);
        } else if (resId.equals(R.string.please_re_login)) {
            makeAlert(getString(R.string.please_re_login), true);
        } else {
            makeToast(resId);
        }
    }

    private void makeToast(Object toast) {
        ActivityUITool.makeToast(mActivity, toast);
    }

    private void makeAlert(String message, boolean relogin) {
        // Only the re-login alert has a button action, which closes the alert and opens the login
        // screen.
        if (relogin) {
            ActivityUITool.appearNppAlert(mActivity, null, message, null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityUITool.disappearNppAlert();
                            ActivityUITool.startLogin(mActivity);
                        }
                    }
            );
        } else {
            ActivityUITool.appearNppAlert(mActivity, null, message, null);
        }
    }
}
