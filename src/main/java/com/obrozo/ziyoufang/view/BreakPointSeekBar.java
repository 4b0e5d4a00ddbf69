/*
 * Draws a row of dots over a SeekBar after its normal drawing. Each value in the array given to
 * setBreakPoints is a fraction of the track width inside the padding. Each dot sits at the
 * canvas's vertical centre and is shifted right by the thumb offset.
 */
package com.obrozo.ziyoufang.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.obrozo.ziyoufang.R;

public class BreakPointSeekBar extends SeekBar {
    private Paint mPointPaint;
    private static final int POINT_SIZE = 8;
    private boolean pointHasSet = false;
    private float[] mPoints;

    public BreakPointSeekBar(Context context) {
        super(context);
        init();
    }

    public BreakPointSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BreakPointSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BreakPointSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPoints != null) {
            int y = canvas.getHeight() / 2;
            int width = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
            int thumbOffSet = getThumbOffset();
            // From SDK levels above KITKAT_WATCH, the shift is twice the thumb offset.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                thumbOffSet *= 2;
            }
            for (int i = 0; i < mPoints.length; ++i) {
                // For example, a track 400 px wide and a value of 0.25 give x 100, and then the
                // offset is added.
                int x = (int) (mPoints[i] * width);
                canvas.drawPoint(x + thumbOffSet, y, mPointPaint);
            }
        }
    }

    public void setBreakPoints(float[] points) {
        mPoints = points;
        // invalidate schedules onDraw so the new dots appear; passing null removes them.
        invalidate();
    }

    private void init() {
        mPointPaint = new Paint();
        mPointPaint.setColor(getResources().getColor(R.color.main_green_color));
        mPointPaint.setStyle(Paint.Style.STROKE);
        // The stroke width sets the dot size at 8 px across.
        mPointPaint.setStrokeWidth(POINT_SIZE);
    }
}
