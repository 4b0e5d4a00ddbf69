/*
 * Searches npps or users from one edit box and shows the selected tab's results in
 * search_container. A keyboard search action adds or shows the selected tab's result fragment and
 * sets pending. SearchHandler then polls until that fragment has built its view, and hands it the
 * trimmed text. Tab clicks change nppSelected, the highlight and which existing result fragment is
 * visible; reset removes both result fragments and hides this fragment. Focus changes on the edit
 * box move the search icon and open or close the keyboard, and the end of each icon animation sets
 * the cursor. The nested listeners hold this fragment and read and write its fields directly.
 */
package com.obrozo.ziyoufang.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.ListCallback;
import com.obrozo.ziyoufang.fragments.list.search.FragmentSearchNpp;
import com.obrozo.ziyoufang.fragments.list.search.FragmentSearchUser;
import com.obrozo.ziyoufang.utils.ClickListener;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.display.ControlLimit;

public class FragmentSearch extends Fragment implements View.OnClickListener,View.OnTouchListener,ClickListener{
    ImageView searchImage;
    EditText searchEdit;
    /**
     * Drives the delayed search. It is built in the constructor, so it binds to the Looper of the
     * thread that creates this fragment.
     */
    Handler handler;
    /**
     * Begun, filled and committed within a single call; switchResultFragment and
     * hideResultFragment set it back to null after commit.
     */
    private FragmentTransaction transaction;
    /**
     * Null until the first npp search adds it, and null again after reset; userFragment follows
     * the same rule.
     */
    FragmentSearchNpp nppFragment;
    FragmentSearchUser userFragment;
    /**
     * True from an accepted search action until SearchHandler passes the text to a result
     * fragment; while true, further search actions are swallowed.
     */
    boolean pending;
    /**
     * Both icon animations share animationListener, which tells them apart by identity to set the
     * cursor.
     */
    Animation leftAnimation;
    Animation centerAnimation;
    private TextView nppTab;
    private TextView userTab;
    private FragmentManager fragmentManager;
    private Activity activity;
    private View rootView;
    /**
     * The selected tab, true for npps; read by the search action and again on every SearchHandler
     * check.
     */
    boolean nppSelected;
    InputMethodManager inputMethodManager;

    public FragmentSearch() {
        pending = false;
        nppSelected = true;
        handler = new SearchHandler(this);
    }

    private TextView.OnEditorActionListener editorActionListener = new SearchEditorActionListener(this);



    private Animation.AnimationListener animationListener = new SearchAnimationListener(this);


    /**
     * Each branch sets the text color and background of both tabs, so the result does not depend
     * on the earlier highlight.
     */
    private void highlightTab(boolean npp){
        if(npp){
            nppTab.setTextColor(Color.WHITE);
            nppTab.setBackgroundResource(R.color.niupp_main_color);
            userTab.setTextColor(getResources().getColor(R.color.niupp_main_color));
            userTab.setBackgroundResource(R.drawable.tab_drawable);
        }else{
            userTab.setTextColor(Color.WHITE);
            userTab.setBackgroundResource(R.color.niupp_main_color);
            nppTab.setTextColor(getResources().getColor(R.color.niupp_main_color));
            nppTab.setBackgroundResource(R.drawable.tab_drawable);
        }
    }

    /**
     * Hides the given tab's result fragment if it exists. onClick passes the other tab: choosing
     * the user tab while only npp results exist hides the npp fragment and leaves no results
     * visible.
     */
    private void hideResultFragment(boolean npp){
        if(npp){
            if(nppFragment != null){
                transaction = fragmentManager.beginTransaction();
                transaction.hide(nppFragment);
                transaction.commit();
                transaction = null;
            }
        }else{
            if(userFragment != null){
                transaction = fragmentManager.beginTransaction();
                transaction.hide(userFragment);
                transaction.commit();
                transaction = null;
            }
        }
    }

    /**
     * Hides the other tab's fragment and adds or shows the chosen one in a single transaction, so
     * at most one result list is visible. A newly added fragment gets its result listener before
     * commit, so the listener is set before SearchHandler can start a search on it.
     */
    final void switchResultFragment(boolean npp){
        transaction = fragmentManager.beginTransaction();
        if(npp){
            if(userFragment != null){
                transaction.hide(userFragment);
            }
            if(nppFragment == null){
                nppFragment = new FragmentSearchNpp();
                // The fragment's view is built only when the committed transaction runs, which is
                // why SearchHandler waits on isViewCreated instead of searching at once.
                transaction.add(R.id.search_container,nppFragment);
                nppFragment.setListListener(new NppResultListener(this));
            }else{
                transaction.show(nppFragment);
            }
        }else{
            if(nppFragment != null){
                transaction.hide(nppFragment);
            }
            if(userFragment == null){
                userFragment = new FragmentSearchUser();
                transaction.add(R.id.search_container,userFragment);
                userFragment.setListener(new UserResultListener(this));
            }else{
                transaction.show(userFragment);
            }
        }
        transaction.commit();
        transaction = null;
    }

    /**
     * Called from FragmentSocialty.exitSearch. Removing both result fragments and nulling the
     * fields makes the next search add fresh fragments with empty lists.
     */
    public void reset(){
        transaction = fragmentManager.beginTransaction();
        if(userFragment != null){
            transaction.remove(userFragment);
        }
        if(nppFragment != null){
            transaction.remove(nppFragment);
        }
        // The same transaction hides this fragment, so the results and the search screen disappear
        // together.
        transaction.hide(this);
        transaction.commit();
        userFragment = null;
        nppFragment = null;
    }

    @Override
    public void onClick(View v) {
        // A click blocked by ControlLimit leaves the tab state unchanged.
        if(ControlLimit.controlTooFast()){
            return;
        }
        // Clearing focus triggers SearchFocusListener, which closes the keyboard and recenters the
        // icon when the box is empty.
        if(searchEdit.isFocused()){
            searchEdit.clearFocus();
        }
        switch (v.getId()){
            // If npp results already exist, switchResultFragment(true) hides the user list and
            // shows them. If there are none yet, only the user list is hidden until a search
            // creates the npp one.
            case R.id.search_npp:
                nppSelected = true;
                highlightTab(true);
                if(nppFragment != null){
                    switchResultFragment(true);
                }else{
                    hideResultFragment(false);
                }
                break;
            case R.id.search_user:
                nppSelected = false;
                highlightTab(false);
                if(userFragment != null){
                    switchResultFragment(false);
                }else{
                    hideResultFragment(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        rootView.setOnTouchListener(this);
        activity = getActivity();
        fragmentManager = getFragmentManager();
        searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
        searchImage = (ImageView) rootView.findViewById(R.id.search_img);
        nppTab = (TextView)rootView.findViewById(R.id.search_npp);
        userTab = (TextView)rootView.findViewById(R.id.search_user);
        nppTab.setOnClickListener(this);
        userTab.setOnClickListener(this);
        inputMethodManager = (InputMethodManager)searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        leftAnimation = AnimationUtils.loadAnimation(searchImage.getContext(), R.anim.search_img_to_left);
        centerAnimation = AnimationUtils.loadAnimation(searchImage.getContext(), R.anim.search_img_to_center);
        leftAnimation.setAnimationListener(animationListener);
        centerAnimation.setAnimationListener(animationListener);

        // Focus is cleared before the focus listener is attached below, so this starts no
        // animation and does not touch the keyboard.
        if(searchEdit.isFocused()){
            searchEdit.clearFocus();
        }
        searchEdit.setOnFocusChangeListener(new SearchFocusListener(this));
        searchEdit.setOnEditorActionListener(editorActionListener);

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Each time the screen is shown again, leftover focus is dropped through the focus
        // listener, which closes the keyboard.
        if(!hidden){
            if(searchEdit.isFocused()){
                searchEdit.clearFocus();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws the npp tab as selected on every resume; nppSelected is left as it is.
        highlightTab(true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consume touches outside the tabs so they do not reach views underneath
        boolean needAbsorb = true;
        if(v.getId()==R.id.search_npp||v.getId()==R.id.search_user){
            needAbsorb = false;
        }else {
            // A touch on the screen area ends editing the same way a tab click does.
            if(searchEdit.isFocused()){
                searchEdit.clearFocus();
            }
        }

        return needAbsorb;
    }

    /**
     * Runs the pending search once the selected result fragment has built its view; fragment
     * transactions commit later, so it checks again every 100 ms until then.
     */
    static class SearchHandler extends Handler{
        private final FragmentSearch search;

        SearchHandler(FragmentSearch search){
            this.search = search;
        }

        @Override
        public void handleMessage(Message msg) {
            // A message still queued after the search was handed on finds pending false and is
            // dropped.
            if(!search.pending){
                return;
            }
            // The text is read when the fragment is ready, not when the action fired, so edits
            // made while waiting are the ones searched.
            String text = search.searchEdit.getText().toString().trim();
            // nppSelected is checked on each pass. If the user switches to the user tab while an
            // npp search waits and user results already exist, the text is searched there instead.
            if(search.nppSelected && search.nppFragment != null && search.nppFragment.isViewCreated()){
                // pending is cleared before the search starts, so the next search action is
                // accepted.
                search.pending = false;
                search.nppFragment.search(text);
            }else if(!search.nppSelected && search.userFragment != null && search.userFragment.isCreated()){
                search.pending = false;
                search.userFragment.search(text);
            }else{
                // Example: a fragment added just now has no view yet when the first, immediate
                // message arrives, so the check repeats every 100 ms until its view exists.
                sendEmptyMessageDelayed(0, 100);
            }
        }
    }

    /**
     * The keyboard's search action (or Enter) searches the selected tab for the trimmed text. Empty
     * text is ignored.
     */
    static class SearchEditorActionListener implements TextView.OnEditorActionListener{
        private final FragmentSearch search;

        SearchEditorActionListener(FragmentSearch search){
            this.search = search;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the IME search action or an Enter key event starts a search; returning false
            // leaves other actions to their default handling.
            if(actionId != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)){
                return false;
            }
            // Empty text, or a search still waiting for its fragment, consumes the action and does
            // nothing.
            if(search.searchEdit.getText().toString().trim().isEmpty() || search.pending){
                return true;
            }
            // The keyboard is hidden and focus cleared before the switch, so the results do not
            // appear under the keyboard.
            search.inputMethodManager.hideSoftInputFromWindow(search.searchEdit.getWindowToken(), 0);
            search.searchEdit.clearFocus();
            search.switchResultFragment(search.nppSelected);
            // pending is set after the transaction is committed, and the first check is sent at
            // once. A fragment whose view already exists gets the search on that first message.
            search.pending = true;
            search.handler.sendEmptyMessage(0);
            return true;
        }
    }

    /**
     * The cursor shows once the search icon has moved left, and hides when it is back in the
     * center.
     */
    static class SearchAnimationListener implements Animation.AnimationListener{
        private final FragmentSearch search;

        SearchAnimationListener(FragmentSearch search){
            this.search = search;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // True only at the end of leftAnimation; the end of centerAnimation hides the cursor.
            search.searchEdit.setCursorVisible(animation == search.leftAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Editing moves the search icon left and opens the keyboard; leaving the box closes the
     * keyboard and, with no text, moves the icon back to the center.
     */
    static class SearchFocusListener implements View.OnFocusChangeListener{
        private final FragmentSearch search;

        SearchFocusListener(FragmentSearch search){
            this.search = search;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){
                search.searchImage.startAnimation(search.leftAnimation);
                search.inputMethodManager.showSoftInput(search.searchEdit, 0);
            }else{
                search.inputMethodManager.hideSoftInputFromWindow(search.searchEdit.getWindowToken(), 0);
                // If text is left in the box, the icon stays on the left after focus is lost.
                if(search.searchEdit.getText().length() == 0){
                    search.searchImage.startAnimation(search.centerAnimation);
                }
            }
        }
    }

    /**
     * Tells the user when a search found no npps.
     */
    static class NppResultListener implements ListCallback{
        private final FragmentSearch search;

        NppResultListener(FragmentSearch search){
            this.search = search;
        }

        @Override
        public void onLoaded(int count) {
            // activity is set in onCreateView and is null before it; no toast is shown then.
            if(count == 0 && search.activity != null){
                ActivityUITool.makeToast(search.activity, search.activity.getString(R.string.search_no_result));
            }
        }
    }

    /**
     * Opens the login screen when the user search needs it; otherwise tells the user when nobody
     * was found.
     */
    static class UserResultListener implements FragmentSearchUser.SearchUserListener{
        private final FragmentSearch search;

        UserResultListener(FragmentSearch search){
            this.search = search;
        }

        @Override
        public void onResult(int count, boolean needAuth) {
            if(search.activity == null){
                return;
            }
            // A login request takes precedence, so no empty-result toast is shown with it.
            if(needAuth){
                ActivityUITool.startLogin(search.activity);
            }else if(count == 0){
                ActivityUITool.makeToast(search.activity, search.activity.getString(R.string.search_no_result));
            }
        }
    }
}
