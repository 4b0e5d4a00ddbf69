/*
 * Attached as a TextWatcher, it trims input that is too long after each change and updates the
 * counter; the two empty callbacks are there because the interface requires them.
 */
package com.obrozo.ziyoufang.utils.other;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Keeps an EditText at most maxLength characters long (longer text is cut at the end) and shows
 * the count as "length/maxLength" in a TextView.
 */
public class MaxLengthWatcher implements TextWatcher {

    private final int maxLength;
    private final EditText editText;
    private final TextView numView;

    public MaxLengthWatcher(int maxLength, EditText editText, TextView numView) {
        this.maxLength = maxLength;
        this.editText = editText;
        this.numView = numView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > maxLength) {
            // Cutting calls afterTextChanged again, which then writes the count.
            s.delete(maxLength, s.length());
            // Moves the cursor to the new end, so typing continues there; for example, pasting 12
            // characters with maxLength 10 keeps 10 and puts the cursor after them.
            editText.setSelection(s.length());
            return;
        }
        numView.setText(s.length() + "/" + maxLength);
    }
}
