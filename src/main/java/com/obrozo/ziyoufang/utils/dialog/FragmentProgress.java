/*
 * Dialog fragment with no window title that shows an upload progress bar, made of a track image
 * and a fill image, along with a title and a percent text.
 */
package com.obrozo.ziyoufang.utils.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.ClickListener;

/**
 * Progress dialog. The bar's track and fill take the app's main_divider grey and main_green_color;
 * the fill width stays 0, matching the 0% shown, unless assigned before the view is created.
 */
public class FragmentProgress extends DialogFragment implements ClickListener {
    private String titleText = "上传中...";
    private String percentText = "0%";
    private TextView titleView, numView;
    private ImageView backgroundView, fillView;
    private ViewGroup.LayoutParams fillLayoutParams;

    private int backgroundColor = 0xFFE2E2E2, fillColor = 0xFF26B47A, fillWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drops the dialog's title bar. This works here because the dialog exists but its content
        // has not been set yet.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_progress, container);

        titleView = (TextView) view.findViewById(R.id.progress_title);
        numView = (TextView) view.findViewById(R.id.progress_num);
        backgroundView = (ImageView) view.findViewById(R.id.progress_background);
        fillView = (ImageView) view.findViewById(R.id.progress_fill);

        // The field values are copied into the views only here, so changing the fields later does
        // not update a dialog already shown.
        titleView.setText(titleText);
        numView.setText(percentText);
        backgroundView.setBackgroundColor(backgroundColor);
        fillView.setBackgroundColor(fillColor);
        // The width goes into the fill's existing layout params in pixels and is set back so the
        // view lays out again. With fillWidth at 0 the fill takes no width.
        fillLayoutParams = fillView.getLayoutParams();
        fillLayoutParams.width = fillWidth;
        fillView.setLayoutParams(fillLayoutParams);
        Log.i("dev", fillWidth + "");
        return view;
    }
}
