/*
 * Shows an HTML5-version image deck by turning each incoming page action into a thumbnail URI
 * shown in controlImage. A thumbnail URL pattern is fetched lazily from nppInfo on first display
 * and then reused. Once the new session succeeds it jumps to page 1.
 */
package com.obrozo.ziyoufang.niupp.control;

import android.net.Uri;
import android.os.Bundle;

import com.obrozo.ziyoufang.utils.beans.ActionBean;

/**
 * 控制图片pp的页面
 *
 */
public class ActivityControlH5Image extends ActivityControlBase {

	private String pictures;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean isHtml() {
		return true;
	}

	@Override
	protected void showPageInView(ActionBean actionBean) {
		int page = actionBean.getPage();
		// A negative step moves back one page, e.g. page 3 with step -1 shows page 2; below 1 is
		// clamped to 1.
		if (actionBean.getStep() < 0) {
			page--;
		}
		if (page < 1) {
			page = 1;
		}
		initPictures();
		if (pictures != null) {
			// The pattern takes a zero-based index, so page 2 formats with 1.
			controlImage.setImageURI(Uri.parse(String.format(pictures, page - 1)));
		}
	}

	@Override
	protected void initControlView() {

	}

	@Override
	protected void onNewSuccess() {
		super.onNewSuccess();
		ActionBean actionBean = new ActionBean();
		actionBean.setType(ActionBean.ACTION_TYPE.JUMP);
		actionBean.setPage(1);
		showPage(actionBean);
	}

	@Override
	protected void initActionBean(ActionBean.ACTION_TYPE type) {
		super.initActionBean(type);
		if (actionBean != null) {
			actionBean.setVersion(ActionBean.HTML5_VERSION);
		}
	}

	private void initPictures() {
		if (pictures == null) {
			// Tries thumb formats 2, 1, 0 and keeps the first non-null; if all are null, it
			// retries on the next page.
			for (int i = 2; i >= 0; i--) {
				pictures = nppInfo.getFormatThumb(i);
				if (pictures != null) {
					break;
				}
			}
		}
	}
}
