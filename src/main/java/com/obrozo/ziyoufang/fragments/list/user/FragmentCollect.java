/*
 * Lists the npps the user has collected, fetched from npp/favorite, with a more-menu whose single
 * choice cancels the collection. Rows use the shared npp layout without the user name and
 * signature columns, and updateDataOnResume returns false. Cancelling posts the npp id to the
 * unfavorite endpoint, and once that succeeds the row is dropped by its position.
 */
package com.obrozo.ziyoufang.fragments.list.user;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.NppFragment;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.dialog.DialogSuperChoose;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;

import java.util.HashMap;
import java.util.Map;

public class FragmentCollect extends NppFragment {

    /**
     * Paired with to by index, and both isLike and likeNum fill like_num.
     */
    private String[] from = {"isLike", "MORE", "commentNum", "shareNum",
            "uploadTime", "audioLength", "playNum",
            "title", "description", "thumbSmall", "likeNum"};
    private int[] to = {R.id.like_num, R.id.more_button, R.id.comment_num, R.id.share_num, R.id.upload_time, R.id
            .audio_length, R.id.play_num, R.id.title, R.id.description, R.id.thumb, R.id.like_num};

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
        // Positions 0, 1 and 2 are the like, more and comment columns.
        return new int[]{0, 1, 2};
    }

    @Override
    protected int itemResourceId() {
        return R.layout.list_items_npp;
    }

    @Override
    public String getFragmentName() {
        return getString(R.string.tab_my_collect);
    }

    @Override
    protected boolean updateDataOnResume() {
        return false;
    }

    @Override
    protected String getDataUrl() {
        return "npp/favorite";
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_my_npp;
    }

    @Override
    protected void showMoreDialog(final NppBean nppBean, final int position) {
        DialogSuperChoose dialog = new DialogSuperChoose.Builder(parentActivity)
                .withButtonTexts(new String[]{getString(R.string.cancel_collect)})
                .withOnChooseListener(new DialogSuperChoose.OnChooseListener() {
                    // The menu has one button, so the chosen index is not checked.
                    @Override
                    public void onChoose(int index) {
                        uncollectNpp(nppBean, position);
                    }
                }).build();
        dialog.show();
    }

    private void uncollectNpp(final NppBean nppBean, final int position) {
        // A progress dialog is shown before the request and closed in both callbacks. It has no
        // cancel hook, unlike the album screens.
        ActivityUITool.appearProgressDialog(parentActivity);
        Map<String, String> param = new HashMap<>();
        param.put("nppId", "" + nppBean.getNppId());
        NIUHttpRequest.post("http://api.sample.example/api/npp/unfavorite", param, new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                // The row is removed by the position captured when the menu opened, and only after
                // the server confirms.
                removeData(position);
                alert(getString(R.string.cancel_collect_success));
                ActivityUITool.disappearProgressDialog();
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                alert(errorInfo);
                ActivityUITool.disappearProgressDialog();
            }
        });
    }
}
