/*
 * Click callback receiving a grid item's map of values.
 */
package com.obrozo.ziyoufang.utils.control;

import java.util.HashMap;

public interface OnGridItemClickListener {

	public void onClick(HashMap<String, Object> map);
}
