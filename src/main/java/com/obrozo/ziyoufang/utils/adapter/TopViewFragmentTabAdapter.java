/*
 * Adds a scrolling header view and a floating copy of the tab bar to the inherited fragment tab
 * switching. The heights of both views are taken on their first pre-draw pass. A scroll listener,
 * handed to each fragment that implements AddScrollListenerAccessor, shows the floating bar once
 * the header's bottom edge reaches that bar's height. Each floating button is tagged with its
 * index so that a click moves the checked state. addTopView and addFloatView must both run before
 * any list scrolls, because onScroll reads mTopView and floatView without null checks.
 */
package com.obrozo.ziyoufang.utils.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.RadioGroup;

import java.util.List;

public class TopViewFragmentTabAdapter extends FragmentTabAdapter {

    private View floatParent;

    private ViewGroup floatView;

    private View line;

    private View mTopView;

    /**
     * -10 marks a height not yet measured, here and in floatViewHeight. The pre-draw listeners
     * replace it once, and later passes keep that first value.
     */
    private int topViewHeight = -10;

    private int floatViewHeight = -10;

    /**
     * Only children carrying the index tag from addFloatView respond. getCurrentTabId is read to
     * uncheck the old button before setFirstTab and setToCurrent get the new index.
     */
    private final View.OnClickListener onFloatButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                int index = (Integer) tag;
                checkButtons(floatView, getCurrentTabId(), false);
                checkButtons(floatView, index, true);
                setFirstTab(index);
                setToCurrent();
            }

        }
    };

    private final AbsListView.OnScrollListener showFloatViewListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The header's bottom edge sits at topViewHeight plus its Y offset. Example: with
            // height 300 and a 48-high bar, Y = -260 puts the edge at 40, and 40 <= 48 shows the
            // bar; Y = -200 puts it at 100 and hides the bar.
            if (topViewHeight + mTopView.getY() <= floatViewHeight) {
                floatView.setVisibility(View.VISIBLE);
                if (floatParent != null) {
                    floatParent.setVisibility(View.VISIBLE);
                }
            } else {
                floatView.setVisibility(View.GONE);
                if (floatParent != null) {
                    floatParent.setVisibility(View.GONE);
                }
            }
        }
    };

    public TopViewFragmentTabAdapter(Activity context, List<Fragment> fragments,
                                     int fragmentLayoutId, RadioGroup rgs) {
        super(context, fragments, fragmentLayoutId, rgs);
    }

    public TopViewFragmentTabAdapter(Activity context, List<Fragment> fragments,
                                     int fragmentLayoutId, RadioGroup rgs, View line) {
        super(context, fragments, fragmentLayoutId, rgs, line);
    }

    public void addTopView(View topView) {
        this.mTopView = topView;
        ViewTreeObserver vto = mTopView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (topViewHeight == -10) {
                    topViewHeight = mTopView.getMeasuredHeight();
                }
                return true;
            }
        });
    }

    /**
     * Children present now are tagged 0 to count-1 in child order, so child i must stand for tab
     * i, as checkButtons assumes.
     */
    public void addFloatView(final ViewGroup floatView) {
        this.floatView = floatView;
        this.floatView.setVisibility(View.GONE);
        ViewTreeObserver vto = floatView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (floatViewHeight == -10) {
                    // The bar is gone, so no layout pass measures it: it is measured here.
                    floatView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    floatViewHeight = floatView.getMeasuredHeight();
                }
                return true;
            }
        });
        int count = this.floatView.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = this.floatView.getChildAt(i);
            v.setTag(i);
            v.setOnClickListener(onFloatButtonClickListener);
        }

        // Fragments that do not implement AddScrollListenerAccessor never drive the floating bar.
        for (Fragment fragment : fragments) {
            if (fragment instanceof AddScrollListenerAccessor) {
                ((AddScrollListenerAccessor) fragment).addOnScrollListener(showFloatViewListener);
            }
        }


    }

    public void addLineView(View v) {
        this.line = v;
        // The view must already have layout params, as it does once inflated inside a parent.
        line.getLayoutParams().width = radioWidth;
    }

    public void addFloatView(View floatParent, int floatViewId) {
        // floatViewId must name a ViewGroup inside floatParent, or the cast fails.
        this.floatView = (ViewGroup) floatParent.findViewById(floatViewId);
        addFloatView(this.floatView);

        this.floatParent = floatParent;
    }

    public void addFloatView(View floatParent, int floatViewId, int LineId) {
        addFloatView(floatParent, floatViewId);
        View v = floatParent.findViewById(LineId);
        addLineView(v);

    }


    @Override
    protected void showFragment(FragmentTransaction ft, Fragment fragment, boolean show) {
        if (show) {
            ft.show(fragment);

            if (line != null) {
                // For tab 2 with radioWidth 120, the indicator slides to translationX 240.
                ObjectAnimator.ofFloat(line, "translationX", getCurrentTabId() * radioWidth).setDuration(300).start();
            }

            if (fragment instanceof TopViewEditable) {
                TopViewEditable topViewEditable = (TopViewEditable) fragment;
                // isAddTopView guards against calling addTopView again on later switches to the
                // same fragment.
                if (!topViewEditable.isAddTopView()) {
                    topViewEditable.addTopView(mTopView);
                }
            }

        } else {
            ft.hide(fragment);
        }
    }

    /**
     * getChildAt yields null for an index out of range, so missing and non-Checkable children are
     * skipped.
     */
    private void checkButtons(final ViewGroup floatView, final int position, boolean check) {
        View v = floatView.getChildAt(position);
        if (v instanceof Checkable) {
            Checkable checkable = (Checkable) v;
            checkable.setChecked(check);
        }
    }
}
