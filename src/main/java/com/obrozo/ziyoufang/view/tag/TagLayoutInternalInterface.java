/*
 * Hooks that both tag layouts call on their concrete subclass for content, view creation and
 * choice styling, plus shared style constants.
 */
package com.obrozo.ziyoufang.view.tag;

import android.graphics.Color;
import android.view.View;

import com.obrozo.ziyoufang.R;

/**
 * 流式布局
 */
interface TagLayoutInternalInterface extends TagLayoutInterface {

    /**
     * setTags calls this before setView and generateView, so they see the new tags.
     */
    void setTagsInternal(final Object[] tags);

    /**
     * Called with the stored choice index, and only when that index is not negative.
     */
    Object getChosenViewContent(final int index);

    /**
     * Used by createView for each tag beyond the children that already exist.
     */
    View generateView(final int position);

    /**
     * Called on a click for the new choice, after setToDefaultView has run for the old one.
     */
    void setToChosenView(final int position);

    void setToDefaultView(final int position);

    /**
     * Rebinds the existing child at position when setTags reuses it.
     */
    void setView(final int position);

    int DefaultTextSize = 20;
    int ChosenColor = Color.WHITE;
    int DefaultColor = Color.BLACK;
    int ChosenBackground = R.drawable.first_class_outline_chosen;
    int DefaultBackground = R.drawable.first_class_outline_default;
}
