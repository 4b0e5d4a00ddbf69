/*
 * Lists the comments of one npp through ListFragment. The request carries the npp id, and each
 * JSON row becomes a CommentBean in a map that from/to bind to the row views. A comment sent from
 * the comment bar goes straight to the top without a reload. A tap branches on the author: one's
 * own comment can be deleted once the server confirms, and another's becomes the reply target. The
 * CommentController is built in setOtherView and released in onDestroyView, so it lives as long as
 * the view.
 */
package com.obrozo.ziyoufang.fragments.comment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.ListFragment;
import com.obrozo.ziyoufang.utils.beans.CommentBean;
import com.obrozo.ziyoufang.utils.dialog.DialogSuperChoose;
import com.obrozo.ziyoufang.utils.display.CommentController;
import com.obrozo.ziyoufang.utils.display.ControlLimit;
import com.obrozo.ziyoufang.utils.listUtils.ItemButtonClickListener;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.utils.time.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Comments of one npp, below an optional header, with the comment bar (CommentController) at the
 * bottom. A tap on one's own comment offers to delete it; a tap on another's replies to its author.
 */
public class FragmentComments extends ListFragment {

    private static final String ARG_NPP_ID = "ARG_NPP_ID";

    /**
     * Told when the comment bar starts (true) or ends (false) an edit, so the host can move its own
     * bottom bar out of the way.
     */
    public interface EventListener {
        void showEdit(boolean show);
    }

    /**
     * Stays 0 when the fragment has no arguments; ActivityComment passes -1 when its intent has no
     * id.
     */
    private long nppId;
    private EventListener eventListener;
    private CommentController commentController;

    /**
     * Parallel to "to": from[i] is bound to to[i].
     */
    private String[] from = {"headerUrl", "nickname", "content", "createTime"};
    private int[] to = {R.id.user_header, R.id.user_name, R.id.content, R.id.create_time};

    public static FragmentComments newInstance(long nppId) {
        FragmentComments f = new FragmentComments();
        Bundle arg = new Bundle();
        arg.putLong(ARG_NPP_ID, nppId);
        f.setArguments(arg);
        return f;
    }

    /**
     * Overridden only to narrow the return type, so builder calls chained after it keep the
     * FragmentComments methods.
     */
    @Override
    public FragmentComments withHeaderView(View view, boolean empty) {
        super.withHeaderView(view, empty);
        return this;
    }

    public FragmentComments withEventListener(EventListener l) {
        eventListener = l;
        return this;
    }

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        Bundle arg = getArguments();
        if (arg != null) {
            nppId = arg.getLong(ARG_NPP_ID);
        }
    }

    @Override
    public void onDestroyView() {
        // Released together with the view the controller was built on, since setOtherView makes a
        // new controller for each new comment bar view.
        commentController.release();
        super.onDestroyView();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_comments;
    }

    @Override
    protected int listItemResId() {
        return R.layout.list_items_comment;
    }

    @Override
    protected String getDataUrl() {
        return COMMENT_URL;
    }

    @Override
    protected String[] getFrom() {
        return from;
    }

    @Override
    protected int[] getTo() {
        return to;
    }

    /**
     * Rows have no inner buttons, so neither button positions nor a button listener are given.
     */
    @Override
    protected int[] getButtonPosition() {
        return null;
    }

    @Override
    protected ItemButtonClickListener getItemButtonClickListener() {
        return null;
    }

    @Override
    protected void beforeGetData(HashMap<String, String> params) {
        super.beforeGetData(params);
        // The npp id is sent as text on top of whatever super.beforeGetData put; nppId 42 gives
        // NPP_ID = "42".
        params.put(NPP_ID, "" + nppId);
    }

    @Override
    protected HashMap<String, Object> handleDataInPosition(int position, JSONObject data, boolean isLastRequestNode) {
        return toRow(new CommentBean(data));
    }

    private HashMap<String, Object> toRow(CommentBean comment) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("headerUrl", comment.getHeaderUrl());
        map.put("nickname", comment.getNickname());
        // A reply starts with the nickname it answers, as the comment bar's hint does.
        map.put("content", TextUtils.isEmpty(comment.getAtNickname()) ? comment.getContent()
                : getString(R.string.reply) + comment.getAtNickname() + ":" + comment.getContent());
        map.put("createTime", TimeUtils.changeMS2Time("" + comment.getCreateTime()));
        // The bean is kept in the row under "comment" without being bound to a view, so a tap can
        // read the author and the comment id back from it.
        map.put("comment", comment);
        return map;
    }

    @Override
    protected void setOtherView(View view) {
        super.setOtherView(view);
        // Built on the comment_bar inside this fragment's layout, so the controller posts comments
        // for this npp and reports back through sendCommentListener.
        commentController = new CommentController(parentActivity, view.findViewById(R.id.comment_bar), nppId);
        commentController.setSendCommentListener(sendCommentListener);
        EditText commentEdit = (EditText) view.findViewById(R.id.comment_edit);
        // Only gaining focus is reported; the edit ends in onSendSuccess, not when focus is lost.
        commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showEdit(true);
                }
            }
        });
    }

    private void showEdit(boolean show) {
        if (eventListener != null) {
            eventListener.showEdit(show);
        }
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return onItemClickListener;
    }

    @Override
    protected AdapterView.OnItemLongClickListener getItemLongClickListener() {
        return null;
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (ControlLimit.controlTooFast()) {
                return;
            }
            // The position counts the header, which is not clickable.
            final HashMap<String, Object> row = listItem.get(position - ((ListView) listView).getHeaderViewsCount());
            final CommentBean comment = (CommentBean) row.get("comment");
            // The logged-in user from Settings decides the branch: a match offers delete, and any
            // other author starts a reply.
            if (comment.getUserId() == Settings.getUserInfo().getUserId()) {
                new DialogSuperChoose.Builder(parentActivity)
                        .withButtonTexts(getString(R.string.delete))
                        .withOnChooseListener(new DialogSuperChoose.OnChooseListener() {
                            @Override
                            public void onChoose(int index) {
                                // The dialog has a single button, so any chosen index means
                                // delete.
                                deleteComment(comment, row);
                            }
                        }).build().show();
            } else {
                // The author's id goes to the comment bar as text, together with the nickname the
                // bar shows.
                commentController.setAtUser("" + comment.getUserId(), comment.getNickname());
                showEdit(true);
            }
        }
    };

    /**
     * Posts the comment id as "commentId". The row leaves the list only on success, and either
     * outcome is reported through alert.
     */
    private void deleteComment(CommentBean comment, final HashMap<String, Object> row) {
        HashMap<String, String> param = new HashMap<>();
        param.put("commentId", "" + comment.getCommentId());
        NIUHttpRequest.post("http://api.comments.example/api/" + DELETE_COMMENT, param, new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                // The request listener runs on a request thread, so the list and the adapter are
                // changed on the UI thread.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listItem.remove(row);
                        adapter.notifyDataSetChanged();
                    }
                });
                alert(getString(R.string.delete_success));
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                alert(errorInfo);
            }
        });
    }

    /**
     * A sent comment goes to the top of the list and the edit ends.
     */
    private CommentController.SendCommentListener sendCommentListener = new CommentController.SendCommentListener() {
        @Override
        public void onSendSuccess(CommentBean commentBean) {
            // The list is newest first: the comment also joins the server's last page, so a
            // load-more that fetches that page again must count it as shown.
            lastHas++;
            ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
            rows.add(toRow(commentBean));
            // Inserted at index 0, so the new comment shows above the older ones.
            addData(0, rows, false);
            // Posted so that the host's listener, which moves views, runs on the UI thread.
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showEdit(false);
                }
            });
        }

        @Override
        public void onSendFail(Object object) {
            // A failed send keeps the edit open and only shows the reason.
            alert(object);
        }
    };
}
