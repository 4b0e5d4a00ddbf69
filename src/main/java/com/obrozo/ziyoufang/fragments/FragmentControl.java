/*
 * Keeps this tab's folders as child fragments in one container. The main folder is added once at
 * creation, and each opened folder is added over the hidden current one through onReplace. Back
 * pops the child back stack. onBackClick returns false when nothing was popped, which tells its
 * caller to handle Back itself.
 */
package com.obrozo.ziyoufang.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.ppt.FragmentPptMainFolder;
import com.obrozo.ziyoufang.utils.OnBackClickInterface;
import com.obrozo.ziyoufang.utils.control.OnBackListener;
import com.obrozo.ziyoufang.utils.control.OnReplaceFragmentListener;

/**
 * The control tab: the user's PPT library. It holds the main folder and puts an opened folder
 * over it; Back closes that folder again.
 */
public class FragmentControl extends Fragment implements OnReplaceFragmentListener, OnBackListener,
        OnBackClickInterface {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored fragment gets its child fragments back from the saved state.
        if (savedInstanceState == null) {
            // The child fragment manager is used, not the activity's, so the folders and their
            // back stack belong to this tab and are saved along with it.
            getChildFragmentManager().beginTransaction().add(R.id.folder_container,
                    new FragmentPptMainFolder().withOnReplaceFragmentListener(this).withOnBackListener(this))
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_control, container, false);
    }

    /**
     * from is hidden, not removed, so closing the folder shows it as it was left.
     */
    @Override
    public void onReplace(Fragment from, Fragment to, boolean addToBackStack) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.hide(from).add(R.id.folder_container, to);
        if (addToBackStack) {
            // Only a transaction on the back stack is undone by popBackStack. Without it, the hide
            // and add stay, and Back cannot close that folder.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * The back button of an opened folder.
     */
    @Override
    public void onBackPressed() {
        onBackClick();
    }

    /**
     * @return true when an opened folder was closed; false at the main folder, so the activity
     * handles Back itself
     */
    @Override
    public boolean onBackClick() {
        FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // popBackStack is asynchronous: the folder is removed on a later pass of the main
            // thread, but true is returned at once.
            manager.popBackStack();
            return true;
        }
        return false;
    }
}
