/*
 * Shows the list of items for one user id, with an optional header view and a private-key text
 * that is hidden when blank. newInstance stores the user id in the fragment arguments, and
 * onCreate reads it back for getUserId. The from and to arrays pair data keys with view ids, and
 * together with the item layout and button positions they go into a MyNppAdapter that shares the
 * inherited data list. withHeaderView must be called before the views are set up, since both the
 * header and the empty-view choice are read during setup.
 */
package com.obrozo.ziyoufang.fragments.list;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.listUtils.NppBeanAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentPerson extends NppFragment {

    private static final String ARG_USER_ID = "ARG_USER_ID";

    private long userId;
    private boolean showEmptyView;
    private View headerView;

    /**
     * Index i of from pairs with index i of to, so "isLike" and "likeNum" both go to
     * R.id.like_num, and "MORE" goes to R.id.more_button.
     */
    private String[] from = new String[] {
            "isLike", "MORE", "commentNum", "shareNum", "uploadTime", "audioLength",
            "playNum", "title", "description", "thumbSmall", "likeNum", "privateKey"
    };
    private int[] to = new int[] {
            R.id.like_num, R.id.more_button, R.id.comment_num, R.id.share_num,
            R.id.upload_time, R.id.audio_length, R.id.play_num, R.id.title,
            R.id.description, R.id.thumb, R.id.like_num, R.id.private_key
    };

    public static FragmentPerson newInstance(long userId) {
        FragmentPerson f = new FragmentPerson();
        Bundle arg = new Bundle();
        arg.putLong(ARG_USER_ID, userId);
        f.setArguments(arg);
        return f;
    }

    public FragmentPerson withHeaderView(View headerView) {
        // This form shows the empty view. Without any withHeaderView call, showEmptyView stays
        // false, so emptyViewId returns -1 and no empty view is looked up.
        return withHeaderView(headerView, true);
    }

    public FragmentPerson withHeaderView(View view, boolean empty) {
        headerView = view;
        this.showEmptyView = empty;
        return this;
    }

    @Override
    protected int emptyViewId() {
        return showEmptyView ? R.id.empty_view : -1;
    }

    @Override
    protected void setOtherView(View view) {
        // The header is added as non-selectable; this runs from BaseListFragment.setView before
        // the adapter is set.
        if(headerView != null) {
            ((ListView) listView).addHeaderView(headerView, null, false);
        }
    }

    @Override
    protected long getUserId() {
        return userId;
    }

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        Bundle arg = getArguments();
        // With no arguments, as when the fragment is created without newInstance, userId stays 0.
        if(arg != null) {
            userId = arg.getLong(ARG_USER_ID);
        }
    }

    @Override
    protected int itemResourceId() {
        return R.layout.list_item_my_npp;
    }

    @Override
    protected String getDataUrl() {
        return "npp";
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_my_npp;
    }

    @Override
    protected boolean updateDataOnResume() {
        return false;
    }

    @Override
    protected String[] getFrom() {
        return from;
    }

    @Override
    protected int[] getTo() {
        return to;
    }

    @Override
    protected int[] getButtonPosition() {
        return new int[] {0, 1, 2};
    }

    @Override
    protected BaseAdapter createAdapter() {
        // The list is created only if absent, so the adapter and the inherited code work on one
        // shared list object.
        if(data == null) {
            data = new ArrayList<>();
        }
        NppBeanAdapter nppAdapter = new MyNppAdapter(parentActivity, data, itemResourceId(), getFrom(), getTo(), getButtonPosition());
        nppAdapter.setItemButtonClickListener(getItemButtonClickListener());
        return nppAdapter;
    }

    protected class MyNppAdapter extends NppAdapter {

        public MyNppAdapter(Context context, List<NppBean> data,
                            int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        public MyNppAdapter(Context context, List<NppBean> data,
                            int resource, String[] from, int[] to,
                            int[] buttonPosition) {
            super(context, data, resource, from, to, buttonPosition);
        }

        @Override
        protected void setTextView(TextView tv, Object data) {
            // A null or empty value hides the view, and non-empty text is set and shown. Both
            // branches set the visibility, so the result depends only on this item's value.
            if(tv.getId() == R.id.private_key) {
                if(data != null) {
                    String privateKey = data.toString();
                    if(!privateKey.isEmpty()) {
                        tv.setText(privateKey);
                        tv.setVisibility(View.VISIBLE);
                    }
                    else {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                super.setTextView(tv, data);
            }
        }
    }

    @Override
    public String getFragmentName() {
        return null;
    }

}
