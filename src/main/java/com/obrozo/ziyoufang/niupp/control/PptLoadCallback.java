/*
 * Request listener for ActivityChoosePpt's PPT list. A JSONArray reply is turned into rows, which
 * replace pptList on the handler's thread before postMessage asks for a redraw. Any other reply,
 * and any failure, only ends the refresh with a message.
 */
package com.obrozo.ziyoufang.niupp.control;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.beans.PptBean;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Turns the ppt?userId= reply (an array of PPT objects) into the grid rows: thumb, filename, pptId,
 * and the PptBean itself, which a tap returns. Runs on a request thread, so the rows are swapped in
 * through the activity's handler.
 */
class PptLoadCallback implements NIUHttpRequest.RequestListener {
    private final ActivityChoosePpt activity;

    PptLoadCallback(ActivityChoosePpt activity) {
        this.activity = activity;
    }

    @Override
    public void requestSuccess(Object json) {
        // A reply that is not an array, such as an object or null, is treated as wrong data, and
        // the old rows stay.
        if (!(json instanceof JSONArray)) {
            activity.postMessage(activity.getString(R.string.wrong_data), false);
            return;
        }
        JSONArray array = (JSONArray) json;
        final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < array.length(); i++) {
            // Items that are not JSON objects are skipped, so [{..}, 5, {..}] gives two rows.
            if (array.optJSONObject(i) == null) {
                continue;
            }
            PptBean bean = new PptBean(array.optJSONObject(i));
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("thumb", bean.getThumb(PptBean.SMALL_QUALITY));
            map.put("filename", bean.getFilename());
            map.put("pptId", bean.getPptId());
            map.put(PptBean.getBeanKey(), bean);
            rows.add(map);
        }
        // The list is replaced on the handler's thread, not here, so the adapter's data is never
        // changed from the request thread.
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.pptList.clear();
                activity.pptList.addAll(rows);
            }
        });
        activity.postMessage(null, true);
    }

    @Override
    public void requestFail(ErrorInfo errorInfo) {
        // The reason is a text or a string resource id; null when the request was stopped.
        Object info = errorInfo == null ? null : errorInfo.getErrorInfo();
        // An info that is a string resource id gives that string, and a text gives its toString. A
        // stopped request gives null, which shows no toast.
        String text = info instanceof Integer ? activity.getString((Integer) info) : info == null ? null : info.toString();
        activity.postMessage(text, false);
    }
}
