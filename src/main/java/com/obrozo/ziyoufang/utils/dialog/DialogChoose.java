/*
 * Bottom-anchored choice dialog with one or two action buttons and a cancel button, all reported
 * to one OnButtonClickListener. The constructors or setButtonText pick the layout: init wires both
 * buttons, while initOneButton hides the second and leaves the two field unassigned. Each click
 * calls the matching listener method and then dismisses the dialog, so a listener must be set
 * before the buttons are used. The theme constructor builds no content, so setButtonText has to
 * run before the dialog is shown.
 */
package com.obrozo.ziyoufang.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;

public class DialogChoose extends Dialog implements View.OnClickListener {

    /**
     * two stays null after a one-button setup or the theme constructor; the color setter checks
     * for this.
     */
    private TextView one, two;

    /**
     * Theme ids for the theme constructor.
     */
    public static final int WHITE_STYLE = R.style.DialogWhiteStyle;
    public static final int BLACK_STYLE = R.style.DialogBlackStyle;

    /**
     * Drawable ids meant for setButtonBackgroundResource.
     */
    public static final int BACKGROUND_BLACk = R.drawable.choose_dialog_black_style_drawable;
    public static final int BACKGROUND_RED = R.drawable.choose_dialog_red_style_drawable;
    public static final int BACKGROUND_WHITE = R.drawable.choose_dialog_white_style_drawable;

    /**
     * Read only by the deprecated constructor, which copies them onto the buttons right after
     * init().
     */
    private String buttonOneText, buttonTwoText;
    private OnButtonClickListener onButtonClickListener;

    @Deprecated
    public DialogChoose(Context context) {
        super(context, R.style.DialogWhiteStyle);
        init();
        one.setText(buttonOneText);
        two.setText(buttonTwoText);
    }

    public DialogChoose(Context context, String buttonOne, String buttonTwo) {
        super(context, R.style.DialogWhiteStyle);
        init();
        one.setText(buttonOne);
        two.setText(buttonTwo);
    }

    public DialogChoose(Context context, String buttonName) {
        super(context, R.style.DialogWhiteStyle);
        initOneButton();
        one.setText(buttonName);
    }

    /**
     * Builds no layout, so one and two stay null until setButtonText() runs.
     */
    public DialogChoose(Context context, int theme) {
        super(context, theme);
    }


    /**
     * 设置按钮文本内容
     *
     * @param buttonTexts 按钮文本
     */
    public void setButtonText(String... buttonTexts) {
        // One text or fewer selects the one-button layout, and two or more select the two-button
        // layout; texts after the second are ignored. Each call reloads the layout, so colors and
        // backgrounds set on earlier buttons are lost.
        int len = buttonTexts.length;
        if (len<=1) {
            initOneButton();
            one.setText(buttonTexts[0]);
        } else {
            init();
            one.setText(buttonTexts[0]);
            two.setText(buttonTexts[1]);
        }
    }


    /**
     * The value is passed straight to setTextColor, which takes a color value; the null checks
     * cover layouts where a button does not exist.
     */
    public void setButtonTextColorResource(int color) {
        if (one != null) {
            one.setTextColor(color);
        }
        if (two != null) {
            two.setTextColor(color);
        }
    }

    /**
     * A buttonId of 1 or 2 selects the button; any other id is ignored.
     */
    public void setButtonBackgroundResource(int buttonId, int resource) {
        switch (buttonId) {
            case 1:
                one.setBackgroundResource(resource);
                break;
            case 2:
                two.setBackgroundResource(resource);
                break;
            default:
                break;
        }
    }

    /**
     * 保存按钮文本
     *
     * @param buttonID   按钮编号，1 或 2
     * @param text
     */
    public void setText(int buttonID, String text) {
        // Only stores the text; buttons already on screen are not updated.
        if (buttonID == 1) {
            buttonOneText = text;
        } else if (buttonID == 2) {
            buttonTwoText = text;
        }

    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }


    @Override
    public void onClick(View v) {
        // A click on an id not listed here still dismisses the dialog; each listed case needs
        // onButtonClickListener to be set.
        switch (v.getId()) {
            case R.id.btn_cancel:
                onButtonClickListener.cancel();
                break;
            case R.id.btn_one:
                onButtonClickListener.onButtonOneClick();
                break;
            case R.id.btn_two:
                onButtonClickListener.onButtonTwoClick();
                break;
        }
        dismiss();
    }


    /**
     * 点击事件中的判断
     */
    public interface OnButtonClickListener {
        void onButtonOneClick();

        void onButtonTwoClick();

        void cancel();
    }

    public OnButtonClickListener getOnButtonClickListener() {
        return onButtonClickListener;
    }

    private void init() {
        // The width fills the screen and the window sits at the bottom; touching outside cancels
        // the dialog.
        setContentView(R.layout.dialog_select_layout);
        Window dialogWindow = getWindow();
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
        one = (TextView) findViewById(R.id.btn_one);
        two = (TextView) findViewById(R.id.btn_two);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        one.setOnClickListener(this);
        two.setOnClickListener(this);
    }

    private void initOneButton() {
        setContentView(R.layout.dialog_select_layout);
        Window dialogWindow = getWindow();
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
        one = (TextView) findViewById(R.id.btn_one);
        // Only hides the second button; the two field keeps whatever it held before.
        findViewById(R.id.btn_two).setVisibility(View.GONE);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        one.setOnClickListener(this);
    }

}
