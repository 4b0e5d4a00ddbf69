/*
 * Base activity that inflates a swipe-back layout and attaches it to itself, adds slide animations
 * when it starts another screen or leaves, and fills in a shared custom title bar. Subclasses set
 * their content and title layout first, then call the setters, which look up the title views the
 * first time one is needed.
 */
package com.obrozo.ziyoufang.niupp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.ClickListener;
import com.obrozo.ziyoufang.view.swipe.SwipeBackLayout;

public class SwipeBackActivity extends BaseActivity implements ClickListener {
    protected SwipeBackLayout swipeLayout;
    private TextView headerTextView;
    private TextView leftTitleView, rightTitleView;

    /**
     * All three title views are looked up at once, so whichever setter runs first fills every
     * field. The lookups only find the views after the content and the custom title layout are in
     * place.
     */
    private void initTitleViews() {
        leftTitleView = (TextView) findViewById(R.id.title_left_text);
        rightTitleView = (TextView) findViewById(R.id.title_right_text);
        headerTextView = (TextView) findViewById(R.id.header_text);
    }

    @Override
    public String getActivityName() {
        return "SwipeBackActivity";
    }

    @Override
    public String getTag() {
        return "SwipeBackActivity";
    }

    public void setLeftTitle(String title) {
        if (leftTitleView == null) {
            initTitleViews();
        }
        leftTitleView.setText(title);
    }

    public void setRightEnabled(boolean enabled) {
        if (rightTitleView == null) {
            initTitleViews();
        }
        rightTitleView.setEnabled(enabled);
    }

    public void setHeaderText(String text) {
        if (headerTextView == null) {
            initTitleViews();
        }
        headerTextView.setText(text);
    }

    public void setRightText(String text) {
        if (rightTitleView == null) {
            initTitleViews();
        }
        rightTitleView.setText(text);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs right after finishing. The returning screen enters with no animation, and this one
        // slides out to the right.
        overridePendingTransition(0, R.anim.base_slide_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base layout is inflated with no parent and attached to this activity here, before
        // subclasses call setContentView.
        swipeLayout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.base, null);
        swipeLayout.attachToActivity(this);
    }


    public void onTitleBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The started screen slides in from the right while this one stays put, the mirror of the
        // back animation.
        overridePendingTransition(R.anim.base_slide_right_in,
                R.anim.base_slide_remain);
    }
}
