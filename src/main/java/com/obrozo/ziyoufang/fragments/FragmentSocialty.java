/*
 * Switches the social screen between its tab lists and a search screen. The search button hides
 * all tabs and adds or shows FragmentSearch. It also sets searching and currentTab to SEARCH,
 * swaps the tab group for the title and notifies the SocialtyListener. exitSearch undoes this
 * through FragmentSearch.reset and shows the current tab again. currentTab follows tab changes
 * through PagerListener and is read back from the adapter's tab index on resume and exit.
 */
package com.obrozo.ziyoufang.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.socialty.FragmentAttentionNpp;
import com.obrozo.ziyoufang.fragments.list.socialty.FragmentHotNpp;
import com.obrozo.ziyoufang.fragments.list.socialty.FragmentLatestNpp;
import com.obrozo.ziyoufang.utils.ClickListener;
import com.obrozo.ziyoufang.utils.adapter.FragmentTabAdapter;
import com.obrozo.ziyoufang.utils.display.ControlLimit;

import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Social feed screen. FragmentTabAdapter manages three tab lists in socialty_container, and a
 * FragmentSearch created on first use shares that same container.
 */
public class FragmentSocialty extends Fragment implements View.OnClickListener,ClickListener{
    private View rootView;
    private ImageView searchButton;
    private TextView titleView;
    private FragmentTabAdapter pagerAdapter;
    private FragmentManager fragmentManager;
    private Activity activity;
    private FragmentSearch searchFragment;
    private RadioGroup tabGroup;
    private FragmentTransaction transaction;
    /**
     * True from the search button click until exitSearch; while true, onResume leaves the tabs
     * hidden.
     */
    private boolean searching = false;
    /**
     * Set by a title click and cleared one second later by TitleTimerTask, which runs on the
     * Timer's own thread.
     */
    boolean titleClicked = false;
    SocialtyTab currentTab;
    private SocialtyListener listener;

    /**
     * INVISIBLE instead of GONE keeps the title's space in the layout while the tab group is
     * shown.
     */
    private void updateTitleVisibility(){
        if(searching){
            titleView.setVisibility(View.VISIBLE);
            tabGroup.setVisibility(View.GONE);
        }else{
            titleView.setVisibility(View.INVISIBLE);
            tabGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The tab part runs even when no search is open, showing the current tab again.
     */
    public void exitSearch(){
        if(searching){
            searching = false;
            searchFragment.reset();
            updateTitleVisibility();
        }
        if(pagerAdapter != null){
            pagerAdapter.setToCurrent();
            // The adapter's tab id is used as an index into SocialtyTab, so 0 gives LATEST and 2
            // gives HOT.
            currentTab = SocialtyTab.values()[pagerAdapter.getCurrentTabId()];
        }
    }

    public void setListener(SocialtyListener listener){
        this.listener = listener;
    }

    public boolean isSearching(){
        return searching;
    }

    @Override
    public void onClick(View v) {
        if(ControlLimit.controlTooFast()){
            return;
        }
        switch (v.getId()){
            case R.id.socialty_title:
                // A second click on the title within one second acts on the current tab
                if(titleClicked){
                    // The current tab fragment is cast to PtrHandler and its refresh is started
                    // with a null frame, so every tab fragment must implement PtrHandler.
                    if(pagerAdapter != null){
                        ((PtrHandler) pagerAdapter.getCurrentFragment()).onRefreshBegin(null);
                    }
                }
                // Every click schedules its own timer without cancelling earlier ones. Clicks at 0
                // s and 0.6 s refresh; the first timer clears the flag at 1 s, so a further click
                // at 1.2 s does not.
                titleClicked = true;
                TimerTask task = new TitleTimerTask(this);
                Timer timer = new Timer();
                timer.schedule(task,1000);
                break;
            case R.id.search_btn:
                // An open transaction is reused; it is set back to null after commit.
                if(transaction == null){
                    transaction = fragmentManager.beginTransaction();
                }
                if(pagerAdapter != null){
                    pagerAdapter.hideAll();
                }
                // Created on the first open only; later opens show it again after reset hid it.
                if(searchFragment == null){
                    searchFragment = new FragmentSearch();
                    transaction.add(R.id.socialty_container,searchFragment);
                }else{
                    transaction.show(searchFragment);
                }
                transaction.commit();
                transaction = null;
                searching = true;
                currentTab = SocialtyTab.SEARCH;
                updateTitleVisibility();
                if(listener != null){
                    listener.onSearchOpened();
                }
                break;
            default:
                break;

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_socialty, container, false);
        activity = getActivity();

        searchButton = (ImageView) rootView.findViewById(R.id.search_btn);
        titleView = (TextView) rootView.findViewById(R.id.socialty_title);
        tabGroup = (RadioGroup)rootView.findViewById(R.id.socialty_tab_container);

        searchButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        fragmentManager = getFragmentManager();


        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new FragmentLatestNpp());
        fragments.add(new FragmentAttentionNpp());
        fragments.add(new FragmentHotNpp());
        // The lists are passed in the order of the first three SocialtyTab values, because tab ids
        // and positions are used as indexes into that enum.
        pagerAdapter = new FragmentTabAdapter(activity,fragments,R.id.socialty_container,tabGroup);
        pagerAdapter.setOnRadioCheckedChangedListener(new PagerListener(this));
        currentTab = SocialtyTab.LATEST;

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // An open search stays on top; the current tab is shown again only when not searching.
        if(pagerAdapter != null && !searching){
            pagerAdapter.setToCurrent();
            currentTab = SocialtyTab.values()[pagerAdapter.getCurrentTabId()];
        }
    }

    /**
     * The three tabs in pager order, then the search screen.
     */
    enum SocialtyTab{
        LATEST, ATTENTION, HOT, SEARCH
    }

    /**
     * onSearchOpened is called after the search screen is committed and the title is shown.
     */
    public interface SocialtyListener{
        void onSearchOpened();
    }

    /**
     * Ends the one-second window in which a second title click refreshes the current tab.
     */
    static class TitleTimerTask extends TimerTask{
        private final FragmentSocialty fragment;

        TitleTimerTask(FragmentSocialty fragment){
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.titleClicked = false;
        }
    }

    /**
     * Keeps currentTab in step with the tab the user checks.
     */
    static class PagerListener implements FragmentTabAdapter.OnRadioCheckedChangedListener{
        private final FragmentSocialty fragment;

        PagerListener(FragmentSocialty fragment){
            this.fragment = fragment;
        }

        @Override
        public void onCheckedChanged(int checkedId, int position) {
            fragment.currentTab = SocialtyTab.values()[position];
        }
    }
}
