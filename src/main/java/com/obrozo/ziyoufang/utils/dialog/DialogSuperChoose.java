/*
 * Builds a dialog that sits at the bottom of the screen with one full-width button per text and
 * one-pixel dividers between buttons. It is built through Builder: build copies the texts and
 * listener into a new dialog and then calls init, which needs the texts already set. Each button
 * carries its index as a tag. A click reports that index to the listener and dismisses the dialog,
 * while a touch outside or the back key cancels it without a report.
 */
package com.obrozo.ziyoufang.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.display.DisplayUtils;
import com.obrozo.ziyoufang.view.text.RippleView;

public class DialogSuperChoose extends Dialog implements View.OnClickListener {

    public static final int WHITE_STYLE = R.style.DialogWhiteStyle;
    public static final int BLACK_STYLE = R.style.DialogBlackStyle;
    public static final int BACKGROUND_WHITE = R.drawable.choose_dialog_white_style_drawable;

    private String[] buttonTexts;
    private ViewGroup container;
    private OnChooseListener onChooseListener;

    public DialogSuperChoose(Context context) {
        super(context, WHITE_STYLE);
    }

    private void init() {
        setContentView(R.layout.dialog_super_choose);
        Window dialogWindow = getWindow();
        // Full width and bottom gravity make the window sit at the bottom edge like a sheet.
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.BOTTOM);

        container = (ViewGroup) findViewById(R.id.container);
        // buttonTexts must be non-null here. For example, three texts give five children: button,
        // divider, button, divider, button.
        int l = buttonTexts.length;
        for (int i = 0; i < l; i++) {
            container.addView(generateButton(i));
            if (i < l - 1) container.addView(generateDivider());
        }
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    private TextView generateButton(int index) {

        RippleView button = new RippleView(getContext());
        // The Integer tag is what onClick reads back to report the chosen index.
        button.setTag(index);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setBackgroundResource(R.drawable.choose_dialog_white_style_drawable);
        button.setTextColor(getContext().getResources().getColor(R.color.main_green_color));
        // 16 dp is converted to pixels for the current screen density before being used as
        // padding.
        int dp16 = DisplayUtils.dipTopx(getContext(), 16.0f);
        button.setPadding(dp16, dp16, dp16, dp16);
        button.setGravity(Gravity.CENTER);
        button.setRippleColor(getContext().getResources().getColor(R.color.secondary_green_color), 0.5f);
        button.setMaxRadiusOnTouch(DisplayUtils.dipTopx(getContext(), 60.0f));
        button.setHover(true);
        button.setOnClickListener(this);
        button.setText(buttonTexts[index]);
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private View generateDivider() {
        View view = new View(getContext());
        view.setBackgroundColor(getContext().getResources().getColor(R.color.main_divider));
        // The height is a raw 1 pixel, not dp, so the line stays one pixel thick at any density.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return view;
    }

    @Override
    public void onClick(View v) {
        Object t = v.getTag();
        // Only views tagged with an Integer, which here means the generated buttons, trigger the
        // listener and dismiss.
        if (t instanceof Integer) {
            if (onChooseListener != null)
                onChooseListener.onChoose((Integer) t);
            dismiss();
        }

    }

    public static class Builder {
        private Context context;
        private String[] buttonTexts;
        private OnChooseListener onChooseListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withButtonTexts(String... texts) {
            this.buttonTexts = texts;
            return this;
        }

        /**
         * Resolves each string resource id through the builder's context. A null or empty array
         * leaves the texts unchanged, and an array left by an earlier call is reused and filled
         * from index 0.
         */
        public Builder withButtonTexts(int... res) {
            if (res != null && res.length > 0) {
                if (buttonTexts == null) buttonTexts = new String[res.length];
                int l = res.length;
                for (int i = 0; i < l; i++) {
                    buttonTexts[i] = context.getString(res[i]);
                }
            }
            return this;
        }

        public Builder withOnChooseListener(OnChooseListener li) {
            this.onChooseListener = li;
            return this;
        }

        /**
         * The fields are set before init because init reads buttonTexts to create the buttons.
         */
        public DialogSuperChoose build() {
            DialogSuperChoose dialog = new DialogSuperChoose(context);
            dialog.buttonTexts = this.buttonTexts;
            dialog.onChooseListener = this.onChooseListener;
            dialog.init();
            return dialog;
        }
    }

    public interface OnChooseListener {
        void onChoose(int index);
    }


}
