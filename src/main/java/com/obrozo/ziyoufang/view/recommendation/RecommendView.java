/*
 * Contract for a recommendation view: accept a model and tag, redraw, and receive alert objects.
 */
package com.obrozo.ziyoufang.view.recommendation;

import com.obrozo.ziyoufang.utils.recommend.Model.RecommendModel;

public interface RecommendView {
	public void refresh();

	public void alert(Object object);

	public void setTag(String tag);
	
	public void setData(RecommendModel data);

}
