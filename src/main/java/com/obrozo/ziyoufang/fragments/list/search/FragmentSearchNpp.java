package com.obrozo.ziyoufang.fragments.list.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.ListCallback;
import com.obrozo.ziyoufang.fragments.list.NppFragment;
import com.obrozo.ziyoufang.utils.ClickListener;

import java.util.HashMap;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * Lists npp search results on top of NppFragment's loading: the search endpoint with type "npp".
 * Nothing is loaded until search is called.
 */
public class FragmentSearchNpp extends NppFragment implements ClickListener{
    private boolean viewCreated = false;
    private String searchType;
    private String searchText;
    private ListCallback listCallback;

    private void setSearchType(String searchType){
        this.searchType = searchType;
    }

    private void setSearchText(String searchText){
        this.searchText = searchText;
    }

    /**
     * The text and search type are stored before the refresh, which reads them.
     */
    public void search(String searchText){
        setSearchText(searchText);
        setSearchType("npp");
        refreshView.autoRefresh();

    }

    public void setListListener(ListCallback listener){
        listCallback = listener;
    }

    public boolean isViewCreated(){
        return viewCreated;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // viewCreated becomes true only after the superclass setup returns.
        viewCreated = true;
        return rootView;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_search_npp;
    }

    @Override
    protected int itemResourceId() {
        return R.layout.list_items_socialty;
    }

    @Override
    protected String getDataUrl() {
        return "search";
    }

    @Override
    public String getFragmentName() {
        return "\u641c\u7d22Npp";
    }

    @Override
    protected boolean updateDataOnResume() {
        // The list is updated on every resume.
        return true;
    }

    @Override
    protected boolean refreshOnEndCreateView() {
        return false;
    }

    @Override
    protected void beforeGetData(HashMap<String, String> params) {
        super.beforeGetData(params);
        params.put("search", searchText);
        params.put("type", searchType);
    }

    @Override
    protected boolean handleDataOnRefresh(PtrFrameLayout frame, Object data) {
        // An empty reply ends the refresh in NppFragment, which then skips afterGetData: report
        // the empty result here.
        boolean ended = super.handleDataOnRefresh(frame, data);
        if(ended){
            afterGetData();
        }
        return ended;
    }

    @Override
    protected void afterGetData() {
        // Posted after the rows, so the count is that of the list shown.
        if(listCallback != null){
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listCallback.onLoaded(data.size());
                }
            });
        }
    }
}
