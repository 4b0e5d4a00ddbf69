/*
 * Bottom-anchored text entry dialog with a title, an edit field, and an optional character counter
 * with a unit label. The constructors chain: each builds the layout through init, then optionally
 * fills in default text, turns on the counter with a maximum length, and sets the unit text. OK
 * and cancel clicks go to one listener, and OK fires only when the field is non-empty. Neither
 * click dismisses the dialog, so it stays open unless the listener closes it.
 */
package com.obrozo.ziyoufang.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.other.MaxLengthWatcher;

public class DialogEdit extends Dialog implements View.OnClickListener {

    private TextView title;
    private TextView editNum;
    private TextView unimText;
    private EditText edit;

    /**
     * -1 means no counter was set up; the max-length constructors store the limit here.
     */
    private int maxLength = -1;

    private onEditButtonClickListener onButtonClickListener;

    public DialogEdit(Context context) {
        super(context, R.style.myDialog);
        init();
    }

    public DialogEdit(Context context,String defaltText) {
        super(context, R.style.myDialog);
        init();
        edit.setText(defaltText);
    }

    public DialogEdit(Context context,String defaultText,int maxLength){
        // Chains through the default-text constructor so the field is filled before the counter is
        // computed.
        this(context, defaultText);
        this.maxLength = maxLength;
        editNum.setVisibility(View.VISIBLE);
        unimText.setVisibility(View.VISIBLE);
        // The counter starts from the default text: for example, "abc" with a maximum of 20 shows
        // "3/20". MaxLengthWatcher then handles later edits.
        editNum.setText(edit.getText().length() + "/" + maxLength);
        edit.addTextChangedListener(new MaxLengthWatcher(maxLength,edit,editNum));
    }

    public DialogEdit(Context context,String defaultText,int maxLength,String unin) {
        this(context,defaultText,maxLength);
        // Sets the label shown next to the counter, which the chained constructor has already made
        // visible.
        unimText.setText(unin);
    }

    private void init() {
        setContentView(R.layout.dialog_edit_layout);
        Window dialogWindow = getWindow();
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        title = (TextView) findViewById(R.id.edit_dialog_title);
        edit = (EditText) findViewById(R.id.edit_dialog_edit);
        editNum = (TextView) findViewById(R.id.describe_num);
        unimText = (TextView) findViewById(R.id.unin);
    }

    /**
     * A String argument selects this overload over Dialog.setTitle(CharSequence), so it sets the
     * layout's title view rather than the window title.
     */
    public void setTitle(String text) {
        title.setText(text);
    }

    public void setEdit(String text){
        edit.setText(text);
    }

    public void setEditHint(String text){
        edit.setHint(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                onButtonClickListener.cancel();
                break;
            case R.id.btn_ok:
                // Empty text does nothing and the dialog stays open; any non-empty text, including
                // spaces, is passed on.
                if (edit.getText().length() > 0){
                    onButtonClickListener.ok(edit.getText().toString());
                }
                break;
        }
    }

    public onEditButtonClickListener getOnButtonClickListener() {
        return onButtonClickListener;
    }

    public void setOnButtonClickListener(onEditButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }


    /**
     * 点击事件中的判断
     */
    public interface onEditButtonClickListener {
        /**
         * Receives the field's text, which is never empty here.
         */
        void ok(String resultText);

        void cancel();
    }

}
