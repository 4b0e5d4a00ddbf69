/*
 * Lets an adapter take a listener for buttons inside its list rows.
 */
package com.obrozo.ziyoufang.utils.listUtils;

public interface ListViewItemButtonClickable {
    /**
     * 设置列表项中按钮的点击监听器
     * @param l 按钮点击事件监听器
     */
    void setItemButtonClickListener(ItemButtonClickListener l);
}
