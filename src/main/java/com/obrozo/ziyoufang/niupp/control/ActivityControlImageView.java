/*
 * Shows an image deck in controlImage, picking a thumbnail URL pattern from nppInfo on first use
 * and formatting it with the page number.
 */
package com.obrozo.ziyoufang.niupp.control;

import android.net.Uri;

import com.obrozo.ziyoufang.utils.beans.ActionBean;

/**
 * 课程播放控制页面，针对<strong>图片pp</strong>，提供各种播放控制
 * 
 * 
 * 
 */
public class ActivityControlImageView extends ActivityControlBase {

	private String pictures;

	@Override
	protected boolean isHtml() {
		return false;
	}

	@Override
	protected void showPageInView(ActionBean actionBean) {
		int page = actionBean.getPage();
		if (page < 1)
			page = 1;
		initPictures();
		if (pictures != null) {
			// The page is clamped to at least 1, then passed zero-based: page 1 formats with 0.
			controlImage.setImageURI(Uri.parse(String.format(pictures, page - 1)));
		}
	}

	@Override
	protected void initControlView() {

	}

	private void initPictures() {
		if (pictures == null) {
			for (int i = 2; i >= 0; i--) {
				pictures = nppInfo.getFormatThumb(i);
				if (pictures != null) {
					break;
				}
			}
		}
	}
}
