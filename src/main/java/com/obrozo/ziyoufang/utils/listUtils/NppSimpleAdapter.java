/*
 * Swaps each list row's background between a default drawable and a special one for a single
 * highlighted position, on top of the row binding done by NppBaseAdapter. The swap only happens
 * once setChangeBackground(true) has been called. setSpecialItemId picks the highlighted row and
 * asks the list to redraw.
 */
package com.obrozo.ziyoufang.utils.listUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;

public class NppSimpleAdapter extends NppBaseAdapter {

    /**
     * Master switch; while false, getView leaves the row background as the base adapter produced
     * it.
     */
    private boolean changeBack = false;
    /**
     * Starts at -1, which matches no row because list positions are zero or greater, so no row is
     * highlighted.
     */
    private int specialItemId = -1;

    private Drawable defaultBackgroundDrawable;
    private Drawable specialBackgroundDrawable;

    public NppSimpleAdapter(Context context,
                            List<HashMap<String, Object>> data, int mResource,
                            String[] from, int[] to) {
        super(context, data, mResource, from, to);
    }

    public NppSimpleAdapter(Context context,
                            List<HashMap<String, Object>> data, int mResource,
                            String[] from, int[] to, int[] buttonPosition) {
        super(context, data, mResource, from, to, buttonPosition);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View back = super.getView(position, convertView, parent);
        if (changeBack) {
            // Rows are recycled through convertView, so every non-special row has the default
            // drawable set again; otherwise a recycled view could keep the special background.
            if (specialItemId == position && specialBackgroundDrawable != null) {
                back.setBackgroundDrawable(specialBackgroundDrawable);
            } else if (defaultBackgroundDrawable != null) {
                back.setBackgroundDrawable(defaultBackgroundDrawable);
            }
        }
        return back;
    }

    public void setChangeBackground(boolean changeBack) {
        this.changeBack = changeBack;
    }

    /**
     * 必须在 setChangeBackground（true）的前提下才有效
     */
    public void setSpecialItemId(int itemId) {
        this.specialItemId = itemId;
        // Rebinds the visible rows at once; the drawable setters below do not do this, so their
        // changes show on the next getView.
        notifyDataSetChanged();
    }

    public void setDefaultBackgroundDrawable(Drawable defaultBackgroundDrawable) {
        this.defaultBackgroundDrawable = defaultBackgroundDrawable;
    }

    public void setSpecialBackgroundDrawable(Drawable specialBackgroundDrawable) {
        this.specialBackgroundDrawable = specialBackgroundDrawable;
    }
}
