/*
 * Adds a sliding on/off switch to the row, drawn over the parent's content near the right edge.
 * Touches inside the track drag a round slipper, and on release the side of the track's midpoint
 * decides the new state and the listener is told. dispatchTouchEvent() writes nowX, onSlip and
 * nowStatus, and onDraw() turns them into the background choice and the slipper position. backRect
 * is created by the first onDraw() and read by the touch handler, so the view must be drawn before
 * it receives touches.
 */
package com.obrozo.ziyoufang.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obrozo.ziyoufang.R;

public class SwitchPreferenceView extends SelectView{

    private static final boolean DEBUG = false;

    private static final int DefaultMarginRight = 40;
    private static final float widthDp = 50f;
    private int mMarginRight;
    private Drawable onBackground;
    private Drawable offBackground;
    private Drawable slipper;
    private Rect backRect;
    private int mViewHeight;
    private int mViewWidth;
    private int mSlipperMarginLeft = 0;
    private int mSlipperMarginTop = 0;
    private int mSlipperWidth;
    private int mWidth = 0;
    private int mHeight = 0;

    private OnChangedListener listener;

    private boolean onSlip = false;
    private float nowX;
    private boolean nowStatus = false;
    private Paint textPaint;
    private int mTitleColor;
    private int mTitleSize;
    private String mOnText;
    private String mOffText;
    /**
     * Width of the off text, measured once in init() so the text can be right-aligned inside the
     * track.
     */
    private float offTextPx ;
    
    public SwitchPreferenceView(Context context) {
		this(context, null);
	}

	public SwitchPreferenceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwitchPreferenceView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Width and height are taken on the first draw and then kept.
		if (mWidth == 0) {
			mWidth = getWidth();
		}
		
		if (mHeight == 0) {
			mHeight = getHeight();
		}
		// The track sits mMarginRight from the right edge and is centered vertically.
		final int left = mWidth - mMarginRight - mViewWidth;
		final int top = (mHeight - mViewHeight) / 2;
		final int right = left + mViewWidth;
		final int bottom = (mHeight + mViewHeight) / 2;
		// Built on the first draw and reused afterwards; the touch handler also hit-tests against
		// it.
		if(backRect == null){
			backRect = new Rect(0,0,mViewWidth,mViewHeight);
			backRect.offset(left, top);
			onBackground.setBounds(backRect);
			offBackground.setBounds(backRect);
			slipper.setBounds(left + mSlipperMarginLeft,top + mSlipperMarginTop,left + mSlipperWidth + mSlipperMarginLeft ,top + mSlipperWidth + mSlipperMarginTop );
			
		}
	
		final int centerX = (left + right) / 2;
		final int centerY = (top + bottom) / 2;
		
		//分别绘制左右边的点文字和背景
		if(nowX < centerX){
			offBackground.draw(canvas);
			float x = right - mSlipperMarginLeft - offTextPx;
			canvas.drawText(mOffText , x, centerTextY(), textPaint);
		}else{
			onBackground.draw(canvas);
			canvas.drawText(mOnText, left + mSlipperMarginLeft, centerTextY(), textPaint);
		}
		
		//计算滑动触点的边界
		float x = left;
		final int slipperRightLimit = right - mSlipperMarginLeft;
		final int slipperLeftLimit = left + mSlipperMarginLeft;
	
		// While dragging, the slipper is centered under the finger; at rest it sits at the left
		// end, or at the right end when checked.
		if (onSlip) {
			if (nowX >= slipperRightLimit) {
				x = slipperRightLimit - mSlipperWidth / 2;
			} else {
				x = nowX - mSlipperWidth / 2;
			}
		} else {
			if (nowStatus) {//如果不在滑动,左边还是右边开始绘制
				x = slipperRightLimit - mSlipperWidth;
			}
		}
		// Clamps to the padded track: with left 580, right 680, padding 14 and slipper 33, x stays
		// between 594 and 633.
		if (x < slipperLeftLimit) {
			x = slipperLeftLimit;
		}
		if (x > right  - mSlipperMarginLeft - mSlipperWidth)
			x = right  - mSlipperMarginLeft - mSlipperWidth;
		slipper.setBounds((int)(x), centerY - mSlipperWidth / 2, (int)(x + mSlipperWidth), centerY + mSlipperWidth / 2);
		slipper.draw(canvas);
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = true;
		float x = event.getX();
		final float y = event.getY();
		// Touches outside the track take the row's own handling unless a drag is in progress, so a
		// drag that leaves the track keeps following the finger.
		if (!backRect.contains((int)x, (int)y)) {
           if(onSlip){
               nowX = x;
           }else {
               return super.dispatchTouchEvent(event);
           }
		} else {
			x = event.getX();
		}
		switch(event.getAction())
		{
			//滑动设置开始状态
		case MotionEvent.ACTION_DOWN:
			onSlip = true;
			nowX = x;
			break;
			//滑动中状态
		case MotionEvent.ACTION_MOVE:
			nowX = x;
			break;
			//滑动设置结束状态	
		case MotionEvent.ACTION_UP:
			onSlip = false;
			// The release point, not the slipper's position, decides the new state.
			if (x >= (backRect.left + backRect.right) / 2) {
	             nowStatus = true;	
	            //平滑过度画面
	            nowX = backRect.right - mSlipperWidth;
			}else {
	             nowStatus = false;	
             //平滑过度画面
	             nowX = backRect.left ;
			}
			
			// 通知结果
			if (listener != null) {
				// Called on every release, even when the state did not change.
				listener.OnChanged(nowStatus);
			}
			break;
			// A parent took the gesture: the drag ends and the slipper goes back to the current state.
		case MotionEvent.ACTION_CANCEL:
			onSlip = false;
			nowX = nowStatus ? backRect.right - mSlipperWidth : backRect.left;
			break;
		}
		//刷新view
		invalidate();
		return handled;
	}
	
	private void init(Context context, AttributeSet attrs) {
		// At density 2, 50 dp gives a 100 px track 59 px tall, a 33 px slipper, and padding of 14
		// px sideways and 12 px vertically.
		mViewWidth = dipTopx(widthDp);
		mViewHeight = (int)(mViewWidth * 0.593f);
		mSlipperWidth = mViewWidth / 3;
		mSlipperMarginLeft = (int)(mViewWidth * 0.143f);
		mSlipperMarginTop  = (int)(mViewWidth * 0.127f);
		mTitleSize = dipTopx(13);
		mTitleColor = Color.GRAY;
		textPaint = new Paint();
		textPaint.setTextSize(mTitleSize);
		textPaint.setColor(mTitleColor);
		textPaint.setAntiAlias(true);
		
		if(attrs != null){
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchPreferenceView);
	        // Without attrs, mMarginRight stays 0.
	        mMarginRight = a.getDimensionPixelOffset(R.styleable.SwitchPreferenceView_switchMarginRight, DefaultMarginRight);
			mOnText = a.getString(R.styleable.SwitchPreferenceView_onText);
			mOffText = a.getString(R.styleable.SwitchPreferenceView_offText);
	        a.recycle();
		}
		
		if(mOnText == null){
			mOnText = getResources().getString(R.string.on);
		}
		
		if(mOffText == null){
			mOffText = getResources().getString(R.string.off);
		}
		
		offTextPx = textPaint.measureText(mOffText);
		
		onBackground = getResources().getDrawable(R.drawable.switch_on_background);
		offBackground = getResources().getDrawable(R.drawable.switch_off_background);
		slipper = getResources().getDrawable(R.drawable.switch_slipper);

		invalidate();
	}

	/**
	 * 设置监听器
	 */
	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置当前的值
	 */
	public void setChecked(boolean checked) {
		if(checked){
			// An extreme nowX puts both the background choice and the slipper clamp firmly on one
			// side before any touch.
			nowX = Float.MAX_VALUE;
		}else{
			nowX = 0f;
		}
		nowStatus = checked;
		invalidate();
	}

	/**
	 * 内部接口,监听滑动过程
	 */
	public interface OnChangedListener {
		void OnChanged(boolean checkState);
	}

	public void recycle(){
	}
	
	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel.
	 */
	private int dipTopx(float dpValue){
		float scale = getResources().getDisplayMetrics().density;
		return  (int)(dpValue * scale + 0.5f);
	}
	
	private int centerTextY(){
		// The baseline is half the text size below the middle, raised 4 px: a height of 100 and a
		// size of 26 give 50 + 13 - 4 = 59.
		return mHeight/2 + mTitleSize/2 - 4;
	}
}
