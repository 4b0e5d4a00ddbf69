/*
 * Answers a long press on the PPT grid with a toast of that row's "filename", the value
 * PptLoadCallback stores there.
 */
package com.obrozo.ziyoufang.niupp.control;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

/**
 * A long press shows the whole file name, which the grid cell may cut short.
 */
class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final ActivityChoosePpt activity;

    ItemLongClickListener(ActivityChoosePpt activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Map<?, ?> row = (Map<?, ?>) activity.adapter.getItem(position);
        activity.showToast(String.valueOf(row.get("filename")));
        // Returning true consumes the press, so the PPT is not also chosen as if tapped.
        return true;
    }
}
