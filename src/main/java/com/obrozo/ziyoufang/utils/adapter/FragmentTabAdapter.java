/*
 * Keeps a list of fragments in step with a RadioGroup by index: checking child i adds
 * fragments.get(i) to the content container if it is not already added, shows it, hides the other
 * added fragments, and slides an optional indicator line under the tab. The adapter registers
 * itself as the group's check listener in init, so selection drives all switching. currentTabId
 * records the last shown index, and setToCurrent restores it. fragments.get(i) is read for every
 * child index, so the list needs at least as many entries as the group has children.
 */
package com.obrozo.ziyoufang.utils.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * 用于对Fragment进行管理
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener, ActivityString {
    /**
     * Screen width divided by the tab count, in pixels. It is only set when an indicator line is
     * given and otherwise stays 0.
     */
    protected int radioWidth;
    private static final boolean DEBUG = false;
    protected List<Fragment> fragments; // 一个tab页面对应一个Fragment
    protected RadioGroup radioGroup; // 用于切换tab
    private int fragmentCount; // Fragment总数
    private FragmentManager fragmentManager; // 切换tab
    private int contentLayoutId; // Fragment所属的资源id
    /**
     * An index into fragments and into the group's children, not a view id. It starts at 0 unless
     * setFirstTab changes it.
     */
    private int currentTabId = 0; // 当前tab页索引
    private View lineView;
    /**
     * Child view ids captured once in init, in child order, so getCurrentButtonId maps an index to
     * an id. Children added to the group later are not included.
     */
    private List<Integer> buttonIds;
    private OnRadioCheckedChangedListener onRadioCheckedChangedListener;

    public FragmentTabAdapter(Activity activity, List<Fragment> fragments,
                              int contentLayoutId, RadioGroup rg, View lineView) {
        init(activity, fragments, contentLayoutId, rg, lineView);
    }

    public void setOnRadioCheckedChangedListener(OnRadioCheckedChangedListener l) {
        onRadioCheckedChangedListener = l;
    }

    public FragmentTabAdapter(Activity activity, List<Fragment> fragments, int contentLayoutId, RadioGroup rg) {
        init(activity, fragments, contentLayoutId, rg, null);
    }

    private void init(Activity activity, List<Fragment> fragments, int contentLayoutId, RadioGroup rg, View v) {
        this.fragments = fragments;
        this.radioGroup = rg;
        this.fragmentCount = rg.getChildCount();
        this.fragmentManager = activity.getFragmentManager();
        this.contentLayoutId = contentLayoutId;
        this.lineView = v;
        buttonIds = getButtonIds();
        this.radioGroup.setOnCheckedChangeListener(this);
        if (lineView != null) {
            // 指示线宽度为一个tab的宽度
            int width = Settings.getScreenSize().x;
            // Integer division: for example, a 1080-pixel-wide screen with 4 tabs gives 270, and
            // the line for tab i is later moved to 270 * i.
            radioWidth = width / fragmentCount;
            v.getLayoutParams().width = radioWidth;
        }
    }

    public void setFirstTab(int tab) {
        this.currentTabId = tab;
    }

    public void setCurrentGoToFirst() {

    }

    public int getCurrentTabId() {
        return currentTabId;
    }

    public int getCurrentButtonId() {
        return buttonIds.get(currentTabId);
    }

    public Fragment getCurrentFragment() {
        return fragments.get(currentTabId);
    }

    /**
     * 隐藏所有Fragment
     */
    public void hideAll() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (int i = 0; i < fragmentCount; i++) {
            Fragment fragment = fragments.get(i);
            ft.hide(fragment);
        }
        ft.commit();
    }

    /**
     * 删除全部Fragment
     */
    public void removeAll() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (int i = 0; i < fragmentCount; i++) {
            Fragment fragment = fragments.get(i);
            ft.remove(fragment);
        }
        ft.commit();
        radioGroup.clearCheck();
    }

    /**
     * 销毁全部Fragment
     */
    public void destroyAll() {
        // Only empties the list. No fragment transaction is made, and fragmentCount keeps its
        // value.
        fragments.clear();
    }

    /**
     * 恢复Fragment为当前tab
     */
    public void setToCurrent() {
        // There are two paths. An added but hidden fragment is simply shown again. A fragment not
        // yet added is brought in by checking its radio button, which runs onCheckedChanged to add
        // and show it. An added, visible fragment needs no action.
        Fragment f = fragments.get(currentTabId);
        if (f != null) {
            if (f.isAdded() && f.isHidden()) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                showFragment(ft, f, true);
                ft.commit();
            } else if (!f.isAdded()) {
                RadioButton rb = (RadioButton) radioGroup.getChildAt(currentTabId);
                rb.setChecked(true);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < fragmentCount; i++) {
            // Matches by comparing each child's id with checkedId. After removeAll calls
            // clearCheck, the id passed is -1, which matches no child, so nothing is switched.
            if (radioGroup.getChildAt(i).getId() == checkedId) {
                Fragment fragment = fragments.get(i);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                if (fragment == null) {

                    // A null entry ends the whole callback, so the transaction begun above is not
                    // committed and no listener fires.
                    return;
                }
                if (!fragment.isAdded()) {
                    ft.add(contentLayoutId, fragment);
                    ft.hide(fragment);
                }
                showTab(ft, i);
                ft.commit();
                if (lineView != null) {
                    // Animates over 300 ms to an absolute offset regardless of the line's starting
                    // point; for example, tab 2 with 270-pixel tabs ends at 540.
                    ObjectAnimator.ofFloat(lineView, "translationX", radioWidth * i).setDuration(300).start();
                }
                if (onRadioCheckedChangedListener != null) {
                    onRadioCheckedChangedListener.onCheckedChanged(checkedId, i);
                }
            }
        }
    }

    /**
     * This is the single point where visibility changes, so a subclass can override it to act
     * around each show and hide.
     */
    protected void showFragment(FragmentTransaction ft, Fragment f, boolean show) {
        if (show) {
            ft.show(f);
        } else {
            ft.hide(f);
        }
    }

    /**
     * 切换tab
     */
    private void showTab(FragmentTransaction ft, int idx) {
        currentTabId = idx;
        for (int i = 0; i < fragmentCount; i++) {
            Fragment fragment = fragments.get(i);
            if (idx == i) {
                showFragment(ft, fragment, true);
            } else {
                if (fragment.isAdded()) {
                    showFragment(ft, fragment, false);
                }
            }
        }
    }

    private List<Integer> getButtonIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < fragmentCount; i++) {
            ids.add(radioGroup.getChildAt(i).getId());
        }
        return ids;
    }

    public interface OnRadioCheckedChangedListener {
        void onCheckedChanged(int checkedId, int position);
    }
}
