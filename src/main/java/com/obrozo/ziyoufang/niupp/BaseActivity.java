/*
 * Base class for the app's screens: onCreate registers a receiver for the "finish_action"
 * broadcast, applies the status-bar tweak and takes a RequestAlert from a pool, and onDestroy
 * undoes the receiver and alert. Any screen can close others by sending that broadcast, either all
 * of them with "finish_all" set or only those whose getActivityName() equals the "class" extra.
 * The title-bar helpers look up the left, center and right image and text views by id on first use
 * and cache them. Subclasses must call these helpers only after setContentView has supplied a
 * layout containing those ids.
 */
package com.obrozo.ziyoufang.niupp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.CommonString;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.display.RequestAlert;
import com.obrozo.ziyoufang.utils.display.StatusBarCompat;

/**
 * @ClassName: BaseActivity
 * @Description: 基础的Activity类
 */
public abstract class BaseActivity extends Activity implements CommonString {

    /**
     * Cached title-bar views. Each stays null until its init helper finds it, and because the
     * helpers only test for null, a lookup that fails is retried on the next call.
     */
    private ImageView leftImage, centerImage, rightImage;
    private TextView leftText, centerText, rightText;

    /**
     * Taken from the pool in onCreate, released and nulled in onDestroy; alert() fetches a new one
     * if it is null.
     */
    protected RequestAlert requestAlert;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it can only finish screens that are
     * alive. For example, sending class "ActivityLogin" finishes only the screen whose
     * getActivityName() returns "ActivityLogin".
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 如果是统一finish，则finish
            if (intent.getBooleanExtra("finish_all", false)) {
                finish();
                // 类名与当前类名相同，也执行finish
            } else if (getActivityName() != null && getActivityName().equals(
                    intent.getStringExtra("class"))) {
                finish();
            }
        }
    };

    /**
     * Name compared with the broadcast's "class" extra; returning null means only a "finish_all"
     * broadcast closes this screen.
     */
    public abstract String getActivityName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("finish_action");
        // Registered before a subclass calls setContentView, and must be matched by the unregister
        // in onDestroy.
        registerReceiver(receiver, filter);
        StatusBarCompat.compat(this);
        requestAlert = RequestAlert.Pool.getRequestAlert(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears any toast through ActivityUITool each time this screen stops being visible.
        ActivityUITool.clearToast();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        if (requestAlert != null) {
            requestAlert.release();
        }
        // Nulling it lets a later alert() call fetch a fresh instance from the pool.
        requestAlert = null;
    }

    /**
     * Passes info to requestFail; callers here pass string resource ids, strings or ErrorInfo
     * objects. If the pool returns null, nothing is shown.
     */
    protected void alert(Object info) {
        if (requestAlert == null) {
            requestAlert = RequestAlert.Pool.getRequestAlert(this);
        }
        if (requestAlert != null) {
            requestAlert.requestFail(info);
        }
    }

    //====================基本的操作，左中右文字图片====================

    protected void setBackOnPressLeft() {
        // The image and text share one listener calling onBackPressed; a later
        // setLeftOnClickListener replaces it on both views.
        initLeftText();
        initLeftImage();
        //为左边的按钮添加监听事件
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        };
        leftImage.setOnClickListener(listener);
        leftText.setOnClickListener(listener);
    }

    protected void setLeftImageVisible(boolean visible) {
        initLeftImage();
        // GONE rather than INVISIBLE, so a hidden view takes no space in the bar.
        leftImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setLeftImageRes(int res) {
        initLeftImage();
        leftImage.setImageResource(res);
    }

    protected void setLeftOnClickListener(View.OnClickListener onClickListener) {
        initLeftImage();
        initLeftText();
        leftImage.setOnClickListener(onClickListener);
        leftText.setOnClickListener(onClickListener);
    }

    protected void setLeftTextVisible(boolean visible) {
        initLeftText();
        leftText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setLeftText(String leftTextStr) {
        initLeftText();
        leftText.setText(leftTextStr);
    }

    protected void setCenterImageVisible(boolean visible) {
        initCenterImage();
        centerImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setCenterTextVisible(boolean visible) {
        initCenterText();
        centerText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setCenterText(String centerTextStr) {
        initCenterText();
        centerText.setText(centerTextStr);
    }

    protected void setRightImageVisible(boolean visible) {
        initRightImage();
        rightImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setRightImageRes(int res) {
        initRightImage();
        rightImage.setImageResource(res);
    }

    protected void setRightImageOnClickListener(View.OnClickListener onClickListener) {
        initRightImage();
        rightImage.setOnClickListener(onClickListener);
    }

    protected void setRightTextVisible(boolean visible) {
        initRightText();
        rightText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setRightText(String rightTextStr) {
        initRightText();
        rightText.setText(rightTextStr);
    }

    protected void setRightTextOnClickListener(View.OnClickListener onClickListener) {
        initRightText();
        rightText.setOnClickListener(onClickListener);
    }

    /**
     * If called before the layout is set, findViewById returns null and the setter that follows
     * throws a NullPointerException.
     */
    private void initLeftImage() {
        if (leftImage == null) {
            leftImage = (ImageView) findViewById(R.id.action_bar_left_image);
        }
    }

    private void initLeftText() {
        if (leftText == null) {
            leftText = (TextView) findViewById(R.id.action_bar_left_text);
        }
    }

    private void initCenterImage() {
        if (centerImage == null) {
            centerImage = (ImageView) findViewById(R.id.action_bar_center_image);
        }
    }

    private void initCenterText() {
        if (centerText == null) {
            centerText = (TextView) findViewById(R.id.action_bar_center_text);
        }
    }

    private void initRightImage() {
        if (rightImage == null) {
            rightImage = (ImageView) findViewById(R.id.action_bar_right_image);
        }
    }

    private void initRightText() {
        if (rightText == null) {
            rightText = (TextView) findViewById(R.id.action_bar_right_text);
        }
    }

}
