/*
 * Builds a RadioButton whose compound drawables take their sizes and a top offset from custom XML
 * attributes instead of their intrinsic bounds. The constructor reads the size, width, height and
 * margin-top attributes and the four drawable attributes. It then passes the drawables to its own
 * setCompoundDrawablesWithIntrinsicBounds override, which gives all four the same bounds and hands
 * them to setCompoundDrawables. Later calls to that method from code are sized the same way.
 */
package com.obrozo.ziyoufang.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.ActivityString;

public class MyRadioButton extends RadioButton implements ActivityString {

    /**
     * All values are in pixels, and 0 means not set; a non-zero mDrawableSize overrides both width
     * and height.
     */
    private int mDrawableSize, mDrawableHeight, mDrawableWidth, drawableMarginTop = 0;

    @SuppressWarnings("deprecation")
    public MyRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Drawable left = null, top = null, right = null, bottom = null;
        // 获取自定义属性和默认值
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.MyRadioButton);
        // getIndexCount covers only attributes present in the XML, so an absent attribute leaves
        // its field at 0 rather than 50.
        int countAttribute = mTypedArray.getIndexCount();
        for (int i = 0; i < countAttribute; i++) {
            int attribute = mTypedArray.getIndex(i);
            switch (attribute) {
                case R.styleable.MyRadioButton_drawable_size: {
                    mDrawableSize = mTypedArray.getDimensionPixelOffset(attribute, 50);
                    break;
                }
                case R.styleable.MyRadioButton_drawable_width: {
                    mDrawableWidth = mTypedArray.getDimensionPixelOffset(attribute, 50);
                    break;
                }
                case R.styleable.MyRadioButton_drawable_height: {
                    mDrawableHeight = mTypedArray.getDimensionPixelOffset(attribute, 50);
                    break;
                }
                case R.styleable.MyRadioButton_drawable_top: {
                    top = mTypedArray.getDrawable(attribute);
                    break;
                }
                case R.styleable.MyRadioButton_drawable_left: {
                    left = mTypedArray.getDrawable(attribute);
                    break;
                }
                case R.styleable.MyRadioButton_drawable_bottom: {
                    bottom = mTypedArray.getDrawable(attribute);
                    break;
                }
                case R.styleable.MyRadioButton_drawable_right: {
                    right = mTypedArray.getDrawable(attribute);
                    break;
                }
                case R.styleable.MyRadioButton_drawable_margin_top: {
                    drawableMarginTop = mTypedArray.getDimensionPixelOffset(attribute, 0);
                    break;
                }
                default:
                    break;
            }
        }
        // recycle returns the TypedArray for reuse, so it must come after the last read.
        mTypedArray.recycle();
        // Drawables not given in XML are passed as null and left unset by the override.
        setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    public MyRadioButton(Context context) {
        this(context, null);
    }

    public MyRadioButton(Context context, AttributeSet attrs) {
        // Falls back to the platform radio button style for the default look.
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        int drawableWidth, drawableHeight;
        // For example, drawable_size 24 gives 24×24 bounds whatever the width and height say. With
        // no size, width 30 and height 20 give 30×20, and with none of them set the bounds are
        // 0×0.
        if (mDrawableSize == 0) {
            drawableWidth = mDrawableWidth;
            drawableHeight = mDrawableHeight;
        } else {
            drawableWidth = mDrawableSize;
            drawableHeight = mDrawableSize;
        }
        if (left != null) {
            // Bounds start at y drawableMarginTop: a margin of 5 and a height of 20 give top 5 and
            // bottom 25. All four sides share these bounds.
            left.setBounds(0, drawableMarginTop, drawableWidth, drawableMarginTop + drawableHeight);
        }
        if (right != null) {
            right.setBounds(0, drawableMarginTop, drawableWidth, drawableMarginTop + drawableHeight);
        }
        if (top != null) {
            top.setBounds(0, drawableMarginTop, drawableWidth, drawableMarginTop + drawableHeight);
        }
        if (bottom != null) {
            bottom.setBounds(0, drawableMarginTop, drawableWidth, drawableMarginTop + drawableHeight);
        }
        // setCompoundDrawables keeps the bounds set above instead of using intrinsic sizes.
        setCompoundDrawables(left, top, right, bottom);
    }
}
