/*
 * Presenter for the header that inflates list_item_recommend_header. Its setData has an empty
 * body, so no request is sent and the null returned by getDataUrl is never read.
 */
package com.obrozo.ziyoufang.utils.recommend.Present;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.view.recommendation.RecommendNppView;

public class HeaderPresent extends BaseRecommendPresent {

    public HeaderPresent(RecommendNppView nppView) {
        super(nppView);
    }

    @Override
    protected int innerLayoutId() {
        return R.layout.list_item_recommend_header;
    }

    @Override
    protected void setData() {
    }

    @Override
    protected String getDataUrl() {
        return null;
    }

    @Override
    public void refresh() {
    }
}
