/*
 * Draws a white line across the screen width with yellow dots at fractional positions along it,
 * centred vertically in the view. The width used is the display width read once in init, not the
 * view's own width. Nothing is drawn, not even the line, until setBreakPoint supplies an array.
 * onMeasure keeps the height at the 20 px dot size unless an exact height is given.
 */
package com.obrozo.ziyoufang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

public class BreakPointView extends View {
    private Paint mPointPaint;
    private Paint mLinePaint;
    private float[] mPoints;
    private static final int POINT_SIZE = 20;
    private static final int LINE_HEIGHT = 10;
    private int mScreenWidth;

    public BreakPointView(Context context) {
        super(context);
        init();
    }

    public BreakPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BreakPointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setBreakPoint(float[] points) {
        mPoints = points;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPoints != null) {
            int y = getHeight() / 2;
            canvas.drawLine(0, y, mScreenWidth, y, mLinePaint);
            for (int i = 0; i < mPoints.length; ++i) {
                // For example, a screen 1080 px wide and a value of 0.5 put the dot at x 540.
                int x = (int) (mPoints[i] * mScreenWidth);
                canvas.drawPoint(x, y, mPointPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        // The width takes the spec size in every mode.
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            width = widthSpecSize;
        } else {
            width = widthSpecSize;
        }

        int height;
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            height = heightSpecSize;
        } else if (heightSpecMode == MeasureSpec.AT_MOST) {
            if (POINT_SIZE <= heightSpecSize){
                height = POINT_SIZE;
            }else {
                height = heightSpecSize;
            }
        } else {
            // UNSPECIFIED mode gets the dot size.
            height = POINT_SIZE;
        }

        setMeasuredDimension(width, height);
    }

    private void init() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mScreenWidth = wm.getDefaultDisplay().getWidth();

        mPointPaint = new Paint();
        mPointPaint.setColor(Color.YELLOW);
        mPointPaint.setStyle(Paint.Style.STROKE);
        // Dots are 20 px and the line is 10 px, so the dots extend past the line on both sides.
        mPointPaint.setStrokeWidth(POINT_SIZE);

        mLinePaint = new Paint();
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(LINE_HEIGHT);
    }
}
