package com.obrozo.ziyoufang.utils.control;

/**对网络操作后的资源修改
 * @see PptEditUtil
 */
public interface OnEditListener {

	/**
	 * 编辑网络资源后调用此接口，处理界面逻辑<br>
	 * 网络操作成功即可调用，进行逻辑处理。
	 * @param content 修改内容
	 * @param position 如果使用ListAdapter，可以与Adapter中的position结合，单独修改Adapter中的一个数据
	 */
	public void onEdit(String content, int position);
	/**
	 * 删除网络资源后调用此方法，进行UI处理
	 * @param position 如果使用ListAdapter，可以与Adapter中的position结合，单独修改Adapter中的一个数据
	 */
	public void onRemove(int position);
}
