/*
 * Binds a list of string-keyed maps to swipeable list rows. Each row is inflated from one layout;
 * each view id in the target array is filled from the map value whose key sits at the same index
 * in the key array; and the listed indexes get item-button click handlers. Each row's swipe layout
 * reveals a back panel from the right edge. Its buttons either run the built-in delete, which
 * posts the row's id and removes the row on success, or pass the click to a back-click listener.
 * The open swipe is tracked, so a list scroll or an outside call can close it.
 */
package com.obrozo.ziyoufang.utils.listUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.display.NppImageLoader;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.view.text.EmojiTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class NppBaseSwipeAdapter extends BaseSwipeAdapter implements ActivityString, ListViewItemButtonClickable {

    protected Context mContext;
    protected List<? extends Map<String, ?>> mData;
    protected int mResource;
    protected int mSwipeResource;
    /**
     * mFrom[i] is the map key whose value fills the view with id mTo[i]; fillValues walks mTo, so
     * mFrom must be at least as long.
     */
    protected String[] mFrom;
    protected int[] mTo;
    /**
     * Ids of the buttons in the swipe's back panel; each one gets a click handler on every fill.
     */
    protected int[] mBackButtonResource;
    /**
     * Indexes into mTo and the per-row views array, not view ids, naming which filled views act as
     * item buttons.
     */
    protected int[] mButtonPosition;
    protected LayoutInflater mInflater;
    /**
     * Views found for the row filled most recently; replaced on each fillValues call.
     */
    protected View[] views;
    protected boolean viewType = false;
    protected boolean hasButton = false;
    private String mSuccessText;
    private String mFailText;
    private String mDeleteUrl;
    /**
     * mParamKey names the request parameter sent on delete, and mDataKey the row map key its value
     * is read from; both start as the same key.
     */
    private String mParamKey = "nppId";
    private String mDataKey = "nppId";
    private ItemButtonClickListener itemButtonClickListener;
    private OnBackClickListener onBackClickListener;
    private ListViewScrollListener listViewScrollListener;

    protected ImageLoader mImageLoader;
    /**
     * The swipe layout now open: set when a swipe opens and cleared when it closes, so clearSwipe
     * knows which one to shut.
     */
    private SwipeLayout currentSwipe = null;

    public NppBaseSwipeAdapter(Context context, List<? extends Map<String, ?>> data, int resource, int swipeResource, int[] backButtonResource,
                               String[] from, int[] to) {
        this(context, data, resource, swipeResource, backButtonResource, from, to, null);
    }

    /**
     * A null buttonPosition turns off item-button wiring. The delete toast texts start from string
     * resources and can be replaced with setDeleteToastText.
     */
    public NppBaseSwipeAdapter(Context context, List<? extends Map<String, ?>> data, int resource, int swipeResource, int[] backButtonResource,
                               String[] from, int[] to, int[] buttonPosition) {
        this.mContext = context;
        this.mData = data;
        this.mResource = resource;
        this.mSwipeResource = swipeResource;
        this.mFrom = from;
        this.mTo = to;
        this.mBackButtonResource = backButtonResource;
        this.mButtonPosition = buttonPosition;
        this.hasButton = buttonPosition != null;
        this.mInflater = LayoutInflater.from(context);
        mSuccessText = context.getString(R.string.delete_success);
        mFailText = context.getString(R.string.delete_fail);
        mImageLoader = NppImageLoader.getInstance();
    }

    public void setListViewScrollListener(ListViewScrollListener l) {
        listViewScrollListener = l;
    }

    @Override
    public void setItemButtonClickListener(ItemButtonClickListener l) {
        itemButtonClickListener = l;
    }

    public void setOnBackClickListener(OnBackClickListener l) {
        onBackClickListener = l;
    }

    /**
     * With a delete URL set, the back panel's delete button runs the built-in delete instead of
     * passing its click to the listener.
     */
    public void setOnBackClickListener(OnBackClickListener l, String deleteUrl) {
        this.onBackClickListener = l;
        this.mDeleteUrl = deleteUrl;
    }

    /**
     * Also chooses the request parameter name and the row map key that supplies its value, so a
     * row holding dataName → 7 posts paramName=7.
     */
    public void setOnBackClickListener(OnBackClickListener l, String deleteUrl, String paramName, String dataName) {
        this.onBackClickListener = l;
        this.mDeleteUrl = deleteUrl;
        mParamKey = paramName;
        mDataKey = dataName;
    }

    public void setDeleteToastText(String s, String f) {
        mSuccessText = s;
        mFailText = f;
    }

    /**
     * Closing fires the swipe listener's onClose, which re-enables the layout and resets
     * currentSwipe to null.
     */
    public void clearSwipe() {
        if (currentSwipe != null) {
            currentSwipe.close();
        }
    }

    /**
     * For callers that install the listener themselves. It closes the open swipe as soon as the
     * user starts dragging the list; fling and idle states do nothing.
     */
    private final AbsListView.OnScrollListener autoDismissListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_TOUCH_SCROLL:
                    clearSwipe();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    public AbsListView.OnScrollListener getAutoDismissListener() {
        return autoDismissListener;
    }

    /**
     * Installs a new listener that behaves like autoDismissListener. A ListView holds one scroll
     * listener, so this replaces any listener already set.
     */
    public void setAutoDismissOnScroll(ListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_TOUCH_SCROLL:
                        clearSwipe();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Every position uses the same swipe layout id.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return mSwipeResource;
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
        // The position serves as the id, so ids shift when a row is removed.
        return position;
    }

    @Override
    public View generateView(final int position, ViewGroup parent) {
        // Inflated with no parent; all per-position binding happens in fillValues.
        return mInflater.inflate(mResource, null);
    }

    @Override
    public void fillValues(final int position, View convertView) {
        // The scroll listener hears every position as it is bound.
        if (listViewScrollListener != null) {
            listViewScrollListener.scrollTo(position);
        }

        // Swipe setup runs before the size check, so back-panel buttons are wired even when the
        // position is past the end of the data.
        setSwipeLayout(convertView, position);

        if (mData.size() > position) {

            Map<String, ?> map = mData.get(position);
            int viewNum = mTo.length;
            // views is rebuilt on each call, so the button indexes below refer to this row's
            // views.
            views = new View[viewNum];
            int i;
            for (i = 0; i < viewNum; i++) {
                views[i] = convertView.findViewById(mTo[i]);
                if (views[i] != null) {
                    // A target id missing from the layout is skipped. A key absent from the map
                    // yields null, which setTextView turns into empty text.
                    setView(views[i], map.get(mFrom[i]), position);
                }
            }

            // With mButtonPosition {2}, the view for mTo[2] becomes a button that reports this
            // row's map and position.
            if (hasButton) {
                for (i = 0; i < mButtonPosition.length; i++) {
                    if (views[mButtonPosition[i]] != null) {
                        setButtonView(views[mButtonPosition[i]], map, position);
                    }
                }
            }
        }
    }

    /**
     * Subclasses return false to keep a row from swiping; setSwipeLayout then disables swiping for
     * that row.
     */
    protected boolean canAddSwipeListener(int position) {
        return true;
    }

    /**
     * The row's map and position are captured at bind time. The listener is read at click time, so
     * one set after binding still receives clicks.
     */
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
     * Views that are neither text nor image views are left unchanged.
     */
    protected void setView(View v, Object data, int position) {
        if (v instanceof TextView) {
            setTextView((TextView) v, data, position);
        } else if (v instanceof ImageView) {
            setImageView((ImageView) v, data);
        }
    }

    protected void setTextView(TextView tv, Object data, int position) {
        // Null becomes empty text, which clears any text left from the row's previous bind.
        String text = data == null ? "" : data.toString();
        if (text != null) {
            if (tv instanceof EmojiTextView) {
                ((EmojiTextView) tv).setEmojiText(text);
            } else {
                tv.setText(text);
            }
        }
    }

	protected void setImageView(ImageView iv, Object data) {
		// Null leaves the previous image in place. Integers are used as drawable resource ids.
		if (data != null) {
			if (data instanceof Integer) {
				iv.setImageResource((Integer) data);
			} else if (data instanceof Drawable) {
				iv.setImageDrawable((Drawable) data);
			} else if (data instanceof Bitmap) {
				iv.setImageBitmap((Bitmap) data);
			} else {
				String url = data.toString();
				// Adds "http:" to a value starting with "//s" but holding no "http:". Only strings
				// containing "http:" or "https:" reach the loader.
				if (url.startsWith("//s") && !url.contains("http:")) {
					url = "http:" + url;
				}
				if (url.contains("http:") || url.contains("https:")) {
					mImageLoader.displayImage(url, iv);
				}
			}
		}
	}

    /**
     * Shows a progress dialog and posts the parameters built by genericDeleteParams to the delete
     * path under the API base. On success, the row is removed from the given list on the UI thread
     * and the adapter refreshes. On failure, the fail text is shown with the error. The context
     * must be an Activity.
     */
    protected void delete(final List<? extends Map<String, ?>> data, final int position) {
        final Activity activity = (Activity) mContext;
        ActivityUITool.appearProgressDialog(activity);
        Map<String, String> param = new HashMap<String, String>();
        genericDeleteParams(param, data, position);
        NIUHttpRequest.post("http://api.example/api/" + mDeleteUrl, param, new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                // The row is removed only if the list still has that index; the success toast and
                // dialog dismissal happen either way.
                if (data.size() > position) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The open swipe is closed before removal, so no swipe stays open once
                            // the rows below move up.
                            clearSwipe();
                            data.remove(position);
                            NppBaseSwipeAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
                ActivityUITool.makeToast(activity, mSuccessText);
                ActivityUITool.disappearProgressDialog();
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                Object info = errorInfo.getErrorInfo();
                // An Integer error is resolved as a string resource; anything else uses toString.
                // The toast reads "<fail text>,<error>".
                String errorText = (info instanceof Integer) ? activity.getString((Integer) info) : info.toString();
                ActivityUITool.makeToast(activity, mFailText + "," + errorText);
                ActivityUITool.disappearProgressDialog();
            }
        });
    }

    /**
     * Puts exactly one entry: mParamKey mapped to the row's mDataKey value as a string. The entry
     * maps to null when mDataKey is null or the value is missing. Subclasses can override it to
     * send other parameters.
     */
    protected void genericDeleteParams(Map<String, String> outParams, List<? extends Map<String, ?>> data, int position) {
        String id = null;
        if (mDataKey != null) {
            Object value = data.get(position).get(mDataKey);
            if (value != null) {
                id = value.toString();
            }
        }
        outParams.put(mParamKey, id);
    }

    /**
     * Receives the clicked back-panel button, the whole data list and the row position, so the
     * handler can change the list itself.
     */
    public interface OnBackClickListener {
        void onClick(View v, List<? extends Map<String, ?>> data, int position);
    }

    /**
     * Called with each position as it is bound.
     */
    public interface ListViewScrollListener {
        void scrollTo(int position);
    }

    /**
     * Finds the swipe layout by id inside the row. If the row may swipe, the layout uses LayDown
     * mode, reveals the view R.id.back from the right edge, and tracks its open and close states.
     */
    private void setSwipeLayout(View v, final int position) {
        SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
        if (canAddSwipeListener(position)) {
            swipeLayout.setSwipeEnabled(true);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, v.findViewById(R.id.back));
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout swipeLayout) {
                    // The layout stays disabled from the start of opening until onClose enables it
                    // again.
                    swipeLayout.setEnabled(false);
                }

                @Override
                public void onOpen(SwipeLayout swipeLayout) {
                    currentSwipe = swipeLayout;
                }

                @Override
                public void onStartClose(SwipeLayout swipeLayout) {
                }

                @Override
                public void onClose(SwipeLayout swipeLayout) {
                    swipeLayout.setEnabled(true);
                    currentSwipe = null;
                }

                @Override
                public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {
                }

                @Override
                public void onHandRelease(SwipeLayout swipeLayout, float xvel, float yvel) {
                }
            });
        } else {
            swipeLayout.setSwipeEnabled(false);
        }

        //set action listener after add drag
        for (int j = 0; j < mBackButtonResource.length; j++) {
            v.findViewById(mBackButtonResource[j]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete button runs the built-in delete only when a delete URL was set.
                    // Otherwise it goes to the back-click listener, like any other back button, if
                    // a listener is set.
                    if (v.getId() == R.id.delete_button && mDeleteUrl != null) {
                        delete(mData, position);
                    } else if (onBackClickListener != null) {
                        onBackClickListener.onClick(v, mData, position);
                    }

                }
            });
        }
    }
}
