/*
 * Treats every child of a LinearLayout as one EditText cell of a multi-cell input. Each cell gets
 * a watcher. Typing into a cell clears its focus, enables the next cell and moves focus there;
 * from the last cell, focus moves instead to the next focusable view below, searched within the
 * layout's parent. Emptying a cell moves focus back one cell. getText joins the cells' text in
 * order.
 */
package com.obrozo.ziyoufang.utils.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.FocusFinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrozo.ziyoufang.utils.ActivityString;

public class LayoutEditTextAdapter implements ActivityString {

    private LinearLayout mLinearLayout;
    private EditText[] mEditTexts;
    private int editNum;
    /**
     * Latches to true once the last cell has been enabled. After that, every request to disable is
     * ignored, so the cells can no longer be disabled.
     */
    private boolean hasSetAllEnabled = false;

    public LayoutEditTextAdapter(Activity activity, LinearLayout linearLayout) {
        mLinearLayout = linearLayout;
        init();
    }

    /**
     * Returns null when the layout had no children; otherwise returns the concatenation, e.g.
     * cells "1", "" and "3" give "13".
     */
    public String getText() {
        String text = null;
        if (mEditTexts != null && editNum != 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < editNum; i++) {
                sb.append(mEditTexts[i].getText().toString());
            }
            text = sb.toString();
        }
        return text;
    }

    public void setEnable(int id, boolean enabled) {
        if (hasSetAllEnabled && !enabled) {
            return;
        }
        mEditTexts[id].setEnabled(enabled);
        // Enabling index editNum - 1 sets the latch, whether that cell is reached by typing
        // through every cell or by a direct call.
        if (id == editNum - 1) {
            hasSetAllEnabled = true;
        }
    }

    public void setAllEnable(boolean enabled) {
        if (hasSetAllEnabled && !enabled) {
            return;
        }
        for (int i = 0; i < editNum; i++) {
            setEnable(i, enabled);
        }
    }

    private void init() {
        this.editNum = mLinearLayout.getChildCount();
        mEditTexts = new EditText[editNum];
        for (int i = 0; i < editNum; i++) {
            // Each child is cast to EditText, so any other view type in the layout fails here with
            // a ClassCastException.
            mEditTexts[i] = (EditText) mLinearLayout.getChildAt(i);
            mEditTexts[i].addTextChangedListener(new MyTextWatcher(new TextChangeListener(), i));
        }
    }

    private class MyTextWatcher implements TextWatcher {
        public MyTextWatcher(TextChangeListener l, int index) {
            super();
            this.textChangeListener = l;
            mIndex = index;
        }

        private TextChangeListener textChangeListener;
        private int mIndex;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Fires after every edit, not only on the first character. Any non-empty result counts
            // as an add, and emptying the cell counts as a delete.
            if (s.length() > 0) {
                textChangeListener.onAdd(mIndex);
            } else if (s.length() < 1) {
                textChangeListener.onDelete(mIndex);
            }
        }
    }

    private class TextChangeListener {
        void onAdd(int index) {
            View focus = FocusFinder.getInstance().findNextFocus((ViewGroup) mLinearLayout.getParent(), mEditTexts[index],
                    View.FOCUS_DOWN);
            mEditTexts[index].clearFocus();
            if (index < editNum - 1) {
                // The next cell is enabled before focus moves to it, as a disabled cell takes none.
                setEnable(index + 1, true);
                mEditTexts[index + 1].requestFocus();
            } else if(focus!=null){
                focus.requestFocus();
            }
        }

        void onDelete(int index) {
            mEditTexts[index].clearFocus();
            if (index > 0) {
                mEditTexts[index - 1].requestFocus();
            }
        }
    }

}
