package com.obrozo.ziyoufang.utils.listUtils;

import android.view.View;

import java.util.Map;

/**
 * Called by NppBaseAdapter when a button bound inside a row is clicked.
 */
public interface ItemButtonClickListener {
    /**
     * 按钮点击时触发此监听器
     * @param v 被点击的按钮
     * @param data 此列表项相关联的数据
     * @param position 按钮所在列表项的位置(即第几行)
     */
    void onClick(View v, Map<String, ?> data, int position);
}
