/*
 * Lists the users linked to one user by a follow relation and lets the viewer follow or unfollow
 * each of them. Subclasses supply only the request path. On each pull-to-refresh the whole list is
 * fetched, each JSON user becomes a map row keyed by the from array, and the rows replace listItem
 * on the UI thread. Tapping a header opens that person, and tapping the relation button posts a
 * follow or cancel request whose success goes through uiHandler to flip the row's "following"
 * value and redraw. Paging is switched off, so a refresh is the only load.
 */
package com.obrozo.ziyoufang.fragments.list.Relation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.BaseListFragment;
import com.obrozo.ziyoufang.utils.CommonString;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.beans.UserBean;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.listUtils.ItemButtonClickListener;
import com.obrozo.ziyoufang.utils.listUtils.LoadMoreListener;
import com.obrozo.ziyoufang.utils.listUtils.NppDraweeAdapter;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RelationFragment extends BaseListFragment implements CommonString, NetString {
    private static final int MAN = R.drawable.man_icon;
    private static final int WOMAN = R.drawable.woman_icon;
    private static final String ARGS_USER_ID = "ARGS_USER_ID";

    /**
     * Parallel to to: the value under each key is drawn into the view with the same index, e.g.
     * "sex" at index 2 goes to R.id.user_sex.
     */
    private static final String[] from = new String[]{
            "headerUrl", "nickname", "sex", "signature", "following"
    };
    private static final int[] to = new int[]{
            R.id.user_header, R.id.user_name, R.id.user_sex, R.id.user_signature, R.id.relation_button
    };


    protected boolean self;
    protected long userId;
    private Runnable runnable;

    /**
     * Each click rebuilds a UserBean from the clicked row's map. Clicks on views other than the
     * header and the relation button are ignored.
     */
    private ItemButtonClickListener buttonClickListener = new ItemButtonClickListener() {
        @Override
        public void onClick(View v, Map<String, ?> data, int position) {
            JSONObject jo = new JSONObject(data);
            UserBean userInfo = new UserBean(jo);
            switch (v.getId()) {
                case R.id.user_header:
                    ActivityUITool.startPersonNppActivity(parentActivity, getFragmentName(), userInfo);
                    break;
                case R.id.relation_button:
                    doAttent(userInfo, position);
                    break;
            }
        }
    };
    /**
     * Backing list shared with the adapter. It is created in createAdapter and is changed only
     * through runOnUiThread runnables or uiHandler.
     */
    private ArrayList<HashMap<String, Object>> listItem;
    /**
     * Made with no Looper argument, so messages run on the looper of the thread that built the
     * fragment. A message with what 0 carries the new follow state in arg1 (1 or 0) and the row
     * position in arg2; e.g. arg1 1 and arg2 3 set row 3's "following" to true and redraw.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                listItem.get(msg.arg2).put("following", msg.arg1 == 1);
                adapter.notifyDataSetChanged();
            }
        }
    };

    protected String[] getFrom() {
        return from;
    }

    protected int[] getTo() {
        return to;
    }

    /**
     * The id is kept in the arguments Bundle, so onCreate can read it back after the fragment is
     * recreated.
     */
    protected void setArgsUserid(long userId) {
        Bundle bundle = new Bundle();
        bundle.putLong(ARGS_USER_ID, userId);
        setArguments(bundle);
    }


    @Override
    public void onCreate(Bundle saveInstace) {
        super.onCreate(saveInstace);
        // Without arguments, userId stays 0 and self stays false. self is true when the listed
        // user is the signed-in user from Settings.
        Bundle bundle = getArguments();
        if (bundle != null) {
            userId = bundle.getLong(ARGS_USER_ID);
            self = userId == Settings.getUserInfo().getUserId();
        }
    }

    @Override
    protected void endCreateView() {
        super.endCreateView();
        // Paging is off: the whole relation list comes from each refresh, so onLoad is left empty.
        setCanLoad(false);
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


    @Override
    protected BaseAdapter createAdapter() {
        if (listItem == null) {
            listItem = new ArrayList<HashMap<String, Object>>();
        }

        // The array {0, 4} indexes the from/to arrays and picks user_header and relation_button,
        // the two views the button listener handles.
        NppDraweeAdapter adapter = new NppDraweeAdapter(parentActivity, listItem, R.layout.list_items_relation, getFrom(), getTo(), new int[]{0, 4}) {
            @Override
            protected void setImageView(ImageView iv, Object data) {
                if (iv.getId() == R.id.user_sex) {
                    // Sex 1 shows the man icon; any other Integer, null or a non-Integer value
                    // shows the woman icon.
                    if (data == null || !(data instanceof Integer)) {
                        iv.setImageResource(WOMAN);
                    } else {
                        iv.setImageResource(((int) data) == 1 ? MAN : WOMAN);
                    }
                } else {
                    super.setImageView(iv, data);
                }
            }

            @Override
            protected void setTextView(TextView tv, Object data) {
                // The button is styled from the boolean rather than given it as text. Any value
                // that is not a Boolean leaves the view as it was.
                if (tv.getId() == R.id.relation_button) {
                    if (data != null && data instanceof Boolean) {
                        setRelationButton(tv, (boolean) data);
                    }
                } else {
                    super.setTextView(tv, data);
                }
            }
        };
        adapter.setItemButtonClickListener(getButtonClickListener());
        return adapter;
    }

    /**
     * Subclasses can override this to change how header and button clicks are handled.
     */
    protected ItemButtonClickListener getButtonClickListener() {
        return buttonClickListener;
    }

    @Override
    protected void findOtherView(View view) {

    }

    @Override
    protected void setOtherView(View view) {

    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return null;
    }

    @Override
    protected AdapterView.OnItemLongClickListener getItemLongClickListener() {
        return null;
    }

    @Override
    public void onLoad(LoadMoreListener accessor) {

    }

    @Override
    protected boolean refreshOnEndCreateView() {
        // Starts a refresh as soon as the view is created, since paging is off and this is the
        // only load.
        return true;
    }

    @Override
    public void onRefreshBegin(final PtrFrameLayout frame) {
        // The returned runnable is kept so that destroyRunnable can stop this request.
        runnable = NIUHttpRequest.get("https://api.slides.example/api/" + getDataUrl(), new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                if (json instanceof JSONArray) {
                    JSONArray ja = (JSONArray) json;
                    // An empty array clears the rows. clearAllDataAndNotify also ends the refresh
                    // on the UI thread.
                    if (ja.length() <= 0) {
                        clearAllDataAndNotify(frame);
                    } else {
                        // Rows are built in a separate list and swapped in on the UI thread, so
                        // the adapter never sees a half-filled list.
                        final ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
                        for (int i = 0, length = ja.length(); i < length; i++) {
                            UserBean userBean = new UserBean(ja.optJSONObject(i));
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("headerUrl", userBean.getHeaderUrl());
                            map.put("nickname", userBean.getNickname());
                            map.put("sex", userBean.getSex());
                            map.put("signature", userBean.getSignature());
                            map.put("userId", userBean.getUserId());
                            // On the signed-in user's own follow list every entry is followed, so
                            // "following" is forced true instead of taken from the server field.
                            if (self && getDataUrl().contains("follow/findFollow")) {
                                map.put("following", true);
                            } else {
                                map.put("following", userBean.isFollowing());
                            }
                            temp.add(map);
                        }
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listItem.clear();
                                listItem.addAll(temp);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    // Any response that is not a JSON array is reported as wrong data, and the
                    // current rows stay.
                    alert(getString(R.string.wrong_data));
                }
                // Reached on every success path, including the empty case, so the refresh
                // indicator stops.
                refreshComplete(frame);
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                refreshComplete(frame);
                alert(errorInfo);
            }
        });
    }


    /**
     * Empties the rows and ends the refresh in one UI-thread step. frame may be null, in which
     * case only the list is cleared.
     */
    protected void clearAllDataAndNotify(final PtrFrameLayout frame) {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listItem.clear();
                adapter.notifyDataSetChanged();
                if (frame != null) {
                    frame.refreshComplete();
                }
            }
        });
    }

    /**
     * Stops the pull-to-refresh indicator on the UI thread; a null frame is skipped.
     */
    private void refreshComplete(final PtrFrameLayout frameLayout) {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (frameLayout != null) {
                    frameLayout.refreshComplete();
                }
            }
        });
    }

    /**
     * Path and query appended to the API base URL in onRefreshBegin, e.g.
     * "follow/findFollow?userId=42".
     */
    protected abstract String getDataUrl();

    @Override
    protected void destroyRunnable() {
        NIUHttpRequest.stop(runnable);
    }

    private void setRelationButton(TextView tv, boolean follow) {
        // A followed user gets the gray button labelled cancel follow; anyone else gets the
        // main-colour button labelled follow.
        tv.setBackgroundResource(follow ? R.drawable.gray_color_button_drawable : R.drawable.main_color_button_drawable);
        tv.setText(follow ? R.string.cancel_follow : R.string.action_follow);
    }

    private void setRelationButtonOnUiThread(int position, boolean follow) {
        // Hands the change to uiHandler instead of touching listItem from the request callback.
        Message m = new Message();
        m.what = 0;
        m.arg1 = follow ? 1 : 0;
        m.arg2 = position;
        uiHandler.sendMessage(m);
    }

    private void doAttent(UserBean userBean, final int position) {
        // The request is chosen from the current state: a followed user gets follow/cancel and
        // anyone else gets follow, both with the target's id as userFollowId. On success the row
        // at position is set to the opposite state. On failure only the error is shown and the row
        // is unchanged.
        final boolean follow = userBean.isFollowing();
        Map<String, String> map = new HashMap<String, String>();
        map.put("userFollowId", "" + userBean.getUserId());
        if (follow) {
            NIUHttpRequest.post("https://api.slides.example/api/" + "follow/cancel", map, new NIUHttpRequest.RequestListener() {
                @Override
                public void requestSuccess(Object json) {
                    alert(getString(R.string.cancel_follow_success));
                    setRelationButtonOnUiThread(position, false);
                }

                @Override
                public void requestFail(ErrorInfo errorInfo) {
                    alert(errorInfo);
                }
            });
        } else {
            NIUHttpRequest.post("https://api.slides.example/api/" + "follow", map, new NIUHttpRequest.RequestListener() {
                @Override
                public void requestSuccess(Object json) {
                    alert(getString(R.string.follow_success));
                    setRelationButtonOnUiThread(position, true);
                }

                @Override
                public void requestFail(ErrorInfo errorInfo) {
                    alert(errorInfo);
                }
            });
        }
    }
}
