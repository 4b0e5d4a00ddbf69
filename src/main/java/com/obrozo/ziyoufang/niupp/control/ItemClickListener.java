/*
 * Ends ActivityChoosePpt with the tapped row's PPT as its result. The rows are the maps
 * PptLoadCallback builds, so the bean sits under PptBean.getBeanKey().
 */
package com.obrozo.ziyoufang.niupp.control;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.obrozo.ziyoufang.utils.beans.PptBean;

import java.util.Map;

/**
 * A tap chooses that PPT: RESULT_OK with its PptBean (under PptBean.getBeanKey()) and its pptId.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
    private final ActivityChoosePpt activity;

    ItemClickListener(ActivityChoosePpt activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position is used as is, as an index into the adapter's rows.
        Map<?, ?> row = (Map<?, ?>) activity.adapter.getItem(position);
        PptBean bean = (PptBean) row.get(PptBean.getBeanKey());
        Intent data = new Intent();
        data.putExtra(PptBean.getBeanKey(), bean);
        // The id is also sent on its own, so a caller can read it without unpacking the bean.
        data.putExtra("pptId", bean.getPptId());
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
