/*
 * A tag row built on LinearLayout: setTags hands the tags to the subclass through setTagsInternal,
 * rebinds or creates one child per tag, and each onLayout pass attaches a ClickListener that
 * remembers its child's index. Clicking a tag marks it through setToChosenView, records it in
 * chooseIndex and chosenView, and notifies the OnChooseListener. Clicking the same view again
 * clears the choice. Margins sit in marginRect, are applied as each child's LayoutParams and are
 * pushed to existing children by setMargins.
 */
package com.obrozo.ziyoufang.view.tag;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Layout which displays a list of tags like an tag cloud
 */
public abstract class LinearTagLayout extends LinearLayout implements TagLayoutInternalInterface {

    /**
     * Index of the chosen child, or -1 when nothing is chosen; getChosenViewContent() checks for a
     * negative value.
     */
    protected int chooseIndex = -1;
    private Rect marginRect;
    private OnChooseListener listener;
    /**
     * The view that was clicked last; onClick compares against it so that a second click on the
     * same view clears the choice.
     */
    private View chosenView;

    public LinearTagLayout(final Context context) {
        this(context, null);
    }

    public LinearTagLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearTagLayout(
            final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override public void setOnChooseListener(final OnChooseListener l) {
        this.listener = l;
    }

    @Override
    protected void onLayout(
            final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Click listeners are bound here rather than in createView, on every layout pass. Each
        // listener keeps the child index it had at that pass.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.setOnClickListener(new ClickListener(i));
        }
    }

    /**
     * Existing children are rebound with setView, surplus ones are removed and only the extra tags
     * get new views. Any choice is dropped. tags must not be null, because tags.length is read.
     */
    @Override public void setTags(final Object[] tags) {
        // Runs before setTagsInternal, so setToDefaultView is applied to the old choice while the
        // old tags are still set.
        clearChooseView();
        setTagsInternal(tags);
        if (getChildCount() > tags.length) {
            removeViews(tags.length, getChildCount() - tags.length);
        }
        final int count = getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                setView(i);
            }
        }

        if (tags.length > count) {
            for (int i = count, len = tags.length; i < len; i++) {
                // New children take their margins from generateParams, while children kept from
                // before keep their current LayoutParams.
                addView(createView(i), generateParams());
            }
        }
        requestLayout();
    }

    protected View createView(final int position) {
        return generateView(position);
    }

    protected LinearLayout.LayoutParams generateParams() {
        final LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );
        // generateParams reads the field itself rather than getMarginRect, so no margins are set
        // until setMargins or getMarginRect has filled marginRect.
        if (marginRect != null) {
            params.setMargins(marginRect.left, marginRect.top, marginRect.right, marginRect.bottom);
        }
        return params;
    }

    @Override public Object getChosenViewContent() {
        return chooseIndex < 0 ? null : getChosenViewContent(chooseIndex);
    }

    protected Rect getMarginRect() {
        if (marginRect == null) {
            // Created once on first request and kept, so later generateParams calls also use these
            // values.
            marginRect = new Rect(10, 5, 10, 5);
        }
        return marginRect;
    }

    /**
     * Restores the look of the old choice but leaves chooseIndex in place; the caller overwrites
     * it right after.
     */
    protected void clearChooseViewExcept() {
        if (chooseIndex >= 0) {
            setToDefaultView(chooseIndex);
        }
    }

    public void clearChooseView() {
        if (chooseIndex >= 0) {
            setToDefaultView(chooseIndex);
            chooseIndex = -1;
            chosenView = null;
        }
    }

    @Override public void setMargins(final int left, final int top, final int right, final int bottom) {
        marginRect = new Rect(left, top, right, bottom);
        final int count = getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                final ViewGroup.LayoutParams params = child.getLayoutParams();
                // Only margin-capable params can take the new values, and children added later get
                // them through generateParams.
                if ((params instanceof ViewGroup.MarginLayoutParams)) {
                    final ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)params;
                    margins.setMargins(left, top, right, bottom);
                }
            }
        }
        requestLayout();
    }

    @Override public void release() {
        marginRect = null;
        listener = null;
    }

    private class ClickListener implements View.OnClickListener {

        private final int position;

        ClickListener(final int position) {
            this.position = position;
        }

        @Override public void onClick(final View v) {
            // A second click on the chosen view deselects it, and the listener is not called for a
            // deselection.
            if (chosenView == v) {
                clearChooseView();
                chosenView = null;
            } else {
                // The old choice is restored before the new one is marked, and chooseIndex is
                // updated before the listener runs, so getChosenViewContent() inside onChoose
                // returns the new tag.
                chosenView = v;
                clearChooseViewExcept();
                setToChosenView(position);
                chooseIndex = position;
                if (listener != null) {
                    listener.onChoose(v, position);
                }
            }
        }
    }
}
