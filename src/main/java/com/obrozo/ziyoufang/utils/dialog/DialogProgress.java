/*
 * Shows a modal progress dialog with a title. It shows either a spinning indicator or a horizontal
 * bar with a percentage label, and it can have a cancel button that appears at once, after a
 * delay, or not at all. The chained with* setters store options, and setView reads them once in
 * onCreateView. setProgress and the delay timer never touch views directly; they send messages to
 * mHandler, which updates the views on the thread it is bound to.
 */
package com.obrozo.ziyoufang.utils.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.view.text.RippleView;

import java.util.Timer;
import java.util.TimerTask;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class DialogProgress extends DialogFragment implements ActivityString, View.OnClickListener {

    private static final String RATE = "%";
    private boolean mCancelable = false;
    private String mTitleText;
    /**
     * Selects the horizontal bar and percentage label instead of the spinner. setProgress ignores
     * every call while this is false.
     */
    private boolean mDeteminate = false;
    private boolean showCancle = true;
    /**
     * Delay in milliseconds, passed to Timer.schedule. A value of 0 or less shows the cancel
     * button straight away when showCancle is true.
     */
    private int delayShow = 0;
    private OnCancelClickListener listener;
    /**
     * task and timer are only created when a delayed cancel button is requested. onCancel stops
     * them.
     */
    private TimerTask task;
    private Timer timer;

    private RippleView mCancel;
    private TextView mTitle;
    private TextView mRate;
    private MaterialProgressBar mProgressCircular, mProgressDeterminate;

    /**
     * Requested title width in pixels. 0 keeps the layout's width, and setView clamps any positive
     * value into [screen width / 2, screen width].
     */
    private int mWidth = 0;


    public DialogProgress() {
        setStyle(STYLE_NO_FRAME, R.style.fragment_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init must run before setView, because setView writes to the views that init looks up.
        View view = inflater.inflate(R.layout.dialog_progress, container);
        init(view);
        setView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getDialog() returns null when the fragment is embedded rather than shown as a dialog.
        if (getDialog() != null) getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Falls back to a plain Dialog with this fragment's theme if the superclass returns none.
        if (dialog == null) dialog = new Dialog(getActivity(), getTheme());
        return dialog;
    }

    @Override

    public void onActivityCreated(Bundle savedInstanceState) {
        // Without a dialog, the fragment is switched to a plain embedded fragment. Any exception
        // from the superclass is printed and swallowed.
        if (getDialog() == null)
            setShowsDialog(false);
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each with* option is read only in setView during onCreateView, so it must be set before the
     * dialog is shown.
     */
    public DialogProgress withTitle(String title) {
        mTitleText = title;
        return this;
    }

    public DialogProgress withCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    public DialogProgress withShowCancel(boolean show, int delay) {
        showCancle = show;
        delayShow = delay;
        return this;
    }

    public DialogProgress withOnCancelClickListener(OnCancelClickListener l) {
        listener = l;
        return this;
    }

    public DialogProgress withDeterminate(boolean determinate) {
        mDeteminate = determinate;
        return this;
    }

    public DialogProgress withDialogWidth(int width) {
        mWidth = width;
        return this;
    }

    /**
     * Clamps the value into 0..100 (150 becomes 100, -5 becomes 0) and posts it to mHandler, so it
     * may be called from any thread. The handler writes to views found in init, so calls should
     * come after onCreateView.
     */
    public synchronized void setProgress(int progress) {
        if (mDeteminate) {
            if (progress > 100) progress = 100;
            if (progress < 0) progress = 0;
            Message m = new Message();
            m.what = HANDLER_RATE;
            m.arg1 = progress;
            mHandler.sendMessage(m);
        }
    }

    @Override
    public void onClick(View v) {
        // The listener runs before dismiss, with the clicked cancel view.
        if (listener != null)
            listener.onClick(v);
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Stops a pending delayed reveal of the cancel button once the dialog is cancelled.
        if (task != null)
            task.cancel();
        if (timer != null)
            timer.cancel();
    }

    private void init(View view) {
        mTitle = (TextView) view.findViewById(R.id.progress_title);
        mCancel = (RippleView) view.findViewById(R.id.progress_cancel);
        mProgressCircular = (MaterialProgressBar) view.findViewById(R.id.progress_circular);
        mProgressDeterminate = (MaterialProgressBar) view.findViewById(R.id.progress_determinate);
        mRate = (TextView) view.findViewById(R.id.progress_rate);

        mCancel.setOnClickListener(this);
    }

    private void setView() {
        setCancelable(mCancelable);
        mTitle.setText(mTitleText == null ? getString(R.string.loading) : mTitleText);
        // The screen width drives both sizes. For example, on a 1080-pixel screen the determinate
        // bar becomes 1080 * 3 / 4 = 810 pixels wide.
        int totalWidth = Settings.getScreenSize().x;
        if (mDeteminate) {
            mProgressCircular.setVisibility(View.GONE);
            mProgressDeterminate.setVisibility(View.VISIBLE);
            mProgressDeterminate.getLayoutParams().width = totalWidth * 3 / 4;
            mRate.setVisibility(View.VISIBLE);
            mRate.setText("0%");
        }

        if (mWidth > 0) {
            int w = totalWidth / 2;
            // Example with a 1080-pixel screen: 2000 becomes 1080, while 300 is raised to w = 540.
            // The clamped value replaces mWidth.
            mWidth = mWidth <= totalWidth ? mWidth : totalWidth; // max totalWidth
            mWidth = mWidth >= w ? mWidth : w; // min totalWidth/2;
            mTitle.getLayoutParams().width = mWidth;
        }

        if (showCancle) {
            if (delayShow > 0) {
                mCancel.setVisibility(View.GONE);
                task = new TimerTask() {
                    @Override
                    public void run() {
                        // This runs on the Timer's own thread, so the visibility change is handed
                        // to mHandler instead of touching the view here.
                        mHandler.sendEmptyMessage(HANDLER_CANCEL);
                    }
                };
                timer = new Timer();
                timer.schedule(task, delayShow);
            } else {
                mCancel.setVisibility(View.VISIBLE);
            }
        } else {
            mCancel.setVisibility(View.GONE);
        }
    }

    /**
     * Message codes for mHandler: reveal the cancel button, or show a progress value carried in
     * arg1.
     */
    private final int HANDLER_CANCEL = 0, HANDLER_RATE = 1;
    /**
     * The no-argument Handler binds to the looper of the thread that creates this fragment.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_CANCEL:
                    mCancel.setVisibility(View.VISIBLE);
                    break;
                case HANDLER_RATE:
                    mProgressDeterminate.setProgress(msg.arg1);
                    // For example, arg1 42 shows the bar at 42 and the text "42%".
                    mRate.setText(msg.arg1 + RATE);
                    break;
            }
        }
    };

    public interface OnCancelClickListener {
        void onClick(View v);
    }
}
