// Stand-in written for this project (not the library's code). Lays its tags out in rows that wrap
// at the view's width. One tag at most is checked: a tap checks it and tells the listener; with
// double-check cancel, a tap on the checked tag unchecks it instead.
package me.kaede.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TagView extends ViewGroup {
    private final List<Tag> tags = new ArrayList<Tag>();
    private Tag checked;
    private boolean doubleCheckCancel;
    private OnTagClickListener listener;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    public void setDoubleCheckCancel(boolean doubleCheckCancel) {
        this.doubleCheckCancel = doubleCheckCancel;
    }

    public void addTag(Tag tag) {
        addTag(tag, tags.size());
    }

    public void addTag(final Tag tag, int position) {
        tags.add(position, tag);
        TextView chip = new TextView(getContext());
        chip.setText(tag.text);
        chip.setTextColor(tag.tagTextColor);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
        int padding = dp(8);
        chip.setPadding(padding, padding / 2, padding, padding / 2);
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tag == checked && doubleCheckCancel) {
                    setChecked(null);
                    notifyClick(tag, false);
                } else {
                    setChecked(tag);
                    notifyClick(tag, true);
                }
            }
        });
        addView(chip, position);
        refreshBackground(position);
    }

    /** Checks the tag at position, as a tap on it would. */
    public void checkTag(int position) {
        Tag tag = tags.get(position);
        setChecked(tag);
        notifyClick(tag, true);
    }

    private void setChecked(Tag tag) {
        checked = tag;
        for (int i = 0; i < tags.size(); i++) {
            refreshBackground(i);
        }
    }

    private void notifyClick(Tag tag, boolean isChecked) {
        if (listener != null) {
            listener.onTagClick(tag, tags.indexOf(tag), isChecked);
        }
    }

    private void refreshBackground(int position) {
        Tag tag = tags.get(position);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, shape(tag, tag.layoutColorPress));
        background.addState(new int[]{}, shape(tag, tag == checked ? tag.checkedLayoutColor : tag.layoutColor));
        getChildAt(position).setBackground(background);
    }

    private GradientDrawable shape(Tag tag, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(tag.radius));
        shape.setStroke(dp(tag.layoutBorderSize), tag.layoutBorderColor);
        return shape;
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int maxWidth = unbounded ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = unbounded ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(maxWidth - getPaddingLeft() - getPaddingRight(), MeasureSpec.AT_MOST);
        int spacing = dp(6);
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0, widest = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() + getPaddingRight() > maxWidth) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + spacing;
            widest = Math.max(widest, x - spacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(widest + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l;
        int spacing = dp(6);
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() + getPaddingRight() > maxWidth) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
