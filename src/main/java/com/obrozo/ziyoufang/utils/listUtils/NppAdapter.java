/*
 * List adapter over NppBean objects. Each bean is flattened into a map holding every key in from,
 * read through getData, and those maps feed the inherited row binding. The maps are rebuilt on
 * each notifyDataSetChanged, so edits to the bean list show only after that call. Image binding
 * covers resources, drawables, bitmaps and a Boolean hook, and Long values can be shown through a
 * text hook.
 */
package com.obrozo.ziyoufang.utils.listUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrozo.ziyoufang.utils.beans.NppBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * NppAdapter已经自动实现了List中的bean与list数据的转换逻辑
 * Boolean类型的数据设置到ImageView时，需要重写setBooleanImageView；
 * Long类型的数据设置到TextView时，重写setLongTextView
 */

public class NppAdapter extends NppDraweeAdapter {
    /**
     * The caller's list itself, read again on every rebuild.
     */
    private ArrayList<NppBean> nppData;

    public NppAdapter(Context context, ArrayList<NppBean> data, int resource, String[] from, int[] to) {
        this(context, data, resource, from, to, null);
    }

    public NppAdapter(Context context, ArrayList<NppBean> data, int resource, String[] from, int[] to, int[] buttonPosition) {
        mData = new ArrayList<>();
        nppData = data;
        mFrom = from;

        // Needs nppData, mData and mFrom, so it stays after those three assignments.
        transformData();
        mContext = context;
        mResource = resource;
        mTo = to;
        mButtonPosition = buttonPosition;
        hasButton = mButtonPosition != null;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void notifyDataSetChanged() {
        // Cleared first so the rebuild does not append a second copy of every row.
        mData.clear();
        transformData();
        super.notifyDataSetChanged();
    }

    private void transformData() {
        HashMap<String, Object> temp;
        NppBean nppTemp;
        for (int i = 0, length = nppData.size(); i < length; i++) {
            temp = new HashMap<>();
            nppTemp = nppData.get(i);
            // 每一行都需要包含所有绑定字段
            for (String key : mFrom) {
                temp.put(key, nppTemp.getData(key));
            }
            mData.add(temp);
        }
    }

    @Override
    protected void setImageView(ImageView iv, Object data) {
        if (data == null) {
            return;
        }
        if (data instanceof Integer) {
            iv.setImageResource((Integer) data);
        } else if (data instanceof Drawable) {
            iv.setImageDrawable((Drawable) data);
        } else if (data instanceof Bitmap) {
            iv.setImageBitmap((Bitmap) data);
        } else if (data instanceof Boolean) {
            setBooleanImageView(iv, (boolean) data);
        } else {
            // Other values, such as address strings, are only logged here and leave the image
            // unchanged.
            Log.e("xfy", "set image view a url : " + data + " image view is :" + iv);
        }
    }

    protected void setBooleanImageView(ImageView iv, boolean b) {
    }

    @Override
    protected void setTextView(TextView tv, Object data) {
        // A Long goes to setLongTextView first; when that returns false, as the default does, the
        // parent shows its text form.
        if (data instanceof Long && setLongTextView(tv, (long) data)) {
            // do nothing
        } else {
            super.setTextView(tv, data);
        }
    }

    protected boolean setLongTextView(TextView tv, long data) {
        return false;
    }
}
