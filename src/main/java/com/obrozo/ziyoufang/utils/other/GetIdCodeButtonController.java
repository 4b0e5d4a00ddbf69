/*
 * Drives a send-verification-code button tied to a phone-number field. The button is enabled only
 * when the field holds exactly PHONE_NUMS characters and no countdown is running. Clicking with a
 * short number shows an alert; otherwise the click disables the button, starts a TimerDownUtils
 * countdown whose strings arrive through showTime and replace the button text, and then calls the
 * caller's click listener. When the countdown ends, or setButtonEnable is called, the inMinutes
 * flag clears and the button's label and enabled state are restored on the UI thread.
 */
package com.obrozo.ziyoufang.utils.other;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.CommonCode;
import com.obrozo.ziyoufang.utils.CommonString;
import com.obrozo.ziyoufang.utils.TimeView;
import com.obrozo.ziyoufang.utils.display.RequestAlert;
import com.obrozo.ziyoufang.utils.time.TimerDownUtils;

public class GetIdCodeButtonController implements CommonString, CommonCode, TimeView {
    private TextView mButton;
    private EditText mPhoneEdit;
    private TimerDownUtils timerDownUtils;
    private boolean inMinutes = false;
    private EditNumListener editNumListener;
    private View.OnClickListener listener;
    private Activity mActivity;

    public GetIdCodeButtonController(Activity activity, TextView button, EditText phoneEdit, View.OnClickListener listener) {
        mActivity = activity;
        mButton = button;
        mPhoneEdit = phoneEdit;
        this.listener = listener;
        // Starts disabled until the text watcher sees a full-length number.
        mButton.setEnabled(false);
        timerDownUtils = new TimerDownUtils(60, 100);
        timerDownUtils.setTimeView(this);
        timerDownUtils.setClearWhenTimeUp(true);
        // Posting through runOnUiThread lets timeUp be called from any thread; it restores the
        // button only while an activity is held.
        timerDownUtils.setCountDownListener(new TimerDownUtils.CountDownListener() {
            @Override
            public void timeUp() {
                if(mActivity != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            inMinutes = false;
                            mButton.setEnabled(true);
                            mButton.setText(mActivity.getResources().getString(R.string.send_id_code));
                        }
                    };
                    mActivity.runOnUiThread(runnable);
                }
            }
        });
        mButton.setOnClickListener(new View.OnClickListener() { //getIdCode click
            @Override
            public void onClick(View v) {
                String num = mPhoneEdit.getText().toString();
                // RequestAlert.Pool may return null, in which case the short number is rejected
                // silently.
                if(num.isEmpty() || num.length()<PHONE_NUMS) {
                    RequestAlert alert = RequestAlert.Pool.getRequestAlert(mActivity);
                    if(alert!=null) {
                        alert.alert(R.string.wrong_phone_num);
                    }
                } else {
                    // inMinutes is set before the countdown starts so the text watcher cannot
                    // re-enable the button during it.
                    inMinutes=true;
                    mButton.setEnabled(false);
                    timerDownUtils.start();
                    GetIdCodeButtonController.this.listener.onClick(v);
                }
            }
        });
        // A length of exactly PHONE_NUMS enables the button and fires editNumListener.done; any
        // other length disables it. While a countdown runs, both branches are ignored and the
        // button stays disabled.
        mPhoneEdit.addTextChangedListener(new MyTextWatcher(PHONE_NUMS, new TextNumberListener() {
            @Override
            public void onSameNumber() {
                if (!inMinutes) {
                    mButton.setEnabled(true);
                    if (editNumListener != null) {
                        editNumListener.done();
                    }
                }
            }

            @Override
            public void onNotSame() {
                if(!inMinutes) {
                    mButton.setEnabled(false);
                }
            }
        }));
    }

    @Override
    public void showTime(final String time) {
        if(mActivity!=null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mButton.setText(time);
                }
            });
        }
    }

    /**
     * Ends a countdown early: the flag and the timer are cleared before the label and enabled
     * state are reset on the UI thread.
     */
    public void setButtonEnable() {
        inMinutes = false;
        timerDownUtils.clear();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mButton.setText(mActivity.getResources().getString(R.string.send_id_code));
                mButton.setEnabled(true);
            }
        });
    }

    public void setEditNumListener(EditNumListener listener) {
        editNumListener = listener;
    }

    public static interface EditNumListener {
        void done();
    }

    private class MyTextWatcher implements TextWatcher {
        private int needNumber;
        private TextNumberListener textNumberListener;

        public MyTextWatcher(int num, TextNumberListener textNumberListener) {
            needNumber = num;
            this.textNumberListener = textNumberListener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Compares the whole text length after every edit, so a pasted number is handled the
            // same as typed input.
            if(s.length()==needNumber) {
                textNumberListener.onSameNumber();
            } else {
                textNumberListener.onNotSame();
            }
        }
    }

    private interface TextNumberListener {
        void onSameNumber();
        void onNotSame();
    }
}
