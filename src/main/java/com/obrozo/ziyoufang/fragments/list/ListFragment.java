/*
 * Drives a paged list from a JSON array API: a refresh reloads page 1 and replaces the rows, and
 * each load-more asks for the next page and appends to it. Requests are built from getDataUrl plus
 * the page and limit parameters, and handleDataInPosition turns each array element into a row map.
 * Results reach the list only through addData, which posts a message to uiHandler so the list is
 * changed and the adapter notified in one step on the handler's thread. page, lastHas and getAll
 * carry the paging state between calls, and pending requests are kept in runnables so
 * destroyRunnable can stop them.
 */
package com.obrozo.ziyoufang.fragments.list;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.CommonString;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.listUtils.ItemButtonClickListener;
import com.obrozo.ziyoufang.utils.listUtils.LoadMoreListener;
import com.obrozo.ziyoufang.utils.listUtils.NppDraweeAdapter;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ListFragment extends BaseListFragment implements NetString, CommonString {

    /**
     * The backing list is shared with the adapter from createAdapter; within this class, only
     * uiHandler and clearAllDataAndNotify change it.
     */
    protected ArrayList<HashMap<String, Object>> listItem;
    protected int page = 0;
    /**
     * Counts the items already shown from a short last page, for example 6 when that page returned
     * 6 of 15; it resets to 0 after a full page.
     */
    protected int lastHas = 0;
    /**
     * Becomes true once a page comes back shorter than the limit or empty, after which onLoad asks
     * for the same page again instead of the next one.
     */
    protected boolean getAll = false;
    protected boolean hasAdd = false;
    private View headerView;
    private boolean showEmptyView = true;
    /**
     * Slot 0 holds the refresh request and slot 1 the load-more request, each replaced by the next
     * request of its kind.
     */
    protected Runnable[] runnables = new Runnable[2];

    /**
     * A Handler built with the no-argument constructor binds to the Looper of the thread that
     * creates the fragment. A message with what 0 carries the insert position in arg1 (negative
     * means append), a refresh flag in arg2 and the new rows in obj.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                int position = msg.arg1;
                boolean refresh = (msg.arg2 == 1);
                ArrayList<HashMap<String, Object>> temp = (ArrayList<HashMap<String, Object>>) msg.obj;
                if (refresh) {
                    listItem.clear();
                }
                if (position >= 0) {
                    listItem.addAll(position, temp);
                }
                else {
                    listItem.addAll(temp);
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    public ListFragment withHeaderView(View view, boolean empty) {
        headerView = view;
        showEmptyView = empty;
        return this;
    }

    protected abstract String[] getFrom();

    protected abstract String getDataUrl();

    protected abstract int[] getTo();

    protected abstract int[] getButtonPosition();

    protected abstract HashMap<String, Object> handleDataInPosition(int position, JSONObject data,
                                                                    boolean isLastRequestNode);

    protected abstract int listItemResId();

    protected abstract ItemButtonClickListener getItemButtonClickListener();

    @Override
    protected int listViewId() {
        return R.id.list_view;
    }

    @Override
    protected int refreshViewId() {
        return R.id.refresh_view;
    }

    @Override
    protected int emptyViewId() {
        return showEmptyView ? R.id.empty_view : -1;
    }

    @Override
    protected BaseAdapter createAdapter() {
        if(listItem == null) {
            listItem = new ArrayList<>();
        }
        NppDraweeAdapter adapter = new NppDraweeAdapter(parentActivity, listItem, listItemResId(), getFrom(), getTo(), getButtonPosition());
        adapter.setItemButtonClickListener(getItemButtonClickListener());
        return adapter;
    }

    @Override
    protected void findOtherView(View view) {

    }

    @Override
    protected void setOtherView(View view) {
        if(headerView != null) {
            ((ListView) listView).addHeaderView(headerView, null, false);
        }
    }

    @Override
    protected boolean refreshOnEndCreateView() {
        return true;
    }

    @Override
    protected void destroyRunnable() {
        // Drops any list updates not yet handled and asks both requests to stop.
        uiHandler.removeMessages(0);
        for (Runnable r : runnables) {
            NIUHttpRequest.stop(r);
        }
    }

    /**
     * Reads the current page, so onRefreshBegin and onLoad set page before calling this;
     * subclasses can override it to add parameters.
     */
    protected void beforeGetData(HashMap<String, String> params) {
        params.put("page", page + "");
        params.put("limit", getLimit() + "");
    }

    protected int getLimit() {
        return 15;
    }


    protected void handleDataOnLoad(Object data) {
        // Trace with a limit of 15: after a page of 6, lastHas is 6 and getAll is true, so the
        // same page is requested again. If it now returns 8 rows, only indices 6 and 7 are added
        // and lastHas becomes 8. If it returns 15, indices 6 to 14 are added, and lastHas and
        // getAll reset so the next load moves on a page.
        if(data instanceof JSONArray) {
            JSONArray ja = (JSONArray) data;
            int len = ja.length();
            if (len != 0) {
                if (len < getLimit()) {
                    getAll = true;
                }
                if (lastHas < len) {
                    hasAdd = true;
                }

                ArrayList<HashMap<String, Object>> tempListItems = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    if (hasAdd && i >= lastHas) {
                        HashMap<String, Object> map = handleDataInPosition(i, ja.optJSONObject(i), false);
                        if (map != null) {
                            tempListItems.add(map);
                        }
                    }
                }
                addData(-1, tempListItems, false);

                hasAdd = false;
                if (len < getLimit()) {
                    lastHas = len;
                } else {
                    lastHas = 0;
                    getAll = false;
                }
            } else {
                getAll = true;
            }
        }
        else {
            alert(getString(R.string.wrong_data));
        }
    }

    /**
     * Returns true only when the empty-array branch has already completed the refresh through
     * clearAllDataAndNotify. A false result tells onRefreshBegin to call finishRefresh, including
     * after a wrong-data alert.
     */
    protected boolean handleDataOnRefresh(PtrFrameLayout frame, Object data) {
        boolean handled = true;
        if(data instanceof JSONArray) {
            JSONArray ja = (JSONArray) data;
            int len = ja.length();
            if (len == 0) {
                clearAllDataAndNotify(frame);
                return handled;
            }

            // For a full page, lastHas stays 0 and getAll stays false as set by onRefreshBegin, so
            // the next load asks for page 2.
            if (len < getLimit()) {
                lastHas = len;
                getAll = true;
            }
            ArrayList<HashMap<String, Object>> tempListItems = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < len; i++) {
                HashMap<String, Object> map = handleDataInPosition(i, ja.optJSONObject(i), false);
                if (map != null) {
                    tempListItems.add(map);
                }
            }
            // The refresh flag makes the handler clear the old rows before adding these, so the
            // list is replaced in one UI step.
            addData(-1, tempListItems, true);
        }
        else {
            alert(getString(R.string.wrong_data));
        }
        return false;
    }

    @Override
    public void onLoad(final LoadMoreListener accessor) {
        // page starts at 0, so a load-more before any refresh asks for page 1.
        if (!getAll) {
            page++;
        }

        HashMap<String, String> params = new HashMap<>();
        beforeGetData(params);

        runnables[1] = NIUHttpRequest.get("http://api.app-server.example/api/" + getDataUrl() + NIUHttpRequest.getParamsByMap(params), new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                handleDataOnLoad(json);
                if (accessor != null) {
                    accessor.loadComplete();
                }
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                // The failed page is asked for again by the next load-more.
                if (!getAll) {
                    page--;
                }
                if (accessor != null) {
                    accessor.loadComplete();
                }
                alert(errorInfo);
            }
        });
    }

    @Override
    public void onRefreshBegin(final PtrFrameLayout frame) {
        HashMap<String, String> params = new HashMap<>();

        // The paging state is reset before beforeGetData so the request uses page 1.
        page = 1;
        lastHas = 0;
        getAll = false;
        hasAdd = false;

        beforeGetData(params);

        runnables[0] = NIUHttpRequest.get("http://api.app-server.example/api/" + getDataUrl() + NIUHttpRequest.getParamsByMap(params), new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                if(!handleDataOnRefresh(frame, json)) {
                    finishRefresh(frame);
                }
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                alert(errorInfo);
                finishRefresh(frame);
            }
        });
    }

    /**
     * Runs on the UI thread, and a null frame is ignored.
     */
    protected void finishRefresh(final PtrFrameLayout frame) {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(frame != null) {
                    frame.refreshComplete();
                }
            }
        });

    }

    /**
     * Clears the rows and completes the refresh in the same UI-thread step.
     */
    protected void clearAllDataAndNotify(final PtrFrameLayout frame) {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listItem.clear();
                adapter.notifyDataSetChanged();
                if(frame != null) {
                    frame.refreshComplete();
                }
            }
        });
    }


    protected void addData(int position, ArrayList<HashMap<String, Object>> data, boolean refresh) {
        Message message = new Message();
        message.what = 0;
        message.arg1 = position;
        message.arg2 = refresh ? 1 : 0;
        message.obj = data;
        uiHandler.sendMessage(message);
    }
}
