/*
 * Draws a two-state slide switch from three drawables and a text label, and lets the user drag its
 * thumb. Size, text and colors are resolved once during construction from layout attributes or dp
 * defaults, and onMeasure then reports that fixed size. dispatchTouchEvent updates the shared
 * fields onSlip, nowX and nowStatus and requests a redraw, and onDraw reads those fields to pick
 * the background, the label and the thumb position. On finger release the state snaps to the
 * nearer half and any OnChangedListener is notified.
 */
package com.obrozo.ziyoufang.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obrozo.ziyoufang.R;

public class WiperSwitch extends View {
	private static final boolean DEBUG = false;
	/**
	 * Default sizes in dp, converted to pixels by dipTopx; the thumb is a square of slipperDp per
	 * side.
	 */
	private static final float widthDp = 60.0f;
	private static final float heightDp = 29.65f;
	private static final float slipperDp = 16.67f;
	private static final float marginLeftDp = 7.15f;
	private static final float marginTopDp = 6.35f;
	/**
	 * True only between ACTION_DOWN and ACTION_UP; while it is set, onDraw places the thumb from
	 * nowX instead of from nowStatus.
	 */
	private boolean onSlip = false;
	private boolean nowStatus = false;
	/**
	 * Finger x in view pixels during a drag; after release or setChecked it is parked at an end so
	 * that onDraw's half-width test shows the matching background.
	 */
	private float downX, nowX;

	private Drawable onBackground, offBackground, slipper;

    private String mOnText ,mOffText;
    private int mViewWidth = 0;
    private int mViewHeight = 0;
	private int mTitleSize;
	private int mTitleColor;
    private int mSlipperWidth = 0;
	private int mSlipperMarginLeft = 0;
	private int mSlipperMarginTop = 0;

	private Paint textPaint;

	/**
	 * Width of the off label in pixels, used to right-align it; it is measured once in initAttrs
	 * from the text held at that time.
	 */
	private float offTextPx;


	private OnChangedListener listener;

	public WiperSwitch(Context context) {
		super(context);
        init(context,null);
	}
	public WiperSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

    /**
     * Attributes must be read first because the drawable bounds below use mViewWidth and
     * mViewHeight.
     */
    private void init(Context context, AttributeSet attrs) {
        initAttrs(context,attrs);
		mSlipperWidth = dipTopx(slipperDp);
		mSlipperMarginLeft = dipTopx(marginLeftDp);
		mSlipperMarginTop = dipTopx(marginTopDp);
        onBackground= getResources().getDrawable(R.drawable.switch_on_background);
        offBackground= getResources().getDrawable(R.drawable.switch_off_background);
        slipper = getResources().getDrawable(R.drawable.switch_slipper);

		onBackground.setBounds(0, 0, mViewWidth, mViewHeight);
		offBackground.setBounds(0, 0, mViewWidth, mViewHeight);
		slipper.setBounds(mSlipperMarginLeft, mSlipperMarginTop,
                mSlipperWidth + mSlipperMarginLeft, mSlipperWidth + mSlipperMarginTop);
		invalidate();
	}

    /**
     * Reads the styleable attributes when present, then fills each unset or non-positive value
     * with a default; the -1 fallbacks for dimensions land in the <= 0 checks below.
     */
    private void initAttrs(Context context,AttributeSet attrs){
        if(attrs!=null){
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WiperSwitch);
			mOnText = a.getString(R.styleable.WiperSwitch_onText);
			mOffText = a.getString(R.styleable.WiperSwitch_offText);
			mViewWidth = a.getDimensionPixelOffset(R.styleable.WiperSwitch_switchWidth, -1);
			mViewHeight = a.getDimensionPixelOffset(R.styleable.WiperSwitch_switchHeight, -1);
			mTitleSize = a.getDimensionPixelOffset(R.styleable.WiperSwitch_titleSize, -1);
			mTitleColor = a.getColor(R.styleable.WiperSwitch_titleColor, 0);
            a.recycle();
        }
		if (mOnText == null) {
			mOnText = getResources().getString(R.string.on);
		}
		if (mOffText == null) {
			mOffText = getResources().getString(R.string.off);
		}
		if (mViewWidth <= 0) {
			mViewWidth = dipTopx(widthDp);
		}
		if (mViewHeight <= 0) {
			mViewHeight = dipTopx(heightDp);
		}
		if (mTitleSize <= 0) {
			mTitleSize = dipTopx(10.0f);
		}
		// no title color given
		if (mTitleColor == 0) {
			mTitleColor = Color.GRAY;
		}

		textPaint = new Paint();
		textPaint.setTextSize(mTitleSize);
		textPaint.setColor(mTitleColor);
		textPaint.setAntiAlias(true);

		offTextPx = textPaint.measureText(mOffText);
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs, so the view always takes the size resolved in initAttrs.
		setMeasuredDimension(mViewWidth, mViewHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float slipperLeft;
		super.onDraw(canvas);
        // right is the inner right edge, mirroring the left margin; at density 2, a width of 120
        // and a margin of 14 give right 106, so a 33 px thumb can start at most at 73.
        int right = mViewWidth - mSlipperMarginLeft;

        // Background and label follow the thumb's x rather than nowStatus, so they flip as soon as
        // a drag crosses the middle.
        if (nowX < (mViewWidth / 2)) {
			offBackground.draw(canvas);
            canvas.drawText(mOffText, mViewWidth - mSlipperMarginLeft - offTextPx, centerTextY(), textPaint);
        } else {
            onBackground.draw(canvas);
            canvas.drawText(mOnText, mSlipperMarginLeft, centerTextY(), textPaint);
		}

//		draw slipper
        if (onSlip){
            // While dragging, the thumb is centred on the finger: with nowX 100 and width 33, left
            // is 100 - 16 = 84, which the clamp below cuts to 73.
            if (nowX >= right) {
                slipperLeft = right - mSlipperWidth / 2;
            } else {
                slipperLeft = nowX - mSlipperWidth / 2;
            }

        }else{
            if (nowStatus) {
                slipperLeft = right - mSlipperWidth;
            } else {
                slipperLeft = mSlipperMarginLeft;
            }
        }

        // Keeps the thumb between the left margin and right minus its width, whatever value nowX
        // holds.
        if (slipperLeft < mSlipperMarginLeft){
            slipperLeft = mSlipperMarginLeft;
        }
        else if (slipperLeft > right - mSlipperWidth) {
            slipperLeft = right - mSlipperWidth;
        }

		// The thumb is centred vertically, so the top margin used in init no longer applies once
		// drawing starts.
		slipper.setBounds((int) slipperLeft,
                (mViewHeight - mSlipperWidth) / 2,
                (int) (mSlipperWidth + slipperLeft),
                (mViewHeight + mSlipperWidth) / 2);

		slipper.draw(canvas);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press beyond the right or bottom edge returns false, which under Android's
			// dispatch rules keeps the rest of that gesture away from this view.
			if (currentX > mViewWidth || currentY > mViewHeight) {
				return false;
			}
			onSlip = true;
            downX = currentX;
            nowX = downX;
			break;
		case MotionEvent.ACTION_MOVE:
            nowX = currentX;
			break;
		case MotionEvent.ACTION_UP:
			onSlip = false;
            // The release point alone decides the new state, and the listener fires on every
            // release, even when the state did not change.
            if (currentX >= (mViewWidth / 2)) {
				nowStatus = true;
                nowX = mViewWidth - mSlipperWidth;
			} else {
				nowStatus = false;
                nowX = 0.0f;
            }
			if (listener != null) {
				listener.OnChanged(WiperSwitch.this, nowStatus);
			}
			break;
		default:
			break;
		}
		// Every event that gets this far, including unhandled actions, triggers a redraw and is
		// consumed.
		invalidate();
		return true;
	}

	public String getOnText() {
		return mOnText;
	}

	public void setOnText(String mOnText) {
		this.mOnText = mOnText;
	}

	public String getOffText() {
		return mOffText;
	}

	public void setOffText(String mOffText) {
		this.mOffText = mOffText;
	}

	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the state without calling the listener, and moves nowX to the matching edge so that
	 * onDraw picks the right background.
	 */
	public void setChecked(boolean checked) {
		if (checked) {
            nowX = mViewWidth;
        }
		else {
            nowX = 0.0f;
        }
		nowStatus = checked;
		invalidate();
	}

	public boolean isChecked() {
		return nowStatus;
    }

	public interface OnChangedListener {
		void OnChanged(WiperSwitch wiperSwitch, boolean checkState);
	}

	/**
	 * Rounds to the nearest pixel: 60 dp at density 2 gives 120.5, which is truncated to 120.
	 */
	private int dipTopx(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
    }

	/**
	 * Baseline estimate for the labels: with height 59 and text size 20, (59 - 20) / 2 + 20 - 4 =
	 * 35.
	 */
	private int centerTextY() {
		return (mViewHeight - mTitleSize) / 2 + mTitleSize -4;
    }
}
