/*
 * A wrapping tag layout: the subclass supplies the tag views, and onMeasure and onLayout place
 * them left to right, starting a new row when the next view would pass the layout's width. Both
 * passes use the same margin rules from getMarginRect, which defaults to 10, 5, 10, 5. Each child
 * gets a click listener when createView builds it. On a click, that listener restores the previous
 * choice, marks the new one, stores its index in mChooseViewIndex and notifies the
 * OnChooseListener. setTags reuses existing children, removes any surplus and drops the choice.
 */
package com.obrozo.ziyoufang.view.tag;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式布局
 */
public abstract class TagLayout extends ViewGroup implements TagLayoutInternalInterface {

    private Rect marginRect;
    /**
     * Index of the chosen child, or -1 when nothing is chosen.
     */
    private int mChooseViewIndex = -1;
    private OnChooseListener onChooseListener;

    public TagLayout(final Context context) {
        this(context, null);
    }

    public TagLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagLayout(
            final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(
            final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Rows wrap against the width that onMeasure stored, not against right minus left.
        final int mViewGroupWidth = getMeasuredWidth();

        // child positions are relative to this view
        int mPainterPosX = 0;
        int mPainterPosY = top;
        final Rect margin = getMarginRect();

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View childView = getChildAt(i);

            final int width = childView.getMeasuredWidth();
            final int height = childView.getMeasuredHeight();
            // The x cursor is the left edge of the current slot, and the child starts one left
            // margin past it.
            int rowChildStartX = mPainterPosX + margin.left;
            int rowChildEndX = rowChildStartX + width;
            // The child moves to a new row if its right margin would cross the width; the row step
            // uses this child's own height.
            if (rowChildEndX + margin.right > mViewGroupWidth) {
                mPainterPosX = 0;
                mPainterPosY += (margin.top + height + margin.bottom);
                rowChildStartX = mPainterPosX + margin.left;
                rowChildEndX = rowChildStartX + width;
            }
            final int childStartY = mPainterPosY + margin.top;
            final int childEndY = childStartY + height;

            // Subtracting top turns the y cursor, which began at top, back into coordinates
            // relative to this view.
            childView.layout(rowChildStartX, childStartY - top, rowChildEndX, childEndY - top);
            mPainterPosX += (margin.right + width + margin.left);
        }
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Children are measured with this layout's size as an upper bound, so no tag is measured
        // wider than the layout.
        measureChildren(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));

        int calculateWidth, calculateHeight;
        // The width is always the spec size, whatever the mode.
        if (widthMode == MeasureSpec.AT_MOST) {
            calculateWidth = widthSize;

        } else {
            calculateWidth = widthSize;
        }

        // Replays the wrap rule of onLayout to find the content height, for example width 100,
        // default margins and three children 40 by 20: row one takes two children, the third wraps
        // to rowHeight 35, and the last child adds 25, giving 60.
        if (heightMode == MeasureSpec.AT_MOST) {
            final Rect margin = getMarginRect();

            int rowWidth = margin.left;
            int rowHeight = margin.top;

            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                final int measuredWidth = child.getMeasuredWidth();
                final int measuredHeight = child.getMeasuredHeight();

                if (rowWidth + measuredWidth + margin.right > calculateWidth) {
                    rowWidth = margin.left;
                    rowHeight += margin.bottom + measuredHeight;
                    rowHeight += margin.top;
                }

                rowWidth += margin.right + measuredWidth + margin.left;
                if (i == count - 1) {
                    rowHeight += margin.bottom + measuredHeight;
                }
            }

            // The computed height is capped at the size the parent allows.
            calculateHeight = rowHeight > heightSize ? heightSize : rowHeight;
        } else {
            calculateHeight = heightSize;
        }

        setMeasuredDimension(calculateWidth, calculateHeight);
    }

    @Override public void setOnChooseListener(final OnChooseListener listener) {
        onChooseListener = listener;
    }

    @Override public void setTags(final Object[] tags) {
        // A choice belongs to the old tags, so it is dropped.
        clearChooseViewExcept();
        mChooseViewIndex = -1;
        setTagsInternal(tags);
        if (getChildCount() > tags.length) {
            removeViews(tags.length, getChildCount() - tags.length);
        }
        int count = 0;
        if (getChildCount() > 0) {
            count = getChildCount();
            for (int i = 0; i < count; i++) {
                setView(i);
            }
        }

        if (tags.length > count) {
            for (int i = count, len = tags.length; i < len; i++) {
                // Added without params, because margins are applied by onLayout and not through
                // LayoutParams.
                addView(createView(i));
            }
        }
        requestLayout();
    }

    @Override public Object getChosenViewContent() {
        return mChooseViewIndex == -1 ? null : getChosenViewContent(mChooseViewIndex);
    }

    @Override public void setMargins(
            final int left, final int top, final int right, final int bottom) {
        // Only a new layout pass is needed, since onMeasure and onLayout read the margins from
        // getMarginRect each time.
        marginRect = new Rect(left, top, right, bottom);
        requestLayout();
    }

    @Override public void release() {
        marginRect = null;
        onChooseListener = null;
    }

    protected View createView(final int position) {
        final View view = generateView(position);
        // The listener is bound once, with the position the view was created for. Clicking the
        // chosen tag again marks it again and calls the listener again, and nothing is cleared.
        view.setOnClickListener(new OnClickListener() {
            @Override public void onClick(final View v) {
                clearChooseViewExcept();
                setToChosenView(position);
                mChooseViewIndex = position;
                if (onChooseListener != null) {
                    onChooseListener.onChoose(v, position);
                }
            }
        });
        return view;
    }

    protected Rect getMarginRect() {
        if (marginRect == null) {
            marginRect = new Rect(10, 5, 10, 5);
        }
        return marginRect;

    }

    /**
     * Restores the old choice's look but leaves mChooseViewIndex alone; setTags and the click
     * handler set it next.
     */
    protected void clearChooseViewExcept() {
        if (mChooseViewIndex >= 0) {
            setToDefaultView(mChooseViewIndex);
        }
    }
}
