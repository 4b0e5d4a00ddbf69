package com.obrozo.ziyoufang.view.tag;

public interface TagLayoutInterface {
    /**
     * Existing child views are reused, surplus ones are removed and views are added only for extra
     * tags. Any choice is dropped.
     */
    void setTags(final Object[] tags);

    void setOnChooseListener(final OnChooseListener listener);

    /**
     * @return 返回用户选中的item的内容，如果用户选择多个，则返回来最后一个；
     * 如果未选，则返回null。
     * 调用该方法条件：
     * 1. 调用了{@link #setTags(Object[])};
     */
    Object getChosenViewContent();

    /**
     * 设置每个Item之间的间距
     *
     * @param left   左间距
     * @param top    上间界
     * @param right  右间界
     * @param bottom 下间界
     */
    void setMargins(int left, int top, int right, int bottom);

    /**
     * 回收资源
     */
    void release();

}
