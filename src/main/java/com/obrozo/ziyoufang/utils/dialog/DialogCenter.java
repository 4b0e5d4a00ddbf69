/*
 * Base DialogFragment that wraps a view supplied by a subclass in the dialog_center container.
 * Subclasses decide the child view, its layout params and whether the container fills the screen.
 * onCreateView asks for these, applies fullscreen first, then adds the child, and onStart sets the
 * window's gravity to center. The frameless style is set in the constructor, and the child
 * reference is dropped on destroy.
 */
package com.obrozo.ziyoufang.utils.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.obrozo.ziyoufang.R;

public abstract class DialogCenter extends DialogFragment {
    private ViewGroup view;
    private View childView;


    public DialogCenter() {
        // Set in the constructor so the style is in place before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fragment_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        view = (ViewGroup) inflater.inflate(R.layout.dialog_center, viewGroup, false);
        // Fullscreen changes only the container's own params, padding and margins; the child keeps
        // the params chosen below.
        if (this.fullscreen()) {
            setFullscreen(view);
        }

        childView = createChildView();
        ViewGroup.LayoutParams layoutParams = getChildLayoutParams();
        // Params are chosen in order: the subclass's params, else the params the child already
        // carries, else wrap_content on both axes.
        if (layoutParams == null) {
            layoutParams = childView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = generateDefaultLayoutParams();
            }
        }
        view.addView(childView, layoutParams);
        setCancelable(true);

        return view;
    }


    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Null before onCreateView has run and again after onDestroy.
     */
    protected View getChildView() {
        return childView;
    }


    protected abstract View createChildView();

    /**
     * May return null to fall back to the child's own params.
     */
    protected abstract ViewGroup.LayoutParams getChildLayoutParams();


    protected abstract boolean fullscreen();

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            getDialog().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        childView = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // When the fragment has no dialog, turning off showsDialog before super keeps the
        // superclass from attaching the view to a dialog that does not exist.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }


    private void setFullscreen(ViewGroup v) {
        // MATCH_PARENT on both axes with zero padding and margins makes the container take all the
        // space its parent gives it.
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        v.setPadding(0, 0, 0, 0);
        layoutParams.setMargins(0, 0, 0, 0);
        v.setLayoutParams(layoutParams);
    }


}
