/*
 * Shows the current user's presentations in a pull-to-refresh grid fetched over HTTP, and lets the
 * user pick one or cancel. onCreate wires the grid to an adapter over pptList and starts the first
 * load. The refresh listener, the item click listeners and the load callback each receive this
 * activity. Messages built by postMessage go to PptHandler, and leaving by the cancel button or
 * the back key returns RESULT_CANCELED.
 */
package com.obrozo.ziyoufang.niupp.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.ClickListener;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.listUtils.NppSimpleAdapter;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.view.swipe.SwipeRefreshLayout;

import java.util.ArrayList;

public class ActivityChoosePpt extends Activity implements ClickListener {
    BaseAdapter adapter;
    ArrayList pptList;
    /**
     * Same object as this, set first in onCreate. showToast and the adapter use it.
     */
    ActivityChoosePpt activity;
    Handler handler = new PptHandler(this);

    private GridView gridView;
    private String userId;
    SwipeRefreshLayout refreshLayout;

    final void loadPpts() {
        // The spinner is turned on before the request starts, and loadPpts itself never turns it
        // off.
        refreshLayout.setRefreshing(true);
        // userId is appended as given, so onCreate must read it before the first load.
        NIUHttpRequest.get("http://www.service.example/api/ppt?userId=" + userId, new PptLoadCallback(this));
    }

    final void showToast(String msg) {
        ActivityUITool.makeToast(activity, msg);
    }

    /**
     * Packs the text and the listener flag under the keys "text" and "listener" in a message with
     * code 3. The handler side has to match that code and those keys.
     */
    final void postMessage(String text, boolean listener) {
        Bundle data = new Bundle();
        data.putBoolean("listener", listener);
        data.putString("text", text);
        Message msg = new Message();
        msg.what = 3;
        msg.setData(data);
        handler.sendMessage(msg);
    }

    public void onCancleClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_choose_ppt);

        // Reads the user info once for the check and again for the id. With no user the id stays
        // null.
        userId = Settings.getUserInfo() == null ? null : String.valueOf(Settings.getUserInfo().getUserId());

        pptList = new ArrayList();
        gridView = (GridView) findViewById(R.id.niupp_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.grid_swipe_refresh);
        // Only pull-to-refresh is used, and loading more at the bottom is switched off.
        refreshLayout.setCanLoad(false);
        // The three keys pair in order with the three view ids, and pptList is the same list the
        // grid shows.
        adapter = new NppSimpleAdapter(activity, pptList, R.layout.grid_items_ppt,
                new String[]{"thumb", "filename", "pptId"},
                new int[]{R.id.item_image, R.id.item_text, R.id.item_id});
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new ItemClickListener(this));
        gridView.setOnItemLongClickListener(new ItemLongClickListener(this));
        // The first load runs before the refresh listener is set.
        loadPpts();
        refreshLayout.setColorScheme(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(new RefreshListener(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here with the same cancel result as the cancel button, so the default
        // back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
