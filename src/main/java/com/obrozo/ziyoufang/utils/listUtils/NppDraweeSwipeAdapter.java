/*
 * Adds SimpleDraweeView support to NppBaseSwipeAdapter. setView sends drawee views to
 * setDraweeView, text views to the base text setter with their position, and other image views to
 * the base image setter. Both constructors pass their arguments unchanged to the base class, which
 * keeps all swipe, delete and button handling.
 */
package com.obrozo.ziyoufang.utils.listUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Map;

public class NppDraweeSwipeAdapter extends NppBaseSwipeAdapter {

    public NppDraweeSwipeAdapter(Context context, List<? extends Map<String, ?>> data, int resource, int swipeResource, int[] backButtonResource,
                                 String[] from, int[] to) {
        super(context, data, resource, swipeResource, backButtonResource, from, to);
    }

    public NppDraweeSwipeAdapter(Context context, List<? extends Map<String, ?>> data, int resource, int swipeResource, int[] backButtonResource,
                                 String[] from, int[] to, int[] buttonPosition) {
        super(context, data, resource, swipeResource, backButtonResource, from, to, buttonPosition);
    }

    @Override
    protected void setView(View v, Object data, int position) {
        // Tested before ImageView, because a drawee view is also an image view and would otherwise
        // reach the base image setter.
        if (v instanceof SimpleDraweeView) {
            setDraweeView((SimpleDraweeView) v, data);
        } else if (v instanceof TextView) {
            setTextView((TextView) v, data, position);
        } else if (v instanceof ImageView) {
            setImageView((ImageView) v, data);
        }
    }

    protected void setDraweeView(SimpleDraweeView v, Object data) {
        // Null leaves the current image unchanged. A resource id becomes the placeholder and
        // clears the URI. A URL string needs "http:" or "https:" to load, after values starting
        // with "//s" get "http:".
        if (data != null) {
            if (data instanceof Integer) {
                v.getHierarchy().setPlaceholderImage((int) data);
                v.setImageURI(null);
            } else if (data instanceof Drawable) {
                // A Drawable or Bitmap only replaces the placeholder; any URI already set stays in
                // place.
                v.getHierarchy().setPlaceholderImage((Drawable) data);
            } else if (data instanceof Bitmap) {
                v.getHierarchy().setPlaceholderImage(new BitmapDrawable(mContext.getResources(), (Bitmap) data));
            } else {
                String url = data.toString();
                if (url.startsWith("//s") && !url.contains("http:")) {
                    url = "http:" + url;
                }
                if (url.contains("http:") || url.contains("https:")) {
                    v.setImageURI(Uri.parse(url));
                }
            }
        }
    }

}
