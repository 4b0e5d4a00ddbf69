package com.obrozo.ziyoufang.utils.listUtils;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Same arguments as ItemClickListener. The return value decides whether the long press is
 * consumed.
 */
public interface ItemLongClickListener {
    /**
     * 列表项被长按时，执行此回调
     * @param v 被点击的列表项所在的 ListView
     * @param position 此列表项被点击时，列表项的序号
     * @param data 关联此列表项的数据
     * @return 若返回置为 true，则该事件不会再次使用其他监听器
     */
    boolean onLongClick(View v, int position, ArrayList<HashMap<String, Object>> data);
}
