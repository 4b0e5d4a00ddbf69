/*
 * Hosts FragmentComments for the intent's "nppId" under a title bar. The bar's back button closes
 * the screen, and its left text is the caller's PARENT_NAME extra.
 */
package com.obrozo.ziyoufang.niupp.socialty;

import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.comment.FragmentComments;
import com.obrozo.ziyoufang.niupp.BaseActivity;

/**
 * The comments of one npp, opened from a list row. The back button is titled with the screen the
 * user came from ("parent_name").
 */
public class ActivityComment extends BaseActivity {

    @Override
    public String getActivityName() {
        return "ActivityComment";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The comment rows hold SimpleDraweeViews.
        Fresco.initialize(this);
        setContentView(R.layout.activity_comment);
        setBackOnPressLeft();
        setLeftImageVisible(true);
        setLeftTextVisible(true);
        setLeftText(getIntent().getStringExtra(PARENT_NAME));
        setCenterText(getString(R.string.comment));
        // A re-created activity gets its fragment back from the saved state, so adding it again
        // would show two lists. A missing "nppId" extra reaches the fragment as -1.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.comment_container, FragmentComments.newInstance(getIntent().getLongExtra("nppId", -1)))
                    .commit();
        }
    }
}
