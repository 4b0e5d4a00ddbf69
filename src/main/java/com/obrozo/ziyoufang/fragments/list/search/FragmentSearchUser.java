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
import com.obrozo.ziyoufang.utils.adapter.GridAdapter;
import com.obrozo.ziyoufang.utils.adapter.ListAdapterBase;
import com.obrozo.ziyoufang.utils.http.HttpUtils;
import com.obrozo.ziyoufang.view.swipe.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows user search results loaded over HTTP. ResponseCallback delivers the replies, and they
 * reach the UI as handler messages.
 */
public class FragmentSearchUser extends Fragment implements ClickListener{
    Activity activity;
    /**
     * Page size sent with every request. page starts at 1 and offset at -1.
     */
    int limit = 7;
    int total = 0;
    int page = 1;
    private ListView listView;
    ArrayList items ;
    ListAdapterBase adapter;
    ImageView emptyImage;
    SwipeRefreshLayout refreshLayout;
    private int offset = -1;
    private View rootView;
    private String keyword;
    SearchUserListener listener;
    boolean loading = false;
    boolean refreshing = false;
    private boolean created = false;

    Handler handler = new SearchUserHandler(this);

    /**
     * Message code 3 carries the raw response text. The "listener" key holds the needAuth flag,
     * not a listener.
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
     * A refresh shows the pull indicator and a load shows the load-more indicator. handleResponse
     * clears both.
     */
    private void loadPage(boolean refresh){
        if(!refresh){
            refreshLayout.setLoading(true);
        }else{
            refreshLayout.setRefreshing(true);
        }
        Map<String,String> params = new HashMap<String,String>();
        params.put("search",keyword);
        params.put("type","user");
        params.put("page",page+"");
        params.put("offset",offset+"");
        params.put("limit",limit+"");
        HttpUtils.get("https://www.service.example/api/search"+ HttpUtils.toQueryString(params),new ResponseCallback(this,refresh));
    }

    /**
     * Only a response equal to this one fixed message is sent with needAuth true; every other
     * response goes out with false.
     */
    final void handleResponse(String response){
        refreshLayout.setLoading(false);
        refreshLayout.setRefreshing(false);
        if(response.equals("用户未登录")) {
            sendResult(response, true);
        }else{
            sendResult(response,false);
        }
    }

    /**
     * Message code 33 marks an error, as opposed to code 3 for a result. Only the refresh
     * indicator is cleared here.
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
     * Each search stores the keyword and requests as a refresh, sending the current page and
     * offset values.
     */
    public void search(String keyword){
        this.keyword = keyword;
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

        // Keys and view ids are matched by position, so both arrays must stay the same length and
        // order.
        adapter = new GridAdapter(activity, items,
                R.layout.list_items_search_user, new String[]{"userHeaderImg", "nickname", "signature", "userId","userAttention"},
                new int[]{R.id.search_header,R.id.search_nickname,R.id.search_signature ,R.id.search_peaple_id,R.id.attention_btn}, new int[]{4});
        adapter.setViewClickListener(new AdapterClickListener(this));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);


        refreshLayout.setOnRefreshListener(new RefreshListener(this));
        refreshLayout.setOnLoadListener(new LoadListener(this));

        // created becomes true only after the adapter and all listeners are attached.
        created = true;
        return rootView;
    }

    private AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);
}
