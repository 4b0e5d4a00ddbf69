/*
 * Extends the map-based NppBaseAdapter so that SimpleDraweeView targets load by URL or
 * placeholder, and so one chosen row can have a different background. getView lets the base class
 * build and fill the row. When background changing is on, it then applies the special drawable to
 * the row at specialItemId and the default drawable to every other row.
 */
package com.obrozo.ziyoufang.utils.listUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;

public class NppDraweeAdapter extends NppBaseAdapter {

    /**
     * changeBack gates all background changes; a specialItemId of -1 matches no position.
     */
    private boolean changeBack = false;
    private int specialItemId = -1;
    private Drawable specialBackgroundDrawable;
    private Drawable defaultBackgroundDrawable;

    NppDraweeAdapter() {
    }

    public NppDraweeAdapter(Context context, List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    public NppDraweeAdapter(Context context, List<HashMap<String, Object>> data, int resource, String[] from, int[] to, int[] buttonPosition) {
        super(context, data, resource, from, to, buttonPosition);
    }

    @Override
    protected void setView(View v, Object data) {
        // Drawee views are handled before the ImageView branch, because they are also image views.
        if (v instanceof SimpleDraweeView) {
            setDraweeView((SimpleDraweeView) v, data);
        } else if (v instanceof TextView) {
            setTextView((TextView) v, data);
        } else if (v instanceof ImageView) {
            setImageView((ImageView) v, data);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View back = super.getView(position, convertView, parent);
        if (changeBack) {
            // A special row with no special drawable falls through to the default. With no default
            // either, a recycled row keeps its last background.
            if (specialItemId == position && specialBackgroundDrawable != null) {
                back.setBackgroundDrawable(specialBackgroundDrawable);
            } else {
                if (defaultBackgroundDrawable != null) {
                    back.setBackgroundDrawable(defaultBackgroundDrawable);
                }
            }
        }
        return back;
    }
	
	@SuppressWarnings("deprecation")
	public void setChangeBackground(boolean changeBackground) {
        this.changeBack = changeBackground;
    }
	
	/**
	 * Refreshes so the highlight moves at once; the drawable setters do not refresh.
	 */
	public void setSpecialItemId(int itemId) {
		specialItemId = itemId;
		notifyDataSetChanged();
	}
	
	public void setDefaultBackgroundDrawable(Drawable defaultBackgroundDrawable) {
		this.defaultBackgroundDrawable = defaultBackgroundDrawable;
	}
	
	public void setSpecialBackgroundDrawable(Drawable specialBackgroundDrawable) {
		this.specialBackgroundDrawable = specialBackgroundDrawable;
	}

	/**
	 * Null clears the URI, so a recycled row shows no old image. An Integer becomes the
	 * placeholder and the URI is cleared. A Drawable or Bitmap only replaces the placeholder.
	 */
	protected void setDraweeView(SimpleDraweeView v, Object data) {
		if (data == null) {
			v.setImageURI(null);
		} else if (data instanceof Integer) {
			v.getHierarchy().setPlaceholderImage((int) data);
			v.setImageURI(null);
		} else if (data instanceof Drawable) {
			v.getHierarchy().setPlaceholderImage((Drawable) data);
		} else if (data instanceof Bitmap) {
			v.getHierarchy().setPlaceholderImage(new BitmapDrawable(mContext.getResources(), (Bitmap) data));
		} else {
			String url = data.toString();
			// A value beginning "//s" without "http:" gets "http:" in front; only strings
			// containing "http:" or "https:" are loaded.
			if (url.startsWith("//s") && !url.contains("http:")) {
				url = "http:" + url;
			}
			if (url.contains("http:") || url.contains("https:")) {
				v.setImageURI(Uri.parse(url));
			}
		}
	}

}
