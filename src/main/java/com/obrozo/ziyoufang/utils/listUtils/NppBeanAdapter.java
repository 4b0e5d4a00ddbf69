/*
 * Binds a list of NppBean objects to list rows with the view-holder pattern. A row is inflated
 * once, the views for the target ids are found and cached in its tag, and each bind fills them
 * from the bean's data, looked up by the key at the same index. Text, drawee and image views are
 * each filled by type. Listed indexes get click handlers that report the bean and position, and a
 * scroll listener hears each bound position. Subclasses customise long and boolean values through
 * setLongTextView and setImageViewWithBooleanData.
 */
package com.obrozo.ziyoufang.utils.listUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.view.text.EmojiTextView;

import java.util.List;

public class NppBeanAdapter extends BaseAdapter implements NetString {

    protected Context mContext;
    protected List<NppBean> mData;
    protected LayoutInflater mInflater;
    protected int mResource;
    protected String[] mFrom;
    protected int[] mTo;
    protected int[] mButtonPosition;
    protected boolean hasButton = false;
    private NppItemButtonClickListener itemButtonClickListener;
    private ListViewScrollListener listViewScrollListener;

    /**
     * The no-argument constructor leaves every field unset; a subclass using it must set data,
     * resource and both arrays before the adapter is used.
     */
    NppBeanAdapter() {
    }

    public NppBeanAdapter(Context context, List<NppBean> data, int resource, String[] from, int[] to) {
        this(context, data, resource, from, to, null);
    }

    public NppBeanAdapter(Context context, List<NppBean> data, int resource, String[] from, int[] to, int[] buttonPosition) {
        this.mData = data;
        this.mResource = resource;
        this.mFrom = from;
        this.mTo = to;
        this.mButtonPosition = buttonPosition;
        this.hasButton = buttonPosition != null;
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource);
    }

    /**
     * A recycled convertView is assumed to carry a ViewHolder set by this method, so recycled rows
     * must come from this adapter's own layout.
     */
    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        if (position > mData.size()) {
            view = null;
        } else {
            if (listViewScrollListener != null) {
                listViewScrollListener.scrollTo(position);
            }

            NppBean npp = mData.get(position);
            int viewNum = mTo.length;
            ViewHolder holder;
            // Target ids are looked up once per inflated row; later binds reuse the cached views,
            // so a null entry means the layout lacks that id.
            if (convertView == null) {
                holder = new ViewHolder();
                holder.views = new View[viewNum];

                convertView = mInflater.inflate(resource, parent, false);
                for (int i = 0; i < viewNum; i++) {
                    holder.views[i] = convertView.findViewById(mTo[i]);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            for (int i = 0; i < viewNum; i++) {
                if (holder.views[i] != null) {
                    // The bean supplies each value by the key at the same index, e.g. mFrom[1] for
                    // the view of mTo[1].
                    setView(holder.views[i], npp.getData(mFrom[i]));
                }
            }

            if (hasButton) {
                for (int i = 0; i < mButtonPosition.length; i++) {
                    // setButtonView skips null views, so a button index whose id is missing from
                    // the layout is ignored.
                    setButtonView(holder.views[mButtonPosition[i]], npp, position);
                }
            }
            view = convertView;
        }
        return view;
    }

    public void setListViewScrollListener(ListViewScrollListener l) {
        listViewScrollListener = l;
    }

    public void setItemButtonClickListener(NppItemButtonClickListener l) {
        itemButtonClickListener = l;
    }

    /**
     * The listener is read at click time, so one set after binding still receives clicks.
     */
    protected void setButtonView(View v, final NppBean data, final int position) {
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemButtonClickListener != null) {
                        itemButtonClickListener.onClick(v, data, position);
                    }
                }
            });
        }
    }

    protected void setView(View v, Object data) {
        if (v instanceof TextView) {
            setTextView((TextView) v, data);
        } else if (v instanceof SimpleDraweeView) {
            setDraweeView((SimpleDraweeView) v, data);
        } else if (v instanceof ImageView) {
            setImageView((ImageView) v, data);
        }
    }

    protected void setTextView(TextView tv, Object data) {
        // A Long goes first to setLongTextView. Only if that returns false, as by default, is it
        // shown through toString, so 42L shows "42".
        if (!(data instanceof Long && setLongTextView(tv, (long) data))) {
            String text = data == null ? "" : data.toString();
            if (text != null) {
                if (tv instanceof EmojiTextView) {
                    ((EmojiTextView) tv).setEmojiText(text);
                } else {
                    tv.setText(text);
                }
            }
        }
    }

    /**
     * Subclasses set the text themselves and return true to skip the default toString display.
     */
    protected boolean setLongTextView(TextView tv, long data) {
        return false;
    }

    /**
     * A Boolean is handed to the hook; strings and other types leave the image unchanged here.
     */
    protected void setImageView(ImageView iv, Object data) {
        if (data != null) {
            if (data instanceof Integer) {
                iv.setImageResource((Integer) data);
            } else if (data instanceof Drawable) {
                iv.setImageDrawable((Drawable) data);
            } else if (data instanceof Bitmap) {
                iv.setImageBitmap((Bitmap) data);
            } else if (data instanceof Boolean) {
                setImageViewWithBooleanData(iv, (Boolean) data);
            }
        }
    }

    protected void setImageViewWithBooleanData(ImageView iv, boolean data) {
        // Subclasses override this to show an image for the boolean value.
    }

    /**
     * An Integer becomes the placeholder and the URI is cleared so the placeholder shows. A
     * Drawable or Bitmap only replaces the placeholder. A string beginning "//s" without "http:"
     * gets "http:" in front, and only strings containing "http:" or "https:" are loaded.
     */
    protected void setDraweeView(SimpleDraweeView v, Object data) {
        if (data != null) {
            if (data instanceof Integer) {
                v.getHierarchy().setPlaceholderImage((int) data);
                v.setImageURI(null);
            } else if (data instanceof Drawable) {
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

    public interface ListViewScrollListener {
        void scrollTo(int position);
    }

    /**
     * Cached in each row's tag; views[i] is the view for mTo[i], or null if the layout lacks it.
     */
    protected static final class ViewHolder {
        public View[] views;
    }

}
