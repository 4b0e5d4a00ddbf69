/*
 * Base of the app's fragments. It keeps the attached activity for dialogs and alerts, and builds
 * the view from a subclass's layout id. It then hands that view to the subclass's findView and
 * setView steps, and ends running requests when the fragment is destroyed.
 */
package com.obrozo.ziyoufang.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrozo.ziyoufang.utils.display.RequestAlert;

/**
 * @ClassName: BaseFragment
 * @Description: 基础的Fragment类. onCreateView inflates getLayoutRes(), then runs findView, setView and
 * endCreateView on the new root, in that order.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set in onAttach, so it is there before onCreate and before findView and setView run.
     */
    protected Activity parentActivity;
    /**
     * The root inflated in onCreateView. findViewById reads it, so it is null before the first
     * onCreateView.
     */
    private View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would add it twice.
        rootView = inflater.inflate(getLayoutRes(), container, false);
        // findView runs before setView so that setView can use the views it found.
        findView(rootView);
        setView(rootView);
        endCreateView();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Requests are stopped only when the fragment itself ends, not with its view: a pager may
        // destroy a page's view and create it again on the same fragment.
        destroyRunnable();
        super.onDestroy();
    }

    protected abstract int getLayoutRes();

    protected abstract void findView(View view);

    protected abstract void setView(View view);

    /**
     * Runs last in onCreateView, once setView has wired the views. Nothing more is needed here;
     * lists start their first refresh from it.
     */
    protected void endCreateView() {
    }

    /**
     * Stops the requests the fragment still has running. Called from onDestroy.
     */
    protected abstract void destroyRunnable();

    /**
     * Looks the id up in the view inflated by onCreateView.
     */
    protected View findViewById(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Same as BaseActivity.alert: an ErrorInfo, a string resource id or a text. Request threads
     * call it; nothing is shown once the activity is finishing.
     */
    protected void alert(Object info) {
        // The null check lets a request that ends after the screen is gone return quietly instead
        // of throwing.
        RequestAlert requestAlert = RequestAlert.Pool.getRequestAlert(parentActivity);
        if (requestAlert != null) {
            requestAlert.requestFail(info);
        }
    }

    /**
     * The name given as the parent of the screens this fragment opens. Null when it has none.
     */
    public String getFragmentName() {
        return null;
    }
}
