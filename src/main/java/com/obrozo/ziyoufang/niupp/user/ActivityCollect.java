/*
 * Shows the user's favorites: a swipe-back page with the custom title bar and a FragmentCollect
 * hosted in favorite_container.
 */
package com.obrozo.ziyoufang.niupp.user;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.user.FragmentCollect;
import com.obrozo.ziyoufang.niupp.SwipeBackActivity;
import com.obrozo.ziyoufang.utils.ClickListener;

public class ActivityCollect extends SwipeBackActivity implements ClickListener {
    private FragmentTransaction transaction;
    private FragmentManager fragmentManager;
    private FragmentCollect collectFragment;

    @Override
    public String getActivityName() {
        return "ActivityCollect";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title must be requested before super.onCreate and setContentView add any
        // content, or the window rejects the request.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);
        // Installs the title layout. The title setters below need it because their views are
        // looked up there.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.action_bar_layout);
        setHeaderText("我的收藏");
        setLeftTitle("个人");

        fragmentManager = getFragmentManager();
        // A recreated instance gets its restored fragment back from the container and shows it; only
        // a first start adds a fresh fragment.
        collectFragment = (FragmentCollect) fragmentManager.findFragmentById(R.id.favorite_container);
        // transaction is still null on each onCreate of a new instance, so a fresh transaction is
        // begun and committed once.
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        if (collectFragment == null) {
            collectFragment = new FragmentCollect();
            transaction.add(R.id.favorite_container, collectFragment);
        } else {
            transaction.show(collectFragment);
        }
        transaction.commit();
    }

    @Override
    public void onTitleBackClick(View view) {
        onBackPressed();
    }
}
