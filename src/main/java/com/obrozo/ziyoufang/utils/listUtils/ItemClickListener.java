package com.obrozo.ziyoufang.utils.listUtils;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * data holds every row, so use position to pick the clicked one.
 */
public interface ItemClickListener {
    /**
     * 列表中某项被点击时触发此回调
     * @param v 被点击的列表项所在的 ListView
     * @param position 此列表项被点击时，列表项的序号
     * @param data 关联此列表项的数据
     */
    void onClick(View v, int position, ArrayList<HashMap<String, Object>> data);
}
