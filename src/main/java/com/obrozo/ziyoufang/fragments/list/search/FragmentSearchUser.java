/*
 * Loads and lists users who match a keyword, one page at a time, and lets a row be opened or
 * followed. search and pull-to-refresh request page 1, and load-more requests the next page.
 * ResponseCallback posts each reply to the handler's thread, where a refresh first empties the
 * list. handleResponse stops the indicators and sends the reply as a what 3 message, flagged when
 * it asks for a login. SearchUserHandler parses the JSON array into row maps, appends them and
 * reports the row count to SearchUserListener; failures travel as a what 33 message and end in a
 * toast.
 */
package com.obrozo.ziyoufang.fragments.list.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.ClickListener;
import com.obrozo.ziyoufang.utils.beans.UserBean;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.listUtils.ItemButtonClickListener;
import com.obrozo.ziyoufang.utils.listUtils.NppBaseAdapter;
import com.obrozo.ziyoufang.utils.listUtils.NppDraweeAdapter;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.view.swipe.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentSearchUser extends Fragment implements ClickListener{
    Activity activity;
    /**
     * Rows per page, sent as the limit parameter.
     */
    int limit = 7;
    /**
     * Set to the row count after each parsed reply.
     */
    int total = 0;
    /**
     * 1 for a search or refresh; raised by each load-more and lowered again when that load fails.
     */
    int page = 1;
    private ListView listView;
    /**
     * Rows are HashMaps keyed by the adapter's from-names, plus a user entry that holds the
     * UserBean.
     */
    ArrayList items ;
    NppBaseAdapter adapter;
    ImageView emptyImage;
    SwipeRefreshLayout refreshLayout;
    /**
     * Sent unchanged as -1; nothing in this class assigns it.
     */
    private int offset = -1;
    private View rootView;
    private String keyword;
    SearchUserListener listener;
    boolean loading = false;
    boolean refreshing = false;
    /**
     * Set as the last step of onCreateView; FragmentSearch's handler polls it before calling
     * search.
     */
    private boolean created = false;

    /**
     * Built at field initialization, so it binds to the Looper of the thread that creates the
     * fragment; every network callback posts to it.
     */
    Handler handler = new SearchUserHandler(this);

    /**
     * Packs the reply into a what 3 message, with the needAuth flag under listener and the reply
     * under text.
     */
    private void sendResult(String result,boolean needAuth){
        Message message = new Message();
        message.what = 3;
        Bundle data = new Bundle();
        data.putBoolean("listener",needAuth);
        data.putString("text",result);
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * A refresh shows the top spinner and a load-more shows the loading footer; both end in
     * handleResponse or sendError. Example: a load-more after a search for abc asks for
     * search=abc, type=user, page=2, offset=-1, limit=7.
     */
    private void loadPage(boolean refresh){
        if(!refresh){
            refreshLayout.setLoading(true);
        }else{
            refreshLayout.setRefreshing(true);
        }
        HashMap<String,String> params = new HashMap<String,String>();
        params.put("search",keyword);
        params.put("type","user");
        params.put("page",page+"");
        params.put("offset",offset+"");
        params.put("limit",limit+"");
        NIUHttpRequest.get("https://www.service.example/api/search"+ NIUHttpRequest.getParamsByMap(params),new ResponseCallback(this,refresh));
    }

    final void handleResponse(String response){
        refreshLayout.setLoading(false);
        refreshLayout.setRefreshing(false);
        // Only a reply exactly equal to this fixed text counts as a request to log in; any other
        // reply is treated as user data.
        if(response.equals("用户未登录")) {
            sendResult(response, true);
        }else{
            sendResult(response,false);
        }
    }

    /**
     * Only the spinner is stopped here; the loading footer is stopped when the handler takes the
     * what 33 message.
     */
    final void sendError(String errorText){
        refreshLayout.setRefreshing(false);
        Message message = new Message();
        message.what = 33;
        Bundle result = new Bundle();
        result.putString("text",errorText);
        message.setData(result);
        handler.sendMessage(message);
    }

    public void setListener(SearchUserListener listener){
        this.listener = listener;
    }

    /**
     * Each search stores the keyword and requests page 1 as a refresh.
     */
    public void search(String keyword){
        // The keyword is kept for later refreshes and load-mores, which reuse it.
        this.keyword = keyword;
        page = 1;
        loadPage(true);
    }

    public boolean isCreated(){
        return created;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_user, container, false);
        activity = getActivity();
        listView = (ListView) rootView.findViewById(R.id.search_list);
        items = new ArrayList();
        refreshLayout = (com.obrozo.ziyoufang.view.swipe.SwipeRefreshLayout)rootView.findViewById(R.id.search_refresh);
        refreshLayout.setLoadNoFull(false);
        refreshLayout.setColorSchemeResources(R.color.holo_blue_light,R.color.holo_red_light,R.color.holo_orange_light ,R.color.holo_green_light);

        // Each from-key fills the view id at the same position, for example nickname into
        // search_nickname and userAttention into attention_btn.
        adapter = new NppDraweeAdapter(activity, items,
                R.layout.list_items_search_user, new String[]{"userHeaderImg", "nickname", "signature", "userId","userAttention"},
                new int[]{R.id.search_header,R.id.search_nickname,R.id.search_signature ,R.id.search_peaple_id,R.id.attention_btn}, new int[]{4});
        adapter.setItemButtonClickListener(new AdapterClickListener(this));
        listView.setAdapter(adapter);

        // itemClickListener is declared below but is initialized with the other fields at
        // construction, so it is already set here.
        listView.setOnItemClickListener(itemClickListener);


        refreshLayout.setOnRefreshListener(new RefreshListener(this));
        refreshLayout.setOnLoadListener(new LoadListener(this));

        created = true;
        return rootView;
    }

    private AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);

    public interface SearchUserListener{
        /**
         * @param count rows the list shows now
         * @param needAuth the search was refused for want of a login
         */
        void onResult(int count, boolean needAuth);
    }

    /**
     * What 3 appends the users of a reply, what 33 shows an error.
     */
    static class SearchUserHandler extends Handler{
        private final FragmentSearchUser fragment;

        SearchUserHandler(FragmentSearchUser fragment){
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            String text = msg.getData().getString("text");
            // An error stops the footer, shows its text and returns before the listener is called.
            if(msg.what == 33){
                fragment.refreshLayout.setLoading(false);
                ActivityUITool.makeToast(fragment.activity, text);
                return;
            }
            boolean needAuth = msg.getData().getBoolean("listener");
            // The handler only appends rows, so a refresh relies on ResponseCallback having
            // emptied the list first. A login reply adds nothing.
            if(!needAuth){
                try {
                    JSONArray users = new JSONArray(text);
                    for(int i = 0; i < users.length(); i++){
                        UserBean user = new UserBean(users.optJSONObject(i));
                        HashMap<String,Object> row = new HashMap<String,Object>();
                        row.put("userHeaderImg", user.getHeaderUrl());
                        row.put("nickname", user.getNickname());
                        row.put("signature", user.getSignature());
                        row.put("userId", user.getUserId());
                        // The label names the action a tap will take: cancel_follow when already
                        // following, action_follow otherwise.
                        row.put("userAttention", fragment.getString(user.isFollowing() ? R.string.cancel_follow : R.string.action_follow));
                        row.put("user", user);
                        fragment.items.add(row);
                    }
                } catch (JSONException e) {
                    ActivityUITool.makeToast(fragment.activity, fragment.getString(R.string.wrong_data));
                }
                fragment.total = fragment.items.size();
                fragment.adapter.notifyDataSetChanged();
            }
            // The count covers the whole list, not only the new rows: a first page of 7 and a
            // second of 3 report 10.
            if(fragment.listener != null){
                fragment.listener.onResult(fragment.items.size(), needAuth);
            }
        }
    }

    /**
     * Takes the reply to the UI thread; a refresh first empties the list.
     */
    static class ResponseCallback implements NIUHttpRequest.RequestListener{
        private final FragmentSearchUser fragment;
        private final boolean refresh;

        ResponseCallback(FragmentSearchUser fragment, boolean refresh){
            this.fragment = fragment;
            this.refresh = refresh;
        }

        @Override
        public void requestSuccess(final Object objData) {
            fragment.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The list is emptied on the handler's thread just before the reply is
                    // handled, so a new search replaces the old rows.
                    if(refresh){
                        fragment.items.clear();
                        fragment.adapter.notifyDataSetChanged();
                    }
                    fragment.handleResponse(String.valueOf(objData));
                }
            });
        }

        @Override
        public void requestFail(final ErrorInfo errorInfo) {
            fragment.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The failed page is asked for again by the next load.
                    if(!refresh){
                        fragment.page--;
                    }
                    Object info = errorInfo.getErrorInfo();
                    // The error info may be a string resource id, which is turned into its text,
                    // or any other value, which is turned into a string.
                    fragment.sendError(info instanceof Integer ? fragment.activity.getString((Integer) info) : String.valueOf(info));
                }
            });
        }
    }

    /**
     * The attention button follows the row's user, or cancels the follow if already following.
     */
    static class AdapterClickListener implements ItemButtonClickListener{
        private final FragmentSearchUser fragment;

        AdapterClickListener(FragmentSearchUser fragment){
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v, Map<String, ?> data, int position) {
            final HashMap<String,Object> row = (HashMap<String,Object>) data;
            final UserBean user = (UserBean) row.get("user");
            // The request goes the opposite way from the current state: a followed user is
            // unfollowed, and anyone else is followed.
            final boolean follow = !user.isFollowing();
            HashMap<String,String> param = new HashMap<String,String>();
            param.put("userFollowId", "" + user.getUserId());
            NIUHttpRequest.post("https://www.service.example/api/" + (follow ? "follow" : "follow/cancel"), param, new NIUHttpRequest.RequestListener() {
                @Override
                public void requestSuccess(Object objData) {
                    fragment.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The bean and the label change only after the server accepts, on the
                            // handler's thread; notifyDataSetChanged then redraws the button text.
                            user.setFollowing(follow);
                            row.put("userAttention", fragment.activity.getString(follow ? R.string.cancel_follow : R.string.action_follow));
                            fragment.adapter.notifyDataSetChanged();
                            ActivityUITool.makeToast(fragment.activity, fragment.activity.getString(follow ? R.string.follow_success : R.string.cancel_follow_success));
                        }
                    });
                }

                @Override
                public void requestFail(ErrorInfo errorInfo) {
                    ActivityUITool.makeToast(fragment.activity, errorInfo.getErrorInfo());
                }
            });
        }
    }

    static class RefreshListener implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener{
        private final FragmentSearchUser fragment;

        RefreshListener(FragmentSearchUser fragment){
            this.fragment = fragment;
        }

        @Override
        public void onRefresh() {
            // Pull-to-refresh repeats the last keyword from page 1.
            fragment.page = 1;
            fragment.loadPage(true);
        }
    }

    static class LoadListener implements SwipeRefreshLayout.OnLoadListener{
        private final FragmentSearchUser fragment;

        LoadListener(FragmentSearchUser fragment){
            this.fragment = fragment;
        }

        @Override
        public void onLoad() {
            // Example: from page 1 this asks for page 2; if that fails, ResponseCallback sets page
            // back to 1.
            fragment.page++;
            fragment.loadPage(false);
        }
    }

    /**
     * A row opens the user's page.
     */
    static class ItemClickListener implements AdapterView.OnItemClickListener{
        private final FragmentSearchUser fragment;

        ItemClickListener(FragmentSearchUser fragment){
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes items directly; the row's UserBean is passed on with the search
            // label.
            HashMap<String,Object> row = (HashMap<String,Object>) fragment.items.get(position);
            ActivityUITool.startPersonNppActivity(fragment.activity, fragment.activity.getString(R.string.search), (UserBean) row.get("user"));
        }
    }
}
