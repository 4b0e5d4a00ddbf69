/*
 * Guide screen showing one full-screen image per entry of guideResourceId in a vertical pager,
 * with a button on every page. The pager's page listener keeps index current. Tapping a button
 * moves to the next page, and on the last page opens the main screen if settings exist, or the
 * login screen if the guide was started by ActivityLoad. The static inGuide flag is true from
 * onCreate until onDestroy, and onCreate also calls Settings.runInThisDevice.
 */
package com.obrozo.ziyoufang.niupp.begin;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.ActivityMain;
import com.obrozo.ziyoufang.niupp.BaseActivity;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.view.scoll.PagerAdapter;
import com.obrozo.ziyoufang.view.scoll.VerticalViewPager;

import java.util.ArrayList;

public class ActivityGuide extends BaseActivity implements View.OnClickListener {

    /**
     * Page images; count is taken from this array's length, so each added entry adds a page.
     */
    private int[] guideResourceId = new int[]{R.drawable.guide1, R.drawable.guide2,
            R.drawable.guide3, R.drawable.guide4};

    private VerticalViewPager viewPager;
    private ArrayList<View> guideViews;
    /**
     * index is updated only by onPageSelected and starts at page 0.
     */
    private int index = 0, count = guideResourceId.length;

    private String parentName;

    public static boolean inGuide = false;

    @Override
    public String getActivityName() {
        return "ActivityGuide";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inGuide = true;
        // "ActivityLoad" when started from the splash screen; null otherwise.
        parentName = getIntent().getStringExtra("parent_name");
        Fresco.initialize(this);
        setContentView(R.layout.activity_guide);
        initGuideViews();
        viewPager = (VerticalViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new Adapter());
        viewPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                index = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        Settings.runInThisDevice();
    }

    private void initGuideViews() {
        guideViews = new ArrayList<View>();

        LayoutInflater inflater = LayoutInflater.from(this);
        View view;
        SimpleDraweeView image;
        View button;
        for (int i = 0; i < count; i++) {
            // Inflated without a parent; the adapter attaches and detaches each view.
            view = inflater.inflate(R.layout.guide_view, null);
            image = (SimpleDraweeView) view.findViewById(R.id.guide_background);
            button = view.findViewById(R.id.guide_button);
            button.setOnClickListener(this);
            // The drawable is shown as the drawee's placeholder image.
            image.getHierarchy().setPlaceholderImage(guideResourceId[i]);
            guideViews.add(view);
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, ActivityMain.class);
        startActivity(intent);
        finish();
    }

    private void openLoginActivity() {
        Intent intent = new Intent(this, ActivityLogin.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        inGuide = false;
    }

    @Override
    public void onClick(View v) {
        // With 4 pages, a tap on index 3 gives 3 + 1 >= 4 and leaves the guide; on index 1 it
        // scrolls to page 2 with animation. On the last page, with no settings and a parent other
        // than ActivityLoad, the tap does nothing.
        if (index + 1 >= count) {
            if (Settings.hasSetting()) {
                openMainActivity();
            } else {
                if (parentName != null && parentName.equals("ActivityLoad")) {
                    openLoginActivity();
                }
            }
        } else {
            viewPager.setCurrentItem(index + 1, true);
        }
    }

    /**
     * Serves the prebuilt guideViews; instantiateItem returns the view itself, so isViewFromObject
     * compares by identity.
     */
    private class Adapter extends PagerAdapter {

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = guideViews.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(guideViews.get(position));
        }
    }
}
