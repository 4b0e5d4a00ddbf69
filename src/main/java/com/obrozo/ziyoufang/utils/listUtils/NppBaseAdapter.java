/*
 * Base list adapter that binds a list of string-keyed maps to row views: the value under from[i]
 * goes to the view with id to[i]. A row's views are looked up once when it is inflated, cached in
 * a ViewHolder tag, then rebound on each getView. TextViews get the value's text, and ImageViews
 * get a resource id, drawable, bitmap or web address loaded by ImageLoader. The views at the
 * indices in buttonPosition also get a click listener reporting the row's data and position. A
 * ListViewScrollListener, if set, hears each position as it is bound.
 */
package com.obrozo.ziyoufang.utils.listUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.display.NppImageLoader;
import com.obrozo.ziyoufang.view.text.EmojiTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 将自定义数据实体类的list转换成特定数据类型的方法
 */

public abstract class NppBaseAdapter extends BaseAdapter implements ActivityString, ListViewItemButtonClickable {
    /**
     * Holds views parallel to mTo, so views[i] shows the value under mFrom[i].
     */
    protected static final class ViewHolder {
        public View[] views;
    }

    protected LayoutInflater mInflater;
    protected List<HashMap<String, Object>> mData;
    protected int mResource;
    protected ImageLoader mImageLoader;
    protected String[] mFrom;
    protected int[] mTo;

    protected boolean hasButton = false;
    /**
     * Indices into mTo and the holder's views, not view ids.
     */
    protected int[] mButtonPosition; // 记录按钮所在位置

    protected Context mContext;
    private ItemButtonClickListener itemButtonClickListener;
    private ListViewScrollListener listViewScrollListener;

    /**
     * Leaves all fields unset, so a subclass using it must assign mData, mFrom, mTo, mResource,
     * mInflater and anything else it needs itself.
     */
    NppBaseAdapter() {
    }

    public NppBaseAdapter (Context context, List<HashMap<String, Object>> data,
                           int resource, String[] from, int[] to) {
        this(context, data, resource, from, to, null);
    }

    /**
     * 构建一个新的列表适配器
     * @param context
     * @param data 列表数据
     * @param resource 数组项视图的资源 ID
     * @param from 将列表数据与此表中的字段进行绑定
     * @param to 将字段来源中的数据绑定到此项视图
     */
    public NppBaseAdapter(Context context, List<HashMap<String, Object>> data,
                          int resource, String[] from, int[] to, int[] buttonPosition) {
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mButtonPosition = buttonPosition;
        hasButton = mButtonPosition != null;
        mContext = context;
        // 图片异步加载
        mImageLoader = NppImageLoader.getInstance();
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return mData.size();
    }
    public Object getItem(int position) {
        return mData.get(position);
    }
    public long getItemId(int position) {
        // The id is the row position, so it changes when rows move.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource);
    }

    // 设置滑动后的位置监听器
    public void setListViewScrollListener(ListViewScrollListener l) {
        listViewScrollListener = l;
    }
    // 设置按钮监听器
    public void setItemButtonClickListener(ItemButtonClickListener l){
        itemButtonClickListener = l;
    }

    // 给按钮添加监听器
    protected void setButtonView(View v, final Map<String, ?> data, final int position) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemButtonClickListener != null) {
                    itemButtonClickListener.onClick(v, data, position);
                }
            }
        });
    }

    /**
     * Views that are neither TextView nor ImageView are left unbound.
     */
    protected void setView(View view, Object data) {
        if (view instanceof TextView) {
            setTextView((TextView)view, data);
        } else if (view instanceof ImageView) {
            setImageView((ImageView)view, data);
        }
    }

    protected void setTextView(TextView tv, Object data) {
        // A null value shows an empty string, clearing text left by a recycled row.
        String text = data == null ? "" : data.toString();
        if (text != null) {
            if (tv instanceof EmojiTextView) {
                ((EmojiTextView)tv).setEmojiText(text);
            } else {
                tv.setText(text);
            }
        }
    }

    /**
     * 对于头像地址，需要在该函数中处理
     * @param iv
     * @param data
     */
    protected void setImageView(ImageView iv, Object data) {
        if (data != null) {
            if (data instanceof Integer) {
                iv.setImageResource((Integer)data);
            } else if (data instanceof Drawable) {
                iv.setImageDrawable((Drawable)data);
            } else if (data instanceof Bitmap) {
                iv.setImageBitmap((Bitmap)data);
            } else {
                // Any other value is treated as an image address via its toString.
                String url = data.toString();
                // A value starting with "//s" but holding no "http:" gets "http:" prepended.
                if (url.startsWith("//s")) {
                    if (!url.contains("http:")){
                        url = "http:" + url;
                    }
                }
                // Only values that contain "http:" or "https:" at this point are passed to the image
                // loader.
                if(url.contains("http:") || url.contains("https:")){
                    mImageLoader.displayImage(url, iv);
                }
            }
        }
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        if (position > mData.size()) {
            return null;
        }
        // Called for every bound position before the row's data is read, so the listener sees each
        // position as it is bound.
        if (listViewScrollListener != null) {
            listViewScrollListener.scrollTo(position);
        }

        Map<String, ?> dataSet = mData.get(position);
        int viewSize = mTo.length;
        ViewHolder holder;
        // A new row is inflated without attaching it to the parent, since getView must return it
        // unattached.
        if (convertView == null) {
            holder = new ViewHolder();
            holder.views = new View[viewSize];
            convertView = mInflater.inflate(resource, parent, false);
            for (int i = 0; i < viewSize; i++) {
                holder.views[i] = convertView.findViewById(mTo[i]);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        for (int i = 0; i < viewSize; i++) {
            // Null entries, from ids not found in the layout, are skipped.
            if (holder.views[i] != null) {
                setView(holder.views[i], dataSet.get(mFrom[i]));
            }
        }

        // For example, with buttonPosition {2} the view bound from mFrom[2] also gets the click
        // listener, after it has received its data.
        if (hasButton) {
            int buttonCount = mButtonPosition.length;
            for (int i = 0; i < buttonCount; i++) {
                setButtonView(holder.views[mButtonPosition[i]], dataSet, position);
            }
        }

        return convertView;
    }

    /**
     * Told the position of each row as getView binds it.
     */
    public interface ListViewScrollListener{
        void scrollTo(int pos);
    }
}
