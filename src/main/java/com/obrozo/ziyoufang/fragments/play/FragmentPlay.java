/*
 * Abstract base for npp player fragments that keeps one inflated view for the fragment's whole
 * life, since the instance is retained and onCreateView reuses the cached view. It wires the
 * fullscreen button and manages the control overlay: showing it starts a reusable countdown whose
 * timeUp posts message 0 to uiHandler, which hides the overlay. State changes go to an
 * EventListener set by the host. Subclasses implement pausePlay, resumePlay and reload.
 */
package com.obrozo.ziyoufang.fragments.play;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.BaseFragment;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.time.TimerDownUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class FragmentPlay extends BaseFragment implements NetString {

    private View view;

    private View fullscreenButton;
    protected SimpleDraweeView thumbView;
    protected RelativeLayout container;
    private View controlContainer;

    protected NppBean mNpp;

    private boolean fullScreen = false;

    private TimerDownUtils autoHideContainer;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The retained instance keeps fields such as view and mNpp across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        ((ViewGroup) getView()).removeView(view);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the timer and nulls it, so a later autoHideControlContainer builds a fresh one;
        // removeMessages drops any pending hide.
        if (autoHideContainer != null) {
            autoHideContainer.clear();
        }
        autoHideContainer = null;
        uiHandler.removeMessages(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view creation restarts the auto-hide countdown.
        autoHideControlContainer();
        // The layout is inflated only on the first call; later calls return the same view.
        return view == null ? view = super.onCreateView(inflater, container, savedInstanceState) : view;
    }

    @Override
    protected void destroyRunnable() {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_play_npp;
    }

    @Override
    protected void findView(View view) {
        fullscreenButton = findViewById(R.id.fullscreen_button);
        thumbView = (SimpleDraweeView) findViewById(R.id.image);
        container = (RelativeLayout) findViewById(R.id.container);
        controlContainer = findViewById(R.id.control_container);
    }

    @Override
    protected void setView(View view) {
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    // Toggles only when a listener exists, so the flag always matches what the
                    // listener was last told.
                    fullScreen = !fullScreen;
                    eventListener.onFullScreenStatusChange(fullScreen);
                }
            }
        });
    }

    public abstract void pausePlay();

    public abstract void resumePlay();

    public abstract void reload();

    public void setNpp(NppBean npp) {
        mNpp = npp;
    }

    protected EventListener eventListener;

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /**
     * 统计播放次数
     */
    protected void logPlayNpp() {
        Map<String, String> param = new HashMap<>();
        param.put("nppId", mNpp.getNppId() + "");
        // A null listener leaves the play-count response unhandled.
        NIUHttpRequest.post("http://api.app.example/api/npp/logPlay", param, null);
    }

    protected void showControlContainer() {
        controlContainer.setVisibility(View.VISIBLE);
        if (eventListener != null) {
            eventListener.onControllerStatusChange(true);
        }
        // Each show restarts the countdown, so the controls stay up until it runs out after the
        // last show.
        autoHideControlContainer();
    }

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 0 is handled; controlContainer is checked because the message may
            // arrive before findView has set it.
            if (msg.what == 0) {
                if (controlContainer != null) {
                    controlContainer.setVisibility(View.GONE);
                }
                if (eventListener != null) {
                    eventListener.onControllerStatusChange(false);
                }
            }
        }
    };

    protected void hideControlContainer() {
        uiHandler.sendEmptyMessage(0);
    }

    protected void autoHideControlContainer() {
        if (autoHideContainer == null) {
            // The multiplex instance is created once; setClearWhenTimeUp(false) keeps it usable
            // for every later restart.
            autoHideContainer = TimerDownUtils.getMultiplexInstance();
            autoHideContainer.setClearWhenTimeUp(false);
            autoHideContainer.setCountDownListener(new TimerDownUtils.CountDownListener() {
                @Override
                public void timeUp() {
                    hideControlContainer();
                }
            });
        }
        // Each call resets the countdown to 5 and starts it again on the same instance.
        autoHideContainer.setTime(5);
        autoHideContainer.multiplexStart();
    }

    /**
     * Callbacks to the host: controller shown or hidden, fullscreen toggled, and a start request
     * that FragmentPlayWeb sends when it has no npp.
     */
    public interface EventListener {
        void onControllerStatusChange(boolean status);

        void onFullScreenStatusChange(boolean fullScreen);

        void onStartButtonClick(boolean playOrPause);

    }
}
