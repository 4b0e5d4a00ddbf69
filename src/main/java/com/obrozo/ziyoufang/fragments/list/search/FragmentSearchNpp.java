package com.obrozo.ziyoufang.fragments.list.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.ListCallback;
import com.obrozo.ziyoufang.fragments.list.ListFragment;
import com.obrozo.ziyoufang.utils.ClickListener;
import com.obrozo.ziyoufang.view.swipe.SwipeRefreshLayout;

/**
 * Lists npp search results on top of ListFragment's loading. The configuration fields must be
 * assigned before super.onCreateView runs.
 */
public class FragmentSearchNpp extends ListFragment implements ClickListener{
    private boolean viewCreated = false;

    private void setKeyword(String keyword){
        this.keyword = keyword;
    }

    private void setSearchText(String searchText){
        this.searchText = searchText;
    }

    /**
     * The text and keyword are stored before loadData(true), which reads them.
     */
    public void search(String searchText){
        setSearchText(searchText);
        setKeyword("npp");
        loadData(true);

    }

    public void setListListener(ListCallback listener){
        super.setListCallback(listener);
    }

    public boolean isViewCreated(){
        return viewCreated;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_npp, container, false);
        listView = (ListView) rootView.findViewById(R.id.hot_list);
        refreshLayout = (com.obrozo.ziyoufang.view.swipe.SwipeRefreshLayout)rootView.findViewById(R.id.hot_swipe_refresh);
        itemLayoutId = R.layout.list_items_socialty;
        listener = "search";
        isRichViewerEnable = true;
        hasNumber = true;
        divideSpace = true;
        loadMoreEnabled = true;
        preferenceKey = "\u641c\u7d22Npp";
        needOfflineCacheTest = false;
        useFullList = true;
        needAuth = true;
        activity = getActivity();
        // Every field above must already be set when this superclass setup runs. viewCreated
        // becomes true only after it returns.
        super.onCreateView(inflater, container, savedInstanceState);
        viewCreated = true;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is updated on every resume.
        updateList();
    }
}
