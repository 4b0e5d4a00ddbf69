/*
 * Callback for alerts; callers here pass string resource ids or ErrorInfo.
 */
package com.obrozo.ziyoufang.utils.control;

public interface OnAlertListener {

	public void onAlert(Object object);
}
