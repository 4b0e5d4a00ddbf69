/*
 * Lets a component be offered a back press through a single boolean callback.
 */
package com.obrozo.ziyoufang.utils;

public interface OnBackClickInterface{
    /**
     * @return 认为Fragment的back事件已经响应
     */
    boolean onBackClick();
}
