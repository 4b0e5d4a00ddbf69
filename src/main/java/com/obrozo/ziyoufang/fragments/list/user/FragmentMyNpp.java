/*
 * Lists the npps the user has uploaded, fetched from the npp endpoint, with a row layout that adds
 * a private_key field. createAdapter swaps in MyNppAdapter, a subclass of NppFragment's NppAdapter
 * that only changes how private_key is shown and leaves all other text to the parent. The
 * more-menu offers delete, which posts the npp id to npp/delete and removes the row by position
 * once the server accepts it.
 */
package com.obrozo.ziyoufang.fragments.list.user;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.NppFragment;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.dialog.DialogSuperChoose;
import com.obrozo.ziyoufang.utils.listUtils.NppBeanAdapter;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 已上传的作品
 */
public class FragmentMyNpp extends NppFragment {

    /**
     * The extra privateKey key at the end feeds the private_key view. As in the other npp lists,
     * like_num is filled by both isLike and likeNum.
     */
    private String[] from = {"isLike", "MORE", "commentNum", "shareNum",
            "uploadTime", "audioLength", "playNum",
            "title", "description", "thumbSmall", "likeNum", "privateKey"};
    private int[] to = {R.id.like_num, R.id.more_button, R.id.comment_num, R.id.share_num, R.id.upload_time, R.id
            .audio_length, R.id.play_num, R.id.title, R.id.description, R.id.thumb, R.id.like_num, R.id.private_key};

    @Override
    protected int itemResourceId() {
        return R.layout.list_item_my_npp;
    }

    @Override
    public String getFragmentName() {
        return getString(R.string.tab_my_npp);
    }

    @Override
    protected boolean updateDataOnResume() {
        return false;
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
    protected String[] getFrom() {
        return from;
    }

    @Override
    protected int[] getTo() {
        return to;
    }

    @Override
    protected int[] getButtonPosition() {
        return new int[]{0, 1, 2};
    }

    @Override
    protected BaseAdapter createAdapter() {
        // data may still be null when the adapter is first built, so an empty list is created and
        // the adapter never receives null.
        if (data == null) {
            data = new ArrayList<>();
        }

        // Uses the six-argument constructor so the button positions reach the adapter, then
        // attaches the parent's item button listener.
        NppBeanAdapter nppAdapter = new MyNppAdapter(parentActivity, data, itemResourceId(), getFrom(), getTo(),
                getButtonPosition());
        nppAdapter.setItemButtonClickListener(getItemButtonClickListener());
        return nppAdapter;
    }

    @Override
    protected void showMoreDialog(final NppBean nppBean, final int position) {
        DialogSuperChoose dialog = new DialogSuperChoose.Builder(parentActivity)
                .withButtonTexts(new String[]{getString(R.string.delete)})
                .withOnChooseListener(new DialogSuperChoose.OnChooseListener() {
                    @Override
                    public void onChoose(int index) {
                        // The only button is Delete, so the index is ignored.
                        delete(nppBean, position);
                    }
                }).build();
        dialog.show();
    }

    /**
     * Unlike uncollecting, no progress dialog is shown. On success it alerts and then removes the
     * row at the captured position, and on failure it shows the error.
     */
    private void delete(final NppBean nppBean, final int position) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("nppId", "" + nppBean.getNppId());
        NIUHttpRequest.post("http://api.sample.example/api/npp/delete", map, new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                alert(R.string.delete_success);
                removeData(position);
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                alert(errorInfo);
            }
        });

    }

    /**
     * Adds only the private_key rule on top of NppAdapter, and both constructors pass their
     * arguments straight to the parent.
     */
    protected class MyNppAdapter extends NppFragment.NppAdapter {

        public MyNppAdapter(Context context, List<NppBean> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        public MyNppAdapter(Context context, List<NppBean> data, int resource, String[] from, int[] to, int[]
                buttonPosition) {
            super(context, data, resource, from, to, buttonPosition);
        }

        @Override
        protected void setTextView(TextView tv, Object data) {
            // For private_key: null or empty text hides the view, and non-empty text is shown and
            // made visible, so a recycled row never keeps the previous row's key.
            switch (tv.getId()) {
                case R.id.private_key:
                    if (data != null) {
                        String privateKey = data.toString();
                        if (!privateKey.isEmpty()) {
                            tv.setText(privateKey);
                            tv.setVisibility(View.VISIBLE);
                        } else {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                    break;
                default:
                    super.setTextView(tv, data);
                    break;
            }
        }
    }
}
