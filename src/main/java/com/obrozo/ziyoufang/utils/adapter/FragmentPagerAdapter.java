/*
 * Lets a ViewPager page android.app.Fragments. instantiateItem and destroyItem gather their add,
 * attach and detach calls into one transaction per update. finishUpdate commits that transaction
 * and runs it at once. setPrimaryItem gives the menu and the user-visible hint to the current page
 * only.
 */
package com.obrozo.ziyoufang.utils.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter over android.app.Fragment for the support ViewPager. Each page's fragment is
 * added once under a tag made of the pager id and the position; pages leaving the pager's range
 * are detached (kept in the manager) and attached again when they come back.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction;
    /**
     * The page whose menu and visible hint are on; every other page has them turned off when it is
     * made.
     */
    private Fragment mCurrentPrimaryItem;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * The fragment for a position; called only when no fragment for it was added yet.
     */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) mCurTransaction = mFragmentManager.beginTransaction();
        // For pager id 7 and position 2 the tag is "pager:7:2", so two pagers in one manager never
        // share a page, and a restored page is found again by its tag.
        String tag = "pager:" + container.getId() + ":" + position;
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment, tag);
        }
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) mCurTransaction = mFragmentManager.beginTransaction();
        // detach drops the view but keeps the fragment and its state in the manager, which is why
        // instantiateItem can find it by tag.
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // commitAllowingStateLoss lets paging go through after the state was saved.
            // executePendingTransactions applies the changes now, so the page views exist when the
            // pager looks for them.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is its fragment's view, which exists once finishUpdate has run the
        // transaction.
        return ((Fragment) object).getView() == view;
    }
}
