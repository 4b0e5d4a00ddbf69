/*
 * Draws a one-line settings row on a canvas: a title at the left, an optional drawable at the
 * right, and in between either text or an image, plus optional lines along the top and bottom
 * edges. The constructors read XML attributes through initAttrs(), then init() fills unset values
 * and builds the paints, after which onDraw() lays everything out from the current width and
 * height. The setters change fields and invalidate, and onDraw() reads those fields on the next
 * pass. The touch handler reports taps on the center image using the rectangle that onDraw()
 * computed for it.
 */
package com.obrozo.ziyoufang.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.view.image.CircleImageDrawable;

/**
 * A settings-style row: a left title, an optional right icon, a middle area with either text or an
 * image, and optional top and bottom lines. Fields start at -1 to mean "not set", and init()
 * replaces them with defaults after the XML attributes are read. The text colors start at their
 * defaults instead, because -1 is opaque white.
 */
public class SelectView extends View{
    

    /*
     * 标题文字参数
     */
    private Paint titlePaint;
    private int mTitleColor = DefaultTitleColor;
    /**
     * Stays -1 until init() puts DefaultTitleSize in; onDraw() also uses it as a pixel height when
     * placing the title baseline.
     */
    private int mTitleSize = -1;
    private int mTitleMarginLeft = -1;
    private String mTitleText;
    private static final int DefaultTitleX = 40;
    private static final int DefaultTitleColor = 0xff000000;
    private static final int DefaultTitleSize = 20;
    
    /*
     * 背景参数
     */
    private Drawable mBackground = null;

    private static final int DefaultBackgroundColor = 0xffffffff;

    /*
     * 右边图片参数
     */
    private boolean mRightEnabled = true;
    private Drawable mRightDrawable = null;
    private int mMarginRight = -1;
    private int mRightWidth = -1;
    private int mRightHeight = -1;
    /**
     * With -1, onDraw() applies no color filter; any other value tints the drawable with SRC_IN,
     * keeping its shape and replacing its colors.
     */
    private int mRightTintColor = -1;
    private static final int DefaultRightWidth = 40;
    private static final int DefaultRightHeight = 80;

    /*
     * 中间文字参数
     */
    private Paint centerTextPaint;
    private String mCenterText;
    private int mCenterTextColor = DefaultTitleColor;
    private int mCenterTextSize = -1;
    private int mCenterMarginLeft = -1;
    private int mCenterMarginRight = -1;
    private static final int DefaultCenterMarginLeft = 40;
    private static final int DefaultCenterMarginRight = 40;

    /*
     * 中间图片参数
     */
    private Drawable mCenterDrawable = null;
    private Drawable mCenterRoundDrawable = null;
    private int mCenterDrawableWidth = -1;
    private int mCenterDrawableHeight = -1;
    /**
     * When true, center text is pushed against the right end of its area instead of starting right
     * after the title.
     */
    private boolean centerAlignRight = false;
    
    /**
     * Shared by onDraw(), which fills it for the center image, and dispatchTouchEvent(), which
     * hit-tests against it; it stays empty until the first draw with an image, so earlier touches
     * never match.
     */
    private Rect mCenterImageRect;

    private OnCenterImageClickListener onCenterImageClickListener;

    /*
     * 线条参数
     */
    private Paint topLinePaint;
    private Paint bottomLinePaint;
    private boolean mTopLineEnabled = false;
    private boolean mBottomLineEnabled = false;
    private int topLineMarginLeft = 0;
    private int topLineMarginRight = 0;
    private int bottomLineMarginLeft = 0;
    private int bottomLineMarginRight = 0;
    private int topLineColor = 0;
    private int bottomLineColor = 0;

    public SelectView(Context context){
        this(context,null);
    }

    public SelectView(Context context,AttributeSet attrs){
        this(context,attrs,0);
    }

    /**
     * Each constructor reaches init(), so attributes are read, defaults applied and paints created
     * before any setter or draw uses them.
     */
    public SelectView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        init(context,attrs);
    }

    /**
     * The four-argument View constructor exists only from API 21, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SelectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context,attrs,defStyleAttr,defStyleRes);
        init(context,attrs);
    }

    public void setCenterText(String text){
        this.mCenterText = text;
        this.invalidate();
    }

    public String getCenterText(){
        return this.mCenterText;
    }

    /**
     * Both the field and the paint are updated because onDraw() draws with the paint; changing the
     * field alone would not recolor the text.
     */
    public void setCenterTextColor(int color){
        this.mCenterTextColor = color;
        centerTextPaint.setColor(color);
        invalidate();
    }

    /**
     * The paint's size sets the glyph height while mCenterTextSize places the baseline in
     * onDraw(), so the two change together.
     */
    public void setCenterTextSize(int size){
        this.mCenterTextSize = size;
        centerTextPaint.setTextSize(size);
        invalidate();
    }

    public void setCenterDrawable(Drawable drawable){
        this.mCenterDrawable = drawable;
        invalidate();
    }

    public void setCenterBitmap(Bitmap bitmap){
        // Wraps the bitmap with the view's resources so it goes through the same plain-image path
        // as setCenterDrawable().
        this.mCenterDrawable = new BitmapDrawable(getResources(),bitmap);
        invalidate();
    }

    /**
     * Pixels between the title's end and the center area, and between the center area and the
     * right drawable, or the right edge when that drawable is disabled.
     */
    public void setCenterMargin(int left,int right){
        this.mCenterMarginLeft = left;
        this.mCenterMarginRight = right;
        invalidate();
    }

    /**
     * Only a BitmapDrawable is accepted; null or any other kind is ignored without a redraw. The
     * circle's diameter is the current mCenterDrawableWidth, so setCenterDrawableSize() should be
     * called first.
     */
    public void setCenterRoundDrawable(Drawable drawable){
        if(drawable != null && drawable instanceof BitmapDrawable) {
            mCenterRoundDrawable = new CircleImageDrawable(((BitmapDrawable) drawable).getBitmap(),mCenterDrawableWidth);
            invalidate();
        }
    }

    /**
     * A null bitmap is ignored; otherwise the circle's diameter is the current
     * mCenterDrawableWidth, as in setCenterRoundDrawable().
     */
    public void setCenterRoundBitmap(Bitmap bitmap){
        if(bitmap != null) {
            mCenterRoundDrawable = new CircleImageDrawable(bitmap,mCenterDrawableWidth);
            invalidate();
        }
    }
    
    /**
     * Takes effect only when the image rectangle is computed, which onDraw() does while
     * mCenterImageRect.left is still 0.
     */
    public void setCenterDrawableSize(int width, int height) {
        this.mCenterDrawableWidth = width;
        this.mCenterDrawableHeight = height;
        invalidate();
    }

    /**
     * Receives the drawable that was tapped: the plain center image when one is set, otherwise the
     * round one.
     */
    public interface OnCenterImageClickListener{
        void onClick(Drawable drawable);
    }



    public void setOnCenterImageClickListener(OnCenterImageClickListener l) {
        this.onCenterImageClickListener = l;
    }

    protected void onDraw(Canvas canvas){
        int h = getHeight();
        int centerY = h / 2;
        int w = getWidth();
        // 左侧标题
        int titleRightX = 0;
        if (mTitleText != null && !mTitleText.isEmpty()) {
            // The baseline is the bottom of a box mTitleSize tall centered in the row, raised 6
            // px: with h = 100 and size 20 it is 40 + 20 - 6 = 54.
            canvas.drawText(mTitleText, mTitleMarginLeft, (h - mTitleSize) / 2 + mTitleSize - 6, titlePaint);
            // The center area's left margin is measured from here; with no title it stays 0.
            titleRightX = (int) (mTitleMarginLeft + titlePaint.measureText(mTitleText));
        }
        // 右侧箭头
        int rightX = w - mMarginRight - mRightWidth;
        if (mRightEnabled) {
            int halfHeight = mRightHeight / 2;
            // Centered vertically: a height of 80 in a 100 px row spans y = 10 to 90.
            mRightDrawable.setBounds(rightX, centerY - halfHeight, rightX + mRightWidth, centerY + halfHeight);

            if (mRightTintColor != -1) {
                mRightDrawable.setColorFilter(mRightTintColor, PorterDuff.Mode.SRC_IN);
            }
            mRightDrawable.draw(canvas);
        } else {
            // With the right drawable hidden, the center area may reach the right edge, less
            // mCenterMarginRight.
            rightX = w;
        }
        // 中间区域
        if (mCenterText != null) {// 文字
            int centerTextLen = (int)centerTextPaint.measureText(mCenterText);
            int minX = titleRightX + mCenterMarginLeft;//标题的结束位置 + 居中区域的最小距离
            int maxX = rightX - mCenterMarginRight;//图片的开始位置 - 居中区域的最小距离
            int maxW = maxX - minX;
            // Counts how many leading characters fit within maxW pixels.
            int charCount = centerTextPaint.breakText(mCenterText, true, maxW, null);

            String centerText;
            if(charCount < mCenterText.length()) {
                // When the text does not fit, two more characters are dropped to make room for the
                // dots: 10 characters of which 6 fit become the first 4 plus "...". Math.max keeps
                // the end index at 0 when fewer than 2 fit.
                centerText = mCenterText.substring(0,Math.max(charCount - 2, 0)) + "...";
            } else {
                centerText = mCenterText;
            }

            int centerTextX;

            if(centerAlignRight) {
                // This uses the width of the full text, so when that is wider than the area the
                // start is clamped to minX below.
                centerTextX = maxX - centerTextLen;
                if(centerTextX < minX) {
                    centerTextX = minX;
                }
            } else {
                centerTextX = minX;
            }
            canvas.drawText(centerText, centerTextX, (getHeight() - mCenterTextSize) / 2 + mCenterTextSize - 6, centerTextPaint);
        } else if (mCenterDrawable != null) {// 图片
            // The rectangle is computed only while its left edge is 0 and is then reused, so later
            // changes to margins or size do not move an image that is already placed.
            if(mCenterImageRect.left == 0){
                int left;
                // init() fills mCenterMarginLeft only on its text path, so an image from XML keeps
                // -1 here unless the attribute or setCenterMargin() gave a value, and is then
                // placed by its width from the right.
                if (mCenterMarginLeft != -1) {// 指定居中偏移量
                    left = titleRightX + mCenterMarginLeft;
                } else {
                    // Example: rightX 640, right margin 40 and width 80 give left 520; the right
                    // edge below is then 600.
                    left = rightX - mCenterMarginRight - mCenterDrawableWidth;
                }

                // The right edge is always fixed by the right margin; with a left margin set, the
                // image stretches from the title's end to here.
                int right = rightX - mCenterMarginRight;
                int halfH = mCenterDrawableHeight / 2;
                mCenterImageRect.set(left,centerY - halfH, right, centerY + halfH);
            }
            mCenterDrawable.setBounds(mCenterImageRect);
            mCenterDrawable.draw(canvas);
        } else if(mCenterRoundDrawable != null) {
            if(mCenterImageRect.left == 0){
                // The round image is always right-aligned as a square of side mCenterDrawableWidth
                // centered on centerY.
                int left = rightX - mCenterMarginRight - mCenterDrawableWidth;
                int r = mCenterDrawableWidth /2;
                mCenterImageRect.set(left,centerY - r,left + mCenterDrawableWidth,centerY + r);
            }
            mCenterRoundDrawable.setBounds(mCenterImageRect);
            mCenterRoundDrawable.draw(canvas);
        }
        // 线条
        if (mTopLineEnabled) {
            // The lines run along y = 0 and y = h, shortened by their own margins; their paints
            // exist only when the matching flag was set in XML.
            canvas.drawLine(topLineMarginLeft, 0, w - topLineMarginRight, 0, topLinePaint);
        }
        if (mBottomLineEnabled) {
            canvas.drawLine(bottomLineMarginLeft, h, w - bottomLineMarginRight, h, bottomLinePaint);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize =  MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        width = widthSpecSize;

        height = heightSpecSize;

        setMeasuredDimension(width, height);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches are handled here only when a listener and a center image both exist; all other
        // events take the normal dispatch.
        if(onCenterImageClickListener != null && (mCenterDrawable != null || mCenterRoundDrawable != null)) {
            float x = event.getX();
            float y = event.getY();
            if(event.getAction() == MotionEvent.ACTION_DOWN) {

                // A press counts only if it starts inside the image rectangle.
                if(mCenterImageRect != null && mCenterImageRect.contains((int)x,(int)y)) {

                    downAction = true;
                    // Consumed, so the release reaches this view even when it is not clickable.
                    return true;
                }
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                // A release fires the click only when the press started inside the image and the
                // release also lands inside it; the flag is cleared on any such release.
                if(downAction) {
                    downAction = false;
                    if(mCenterImageRect.contains((int)x,(int)y)) {
                        // The plain image wins when both are set, matching the order in which
                        // onDraw() checks them.
                        onCenterImageClickListener.onClick(mCenterDrawable == null ? mCenterRoundDrawable : mCenterDrawable);
                        return true;
                    }
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Set by a press inside the center image and cleared by the next release while a center image
     * and a listener exist.
     */
    private boolean downAction = false;

    private void initAttrs(Context context, AttributeSet attrs) {
        // Only attributes that are actually present are visited. Absent ones leave their fields at
        // -1 (the text colors at their defaults) for init() to fill.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SelectView);
        int indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int idx = a.getIndex(i);
            switch (idx) {
                case R.styleable.SelectView_centerAlignRight ://居中区域显示到右边
                    centerAlignRight = a.getBoolean(idx,false);
                    break;

                case R.styleable.SelectView_titleText ://主标题文字
                    this.mTitleText = a.getString(idx);
                    break;
                case R.styleable.SelectView_titleColor ://主标题文字颜色
                    this.mTitleColor = a.getColor(idx, DefaultTitleColor);
                    break;
                case R.styleable.SelectView_titleSize ://主标题文字大小
                    this.mTitleSize = a.getDimensionPixelOffset(idx, DefaultTitleSize);
                    break;
                case R.styleable.SelectView_titleMarginLeft : //主标题文字到左边的位移
                    this.mTitleMarginLeft = a.getDimensionPixelOffset(idx, DefaultTitleX);
                    break;

                case R.styleable.SelectView_centerText :// 居中文字
                    this.mCenterText =  a.getString(idx);
                    break;
                case R.styleable.SelectView_centerTextColor :// 居中文字颜色
                    this.mCenterTextColor = a.getColor(idx, DefaultTitleColor);
                    break;
                case R.styleable.SelectView_centerTextSize :// 居中文字大小
                    this.mCenterTextSize = a.getDimensionPixelOffset(idx, DefaultTitleSize);
                    break;
                case R.styleable.SelectView_centerMarginLeft ://居中区域到左边的位移
                    this.mCenterMarginLeft = a.getDimensionPixelOffset(idx, DefaultCenterMarginLeft);
                    break;
                case R.styleable.SelectView_centerMarginRight ://居中区域到右边的位移
                    this.mCenterMarginRight = a.getDimensionPixelOffset(idx, DefaultCenterMarginRight);
                    break;
                case R.styleable.SelectView_centerMargin ://居中区域到左边和右边的位移
                    // Sets both sides to one value; if centerMarginLeft or centerMarginRight is
                    // also present, whichever is read later in this loop wins.
                    this.mCenterMarginRight = this.mCenterMarginLeft = a.getDimensionPixelOffset(idx, DefaultCenterMarginRight);
                    break;
                case R.styleable.SelectView_backgroundDrawable ://背景
                    this.mBackground = a.getDrawable(idx);
                    break;
                case R.styleable.SelectView_rightDrawable://右边的图片
                    this.mRightDrawable = a.getDrawable(idx);
                    break;
                case R.styleable.SelectView_rightEnabled://右边是否可用，如果不可用则隐藏
                    this.mRightEnabled = a.getBoolean(idx, true);
                    break;
                case R.styleable.SelectView_rightMarginRight ://最右边图片距离右边的位移
                    this.mMarginRight = a.getDimensionPixelOffset(idx, 40);
                    break;
                case R.styleable.SelectView_rightWidth ://图片宽度
                    this.mRightWidth = a.getDimensionPixelOffset(idx, DefaultRightWidth);
                    break;
                case R.styleable.SelectView_rightHeight ://图片高度
                    this.mRightHeight = a.getDimensionPixelOffset(idx, DefaultRightHeight);
                    break;
                case R.styleable.SelectView_rightTintColor ://图片tint
                    this.mRightTintColor = a.getColor(idx, DefaultBackgroundColor);
                    break;
                case R.styleable.SelectView_centerDrawable ://居中的图片
                    this.mCenterDrawable = a.getDrawable(idx);
                    break;
                case R.styleable.SelectView_centerRoundDrawable://居中的圆形图片
                    this.mCenterRoundDrawable = a.getDrawable(idx);
                    break;
                case R.styleable.SelectView_centerDrawableWidth ://居中图片的宽度
                    this.mCenterDrawableWidth = a.getDimensionPixelOffset(idx, -1);
                    break;
                case R.styleable.SelectView_centerDrawableHeigth ://居中图片的高度
                    this.mCenterDrawableHeight = a.getDimensionPixelOffset(idx, -1);
                    break;
                case R.styleable.SelectView_topLineEnabled ://顶部线条是否启用
                    this.mTopLineEnabled = a.getBoolean(idx, false);
                    break;
                case R.styleable.SelectView_bottomLineEnabled :// 底部线条是否启用
                    this.mBottomLineEnabled = a.getBoolean(idx, false);
                    break;
                case R.styleable.SelectView_topLineMarginLeft :// 顶部线条左侧的位移
                    this.topLineMarginLeft = a.getDimensionPixelOffset(idx, 0);
                    break;
                case R.styleable.SelectView_topLineMarginRight :// 顶部线条右侧的位移
                    this.topLineMarginRight = a.getDimensionPixelOffset(idx, 0);
                    break;
                case R.styleable.SelectView_bottomLineMarginLeft :// 底部线条左侧的位移
                    this.bottomLineMarginLeft = a.getDimensionPixelOffset(idx, 0);
                    break;
                case R.styleable.SelectView_bottomLineMarginRight :// 底部线条右侧的位移
                    this.bottomLineMarginRight = a.getDimensionPixelOffset(idx, 0);
                    break;
                case R.styleable.SelectView_topLineColor :// 顶部线条颜色
                    this.topLineColor = a.getColor(idx,0);
                    break;
                case R.styleable.SelectView_bottomLineColor :// 底部线条颜色
                    this.bottomLineColor = a.getColor(idx,0);
                    break;
            }
        }
        // The TypedArray is returned to the system once all values are read.
        a.recycle();
    }

    private void init(Context context, AttributeSet attrs) {
        // Runs first so that the -1 checks below see only the values XML did not provide.
        initAttrs(context, attrs);

        // setTitleText
        if (mTitleSize == -1) {
            this.mTitleSize = DefaultTitleSize;
        }

        if(this.mRightDrawable == null) {
            // Without a rightDrawable attribute the row shows R.drawable.goto_icon.
            this.mRightDrawable = getResources().getDrawable(R.drawable.goto_icon);
        }

        if (mTitleMarginLeft == -1) {
            this.mTitleMarginLeft = DefaultTitleX;
        }

        if (mMarginRight == -1) {
            this.mMarginRight = 40;
        }

        if (mRightWidth == -1) {
            this.mRightWidth = DefaultRightWidth;
        }

        if(mRightHeight == -1) {
            this.mRightHeight = DefaultRightHeight;
        }

        if(mBackground != null) {
            // A backgroundDrawable attribute replaces the default opaque white fill.
            setBackgroundDrawable(mBackground);
        } else{
            setBackgroundColor(DefaultBackgroundColor);
        }

        // Center-text defaults are filled in unless only a center image came from XML, so text set
        // later from code is drawn like text from XML. An image keeps its parsed values.
        if(this.mCenterText != null || (mCenterDrawable == null && mCenterRoundDrawable == null)) {
            mCenterTextSize = (mCenterTextSize == -1) ? DefaultTitleSize : mCenterTextSize;
            mCenterMarginLeft = (mCenterMarginLeft == -1) ? DefaultCenterMarginLeft : mCenterMarginLeft;
            mCenterMarginRight = (mCenterMarginRight == -1) ? DefaultCenterMarginRight : mCenterMarginRight;
        } else {
            if (mCenterDrawable != null){
                int drawableWidth = mCenterDrawable.getIntrinsicWidth();
                int drawableHeight = mCenterDrawable.getIntrinsicHeight();
                mCenterDrawableWidth = (mCenterDrawableWidth != -1) ? mCenterDrawableWidth : drawableWidth;
                mCenterDrawableHeight= (mCenterDrawableHeight != -1) ? mCenterDrawableHeight : drawableHeight;
            } else if (mCenterRoundDrawable != null){
                int drawableWidth = mCenterRoundDrawable.getIntrinsicWidth();
                int drawableHeight = mCenterRoundDrawable.getIntrinsicHeight();
                mCenterDrawableWidth = (mCenterDrawableWidth != -1) ? mCenterDrawableWidth : drawableWidth;
                mCenterDrawableHeight = (mCenterDrawableHeight != -1) ? mCenterDrawableHeight : drawableHeight;
                // The round image is forced square using the smaller side: an intrinsic 120 × 90
                // becomes 90 × 90.
                mCenterDrawableWidth = mCenterDrawableHeight = Math.min(mCenterDrawableWidth, mCenterDrawableHeight);
                // The cast expects the XML drawable to be a BitmapDrawable; its bitmap is
                // rewrapped as a circle of that diameter.
                mCenterRoundDrawable = new CircleImageDrawable(((BitmapDrawable)mCenterRoundDrawable).getBitmap(),mCenterDrawableWidth);
            }
        }

        if(mCenterDrawable != null || mCenterRoundDrawable != null) {
            // Any image gets a right margin, DefaultCenterMarginRight when none was parsed.
            mCenterMarginRight = (mCenterMarginRight != -1) ? mCenterMarginRight : DefaultCenterMarginRight;
        }

        if(mTopLineEnabled) {
            // A line's paint is built only when that line is enabled, the same condition under
            // which onDraw() uses it; the stroke is 3 px wide.
            topLinePaint = new Paint();
            topLinePaint.setColor(topLineColor);
            topLinePaint.setStyle(Paint.Style.STROKE);
            topLinePaint.setStrokeWidth(3f);
        }

        if(mBottomLineEnabled) {
            bottomLinePaint = new Paint();
            bottomLinePaint.setColor(bottomLineColor);
            bottomLinePaint.setStyle(Paint.Style.STROKE);
            bottomLinePaint.setStrokeWidth(3f);
        }

        // The paints are built last, once the sizes and colors above hold their final values.
        titlePaint = new Paint();
        titlePaint.setTextSize(mTitleSize);
        titlePaint.setColor(mTitleColor);
        titlePaint.setAntiAlias(true);


        centerTextPaint = new Paint();
        centerTextPaint.setTextSize(mCenterTextSize);
        centerTextPaint.setColor(mCenterTextColor);
        centerTextPaint.setAntiAlias(true);

        // 为了避免每次都去创建一个新的Rect,避免GC影响
        mCenterImageRect = new Rect();
    }

}
