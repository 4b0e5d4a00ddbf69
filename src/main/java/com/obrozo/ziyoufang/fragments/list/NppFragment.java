/*
 * Base fragment for pageable lists of NppBean rows, fetched with NIUHttpRequest GET from the path
 * given by getDataUrl, with query parameters built by beforeGetData. Pull-to-refresh resets the
 * paging fields and replaces the list, while load-more appends only rows not yet shown; both paths
 * pass every row through handleDataInPosition. Every change to data is posted to the UI thread
 * through addData, removeData or clearAllDataAndNotify. Row taps open ActivityPlayNpp, and the
 * four row buttons route through itemButtonClickListener to person, comment, more-options or like
 * actions. Each request handle is kept in runnables so destroyRunnable can stop them.
 */
package com.obrozo.ziyoufang.fragments.list;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.play.ActivityPlayNpp;
import com.obrozo.ziyoufang.niupp.socialty.ActivityComment;
import com.obrozo.ziyoufang.utils.CommonString;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.dialog.DialogSuperChoose;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.display.ControlLimit;
import com.obrozo.ziyoufang.utils.listUtils.LoadMoreListener;
import com.obrozo.ziyoufang.utils.listUtils.NppBeanAdapter;
import com.obrozo.ziyoufang.utils.listUtils.NppItemButtonClickListener;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.utils.time.TimeUtils;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NppFragment extends BaseListFragment implements CommonString, NetString{

    /**
     * Hook for subclasses: when interruptButtonClick is set and onInterruptClick returns true, the
     * default switch in itemButtonClickListener is skipped for that click. The base version
     * returns false, so every click passes through.
     */
    public static class InterruptButtonClick{
        public boolean onInterruptClick(View v, NppBean data, int position){
            return false;
        }
    }

    /**
     * Backing list handed to the adapter in createAdapter. The fragment's mutating helpers post
     * their changes to the UI thread before notifying the adapter.
     */
    protected ArrayList<NppBean> data;

    /**
     * Page number sent as "page". onRefreshBegin sets it to 1, onLoad raises it only while getAll
     * is false, and a failed load takes it back.
     */
    protected int page = 0;
    /**
     * Rows of a short page already shown. With limit 7, a page of 4 sets this to 4; if the same
     * page later returns 6, only indexes 4 and 5 are appended.
     */
    protected int lastHas = 0;
    /**
     * Set once a page comes back shorter than getLimit or empty. While set, onLoad asks for the
     * same page again instead of the next one.
     */
    protected boolean getAll = false;
    /**
     * Only meaningful inside handleDataOnLoad, where it is set when the reply has more rows than
     * lastHas and cleared after the rows are added.
     */
    protected boolean hasAdd = false;

    //第一次创建时回调了一次，所以从2开始，保证onResume时调用一次
    protected int resumeCount = 0;

    /**
     * resumeCount is raised before updateNumbers runs, so updateNumbers sees the count including
     * this resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumeCount++;
        updateNumbers();
    }

    /**
     * Fixed slots: 0 count update, 1 load-more, 2 refresh, 3 like, 4 report, 5 collect. A new
     * request of the same kind overwrites its slot, so only the latest one of each kind can be
     * stopped.
     */
    protected Runnable[] runnables = new Runnable[6];

    /**
     * Set by a row tap (shifted for list headers) and by gotoComment, together with actionNppId.
     */
    protected int actionIndex = - 1;
    protected long actionNppId = -1;

    @Override
    protected void destroyRunnable(){
        if(runnables != null){
            for(Runnable r : runnables){
                NIUHttpRequest.stop(r);
            }
        }
        runnables = null;
    }

    /**
     * Runs only when the subclass opts in, the list has rows, this is at least the second resume
     * and the fragment is visible. With 14 rows shown, it asks for page 1 with limit 14.
     */
    protected void updateNumbers(){
        if(updateDataOnResume() && (adapter.getCount() > 0) && resumeCount >= 2 && isVisible()){
            HashMap<String, String> params = new HashMap<>();
            // The subclass's filters (such as an album's albumId) go along. Asks page 1 for as many
            // rows as the list already shows, so row i of the reply lines up with row i of data.
            beforeGetData(params);
            // Put after beforeGetData so these replace its page and limit values.
            params.put("page", "1");
            params.put("limit", "" + adapter.getCount());

            // URL is the API base, then getDataUrl, then the encoded query string.
            runnables[0] = NIUHttpRequest.get("http://api.app.example/api/" + getDataUrl() + NIUHttpRequest.getParamsByMap(params),
                    new NIUHttpRequest.RequestListener() {
                @Override
                public void requestSuccess(Object json) {
                    if (json instanceof JSONArray) {
                        JSONArray ja = (JSONArray) json;
                        int len = ja.length();
                        if (len != 0) {
                            // ArrayList.clone is shallow, so the beans changed below are the same
                            // objects held in data. Only the comment, like and play counts are
                            // replaced, matched by position; the list itself is left as it is.
                            ArrayList<NppBean> tempListItem = (ArrayList<NppBean>) data.clone();

                            // Stops at the shorter of the reply and the list: extra reply rows are
                            // ignored, and rows the reply lacks keep their old counts.
                            for (int i = 0; i < len && i < tempListItem.size(); i++) {
                                JSONObject jo = ja.optJSONObject(i);

                                NppBean npp = new NppBean(jo);

                                NppBean old = tempListItem.get(i);
                                old.setCommentNum(npp.getCommentNum());
                                old.setLikeNum(npp.getLikeNum());
                                old.setPlayNum(npp.getPlayNum());
                            }
                            // An empty non-refresh addData adds nothing but posts
                            // notifyDataSetChanged to the UI thread, so rows redraw with the new
                            // counts.
                            addData(new ArrayList<NppBean>(), false);
                        }
                    }
                }

                // Failures are ignored and the counts keep their old values.
                @Override
                public void requestFail(ErrorInfo errorInfo) {

                }
            });
        }
    }

    //抽象方法//////////////////////////////////////////////////////////////////////////////////

    protected abstract String getDataUrl();

    @Override
    public abstract String getFragmentName();

    /**
     * Decides whether updateNumbers refreshes counts when the fragment resumes.
     */
    protected abstract boolean updateDataOnResume();

    /**
     * Layout resource inflated for each row by the adapter.
     */
    protected abstract int itemResourceId();

    @Override
    protected void findOtherView(View view) {
    }

    @Override
    protected void setOtherView(View view) {
    }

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
        return R.id.empty_view;
    }

    /**
     * Reuses an existing data list, so a rebuilt adapter keeps the rows already loaded.
     */
    @Override
    protected BaseAdapter createAdapter() {
        if(data == null){
            data = new ArrayList<>();
        }
        NppBeanAdapter nppAdapter = new NppAdapter(parentActivity,
                data,
                itemResourceId(),
                getFrom(),
                getTo(),
                getButtonPosition());
        nppAdapter.setItemButtonClickListener(getItemButtonClickListener());
        return nppAdapter;
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return onItemClickListener;
    }

    @Override
    protected AdapterView.OnItemLongClickListener getItemLongClickListener() {
        return onItemLongClickListener;
    }

    /**
     * Subclasses may return another listener to replace the default button handling.
     */
    protected NppItemButtonClickListener getItemButtonClickListener(){
        return itemButtonClickListener;
    }

    @Override
    protected boolean refreshOnEndCreateView() {
        return true;
    }

    /**
     * from and to are parallel: the value under from[i] fills the view to[i]. like_num appears
     * twice, once for "isLike" and once for "likeNum", which is why NppAdapter.setTextView handles
     * both a Boolean and a count for it.
     */
    protected String[] getFrom(){
        return from;
    }
    protected int[] getTo(){
        return to;
    }

    /**
     * Indexes 0 to 3 pick user_header, like_num, more_button and comment_num in to, the same four
     * ids the button listener switches on.
     */
    protected int[] getButtonPosition(){
        return new int[]{0, 1, 2, 3};
    }

    private int[] to = {
            R.id.user_header,
            R.id.like_num,
            R.id.more_button,
            R.id.comment_num,
            R.id.share_num,
            R.id.user_signature,
            R.id.user_name,
            R.id.upload_time,
            R.id.audio_length,
            R.id.play_num,
            R.id.title,
            R.id.description,
            R.id.thumb,
            R.id.like_num,
    };

    private String[] from = {
            "headerUrl",
            "isLike",
            "MORE",
            "commentNum",
            "shareNum",
            "signature",
            "nickname",
            "uploadTime",
            "audioLength",
            "playNum",
            "title",
            "description",
            "thumbSmall",
            "likeNum",
    };

    /**
     * Default query for load, refresh and count updates. Subclasses can override it to add their
     * own filters.
     */
    protected void beforeGetData(HashMap<String, String> params){
        params.put("page", "" + page);
        params.put("offset", "" + getOffset());
        params.put("limit", "" + getLimit());
        params.put("beginTime", "" + getBeginTime());
        params.put("endTime", "" + getEndTime());
        params.put("userId", String.valueOf(getUserId()));
    }

    /**
     * Per-row hook. Returning null drops the row, and refresh tells whether the row comes from a
     * refresh or a load.
     */
    protected NppBean handleDataInPosition(int i, JSONObject jo, boolean refresh){
        return new NppBean(jo);
    }

    /**
     * Handles a load-more reply. With limit 7: a full page of 7 adds all 7, leaving lastHas 0 and
     * getAll false. A page of 3 adds 3 and sets getAll true and lastHas 3. The next load then
     * refetches that page; if it returns 3 again, nothing is added.
     */
    protected void handleDataOnLoad(Object data){
        if (data instanceof JSONArray) {
            JSONArray ja = (JSONArray) data;
            int len = ja.length();
            if (len != 0) {
                if (len < getLimit()) {
                    getAll = true;
                }

                if (lastHas < len) {
                    hasAdd = true;
                }
                ArrayList<NppBean> tempListItems = new ArrayList<NppBean>();
                for (int i = 0; i < len; i++) {
                    // Skips the first lastHas rows, which are already shown from the previous
                    // fetch of this same page.
                    if(hasAdd && i >= lastHas){
                        NppBean npp = handleDataInPosition(i, ja.optJSONObject(i), false);
                        if (npp != null) {
                            tempListItems.add(npp);
                        }
                    }
                }
                addData(tempListItems, false);

                hasAdd = false;

                // A short page remembers how many rows are already shown so the next load of that
                // same page skips them. A full page resets the count to 0 and lets the next load
                // go on to the next page.
                if(len < getLimit()){
                    lastHas = len;
                } else {
                    lastHas = 0;
                    getAll = false;
                }
            } else {
                // An empty reply marks the end and leaves lastHas unchanged.
                getAll = true;
            }
        } else {
            // A reply that is not a JSON array alerts and leaves the paging fields untouched.
            alert(getString(R.string.wrong_data));
        }
    }

    /**
     *
     * @param frame 刷新控件
     * @param data 返回的数据
     * @return 是否已自行结束刷新，为true时不再调用afterGetData和finishRefresh
     */
    protected boolean handleDataOnRefresh(PtrFrameLayout frame, Object data){
        if (data instanceof JSONArray) {
            JSONArray ja = (JSONArray) data;

            int len = ja.length();
            // An empty first page clears the list and ends the refresh itself. Returning true
            // makes the caller skip afterGetData and finishRefresh.
            if(len == 0) {
                clearAllDataAndNotify(frame);
                return true;
            } else {
                // A short first page already marks the end. A full page keeps the lastHas 0 and
                // getAll false values set by onRefreshBegin.
                if (len < getLimit()) {
                    lastHas = len;
                    getAll = true;
                }
                ArrayList<NppBean> tempListItems = new ArrayList<NppBean>();
                for (int i = 0; i < len; i++) {
                    NppBean npp = handleDataInPosition(i, ja.optJSONObject(i), true);
                    if (npp != null) {
                        tempListItems.add(npp);
                    }
                }
                // refresh true makes addData clear the old rows in the same UI-thread step that
                // adds the new ones.
                addData(tempListItems, true);
            }
        } else {
            alert(getString(R.string.wrong_data));
        }
        // Reached after a non-array reply too, so the caller still finishes the refresh.
        return false;
    }

    protected void afterGetData(){

    }

    protected long getEndTime(){
        return -1;
    }
    protected long getBeginTime(){
        return -1;
    }
    /**
     * Page size sent as "limit", and also the threshold below which a reply counts as the last
     * page.
     */
    protected int getLimit(){
        return 7;
    }

    protected int getOffset(){
        return -1;
    }

    /**
     * Default user filter, taken from the stored user info.
     */
    protected long getUserId(){
        return Settings.getUserInfo().getUserId();
    }

    protected void clearAllDataAndNotify(final PtrFrameLayout frame){
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                data.clear();
                adapter.notifyDataSetChanged();
                if(frame != null){
                    frame.refreshComplete();
                }
            }
        });
    }

    /**
     * Clear and add run in one posted runnable, so the adapter never sees the list half replaced.
     */
    protected void addData(final ArrayList<NppBean> temp, final boolean refresh){
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (refresh) {
                    data.clear();
                }
                data.addAll(temp);
                adapter.notifyDataSetChanged();
            }
        });
    }

    protected void removeData(final int position){
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, so a position past the list's current end is
                // ignored.
                if(data.size() > position){
                    data.remove(position);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    protected void finishRefresh(final PtrFrameLayout frame){
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (frame != null) {
                    frame.refreshComplete();
                }
            }
        });
    }

    /**
     * Because page rises only while getAll is false, a load after a short page asks for that page
     * again, picking up rows added since. accessor.loadComplete is called on success and on
     * failure.
     */
    @Override
    public void onLoad(final LoadMoreListener accessor) {
        if(!getAll){
            page++;
        }

        HashMap<String, String> params = new HashMap<String, String>();

        beforeGetData(params);

        runnables[1] = NIUHttpRequest.get("http://api.app.example/api/" + getDataUrl() + NIUHttpRequest.getParamsByMap(params),
                new NIUHttpRequest.RequestListener() {
                    @Override
                    public void requestSuccess(Object json) {
                        handleDataOnLoad(json);
                        afterGetData();
                        if (accessor != null) {
                            accessor.loadComplete();
                        }
                    }

                    @Override
                    public void requestFail(ErrorInfo errorInfo) {
                        // The failed page is asked for again by the next load.
                        if(!getAll){
                            page--;
                        }
                        if (accessor != null) {
                            accessor.loadComplete();
                        }
                        alert(errorInfo);
                    }
                });
    }

    /**
     * Resets every paging field before building the query, so beforeGetData sends page 1.
     */
    @Override
    public void onRefreshBegin(final PtrFrameLayout frame) {
        page = 1;
        lastHas = 0;
        getAll = false;
        hasAdd = false;

        HashMap<String, String> params = new HashMap<String, String>();

        beforeGetData(params);

        runnables[2] = NIUHttpRequest.get("http://api.app.example/api/" + getDataUrl() + NIUHttpRequest.getParamsByMap(params),
                new NIUHttpRequest.RequestListener() {
                    @Override
                    public void requestSuccess(Object json) {
                        // A true result means handleDataOnRefresh already finished the refresh.
                        if(!handleDataOnRefresh(frame, json)) {
                            afterGetData();
                            finishRefresh(frame);
                        }
                    }

                    @Override
                    public void requestFail(ErrorInfo errorInfo) {
                        finishRefresh(frame);
                        alert(errorInfo);
                    }
                });
    }

    //其他通用逻辑///////////////////////////////////////////////////////////////////////////

    //点击列表
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tap is ignored whenever ControlLimit.controlTooFast returns true.
            if(!ControlLimit.controlTooFast()) {

                actionIndex = position;

                // With any header view, the position is shifted down by one and clamped at 0
                // before indexing data.
                if(listView instanceof ListView){
                    if(((ListView) listView).getHeaderViewsCount() > 0){
                        actionIndex--;
                        if(actionIndex < 0){
                            actionIndex = 0;
                        }
                    }
                }

                NppBean nppBean = data.get(actionIndex);
                actionNppId = nppBean.getNppId();

                Intent intent = new Intent(parentActivity, ActivityPlayNpp.class);

                // The whole bean goes to the play screen under NppBean.getBeanKey().
                intent.putExtra(NppBean.getBeanKey(), nppBean);

                parentActivity.startActivity(intent);
            }
        }
    };

    //长按列表
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true consumes long presses, so nothing further happens on them.
            return true;
        }
    };

    private NppItemButtonClickListener itemButtonClickListener = new NppItemButtonClickListener() {
        @Override
        public void onClick(View v, NppBean data, int position) {
            if(!ControlLimit.controlTooFast()) {
                // Ids outside the four cases below fall through without any action.
                if(interruptButtonClick == null || !interruptButtonClick.onInterruptClick(v, data, position)){
                    switch (v.getId()) {
                        case R.id.user_header: {
                            //查看用户
                            gotoPerson(data);
                        }
                        break;

                        case R.id.more_button: {
                            //显示更多选项的对话框
                            showMoreDialog(data, position);
                        }
                        break;

                        case R.id.comment_num: {
                            //点击评论
                            gotoComment(data, position);
                        }
                        break;

                        case R.id.like_num: {
                            //点击喜欢
                            likeNpp(data, position);
                        }
                        break;
                    }
                }
            }
        }
    };

    protected InterruptButtonClick interruptButtonClick;

    protected void gotoPerson(NppBean data) {
        // Passes this fragment's name along with the row's user.
        ActivityUITool.startPersonNppActivity(parentActivity, getFragmentName(), data.getUser());
    }

    /**
     * Records the row index and id, then opens the comment screen with the npp id and this
     * fragment's name.
     */
    protected void gotoComment(NppBean nppBean, int position) {
        actionIndex = position;
        actionNppId = nppBean.getNppId();
        Intent comment = new Intent(parentActivity, ActivityComment.class);
        comment.putExtra("nppId", actionNppId);
        comment.putExtra("parent_name", getFragmentName());
        parentActivity.startActivity(comment);
    }

    /**
     * Index 0 reports, and any other index collects. Both read data.get(position) when the choice
     * is made, not the bean passed in.
     */
    protected void showMoreDialog(NppBean nppBean, final int position) {
        DialogSuperChoose dialog = new DialogSuperChoose.Builder(parentActivity)
                .withButtonTexts(new String[]{getString(R.string.report), getString(R.string.collect)})
                .withOnChooseListener(new DialogSuperChoose.OnChooseListener() {
                    @Override
                    public void onChoose(int index) {
                        if (index == 0) {
                            reportNpp(data.get(position).getNppId());
                        } else {
                            collectNpp(data.get(position).getNppId());
                        }
                    }
                }).build();
        dialog.show();
    }

    /**
     * Toggles the like state. A liked row with 10 likes calls npp/cancelLike and, on success,
     * becomes 9 and not liked. The change uses the count and state captured at the click and is
     * applied on the UI thread.
     */
    protected void likeNpp(final NppBean nppBean, final int position){
        final boolean isLike = nppBean.isLike();

        String url;
        final int offset;
        if(isLike){
            url = "npp/cancelLike";
            offset = -1;
        } else {
            url = "npp/like";
            offset = 1;
        }

        final int likeNumOld = nppBean.getLikeNum();
        Map<String, String> param = new HashMap<>();
        param.put("nppId", "" + nppBean.getNppId());

        runnables[3] = NIUHttpRequest.post("http://api.app.example/api/" + url, param, new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nppBean.setLikeNum(likeNumOld + offset);
                        nppBean.setIsLike(!isLike);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                alert(errorInfo);
            }
        });
    }

    /**
     * Posts the id as reportNppId and alerts the result.
     */
    private void reportNpp(long npid) {
        Map<String, String> param = new HashMap<>();
        param.put("reportNppId", "" + npid);
        runnables[4] = NIUHttpRequest.post("http://api.app.example/api/npp/report", param, new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                alert(getString(R.string.report_success));
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                alert(errorInfo);
            }
        });
    }

    private void collectNpp(long npid) {
        HashMap<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("nppId", "" + npid);
        runnables[5] = NIUHttpRequest.post("http://api.app.example/api/npp/favorite", paramPairs,
                new NIUHttpRequest.RequestListener() {
                    @Override
                    public void requestSuccess(Object json) {
                        alert(getString(R.string.collect_success));
                    }

                    @Override
                    public void requestFail(ErrorInfo errorInfo) {
                        // Error code 605 shows the already-collected message instead of the
                        // generic error.
                        if (errorInfo.getCode() == 605) {
                            alert(getString(R.string.has_collected));
                        } else {
                            alert(errorInfo);
                        }
                    }
                });
    }

    /**
     * Adapter that formats audio length, upload time and the like view, and passes every other
     * text view to NppBeanAdapter.
     */
    public class NppAdapter extends NppBeanAdapter{

        public NppAdapter(Context context, List<NppBean> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        public NppAdapter(Context context, List<NppBean> data, int resource, String[] from, int[] to, int[] buttonPosition) {
            super(context, data, resource, from, to, buttonPosition);
        }

        /**
         * Does nothing, so no image is changed from a boolean value.
         */
        @Override
        protected void setImageViewWithBooleanData(ImageView iv, boolean b) {
        }

        @Override
        protected void setTextView(TextView tv, Object data) {
            // The value is cast to Integer. A multiple of 100 (such as 300) uses TimeUtils.format
            // with ":", while any other value (such as 301) uses the one-argument format.
            if (tv.getId() == R.id.audio_length) {
                if(data == null){
                    tv.setText("0");
                } else {
                    int len = (Integer) data;
                    String time;
                    if(len % 100 == 0) {
                        time = TimeUtils.format(len, ":");
                    } else {
                        time = TimeUtils.format(len);
                    }
                    tv.setText(time);
                }
            } else if(tv.getId() == R.id.upload_time){
                if(data == null){
                    // A missing upload time shows a zeroed placeholder.
                    tv.setText("00-00 00:00");
                } else {
                    tv.setText(TimeUtils.changeMS2Time(data.toString()));
                }
            } else if(tv.getId() == R.id.like_num){
                if(data == null){
                    tv.setText("0");
                } else if(data instanceof Boolean){
                    boolean b = (Boolean) data;
                    tv.setCompoundDrawablesWithIntrinsicBounds(b ? LIKED : NOT_LIKE,
                            0, 0, 0);
                } else {
                    super.setTextView(tv, data);
                }
            } else {
                super.setTextView(tv, data);
            }
        }
    }

    /**
     * Left drawables for the like view, chosen by the row's isLike value.
     */
    private static final int LIKED = R.drawable.liked_icon;
    private static final int NOT_LIKE = R.drawable.like_num_icon;
}
