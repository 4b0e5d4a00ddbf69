/*
 * Builds a presenter that inflates a subclass-chosen layout into a RecommendNppView and then sends
 * a GET request for its data. The constructor runs inflateInnerView, which inflates innerLayoutId
 * and then calls setData. setData lets beforeGetData fill the query map, appends that map to the
 * path from getDataUrl, and passes any failure to nppView.alert. Subclasses change a step by
 * overriding the hook for it.
 */
package com.obrozo.ziyoufang.utils.recommend.Present;

import android.view.LayoutInflater;
import android.view.View;

import com.obrozo.ziyoufang.utils.CommonString;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.view.recommendation.RecommendNppView;

import java.util.HashMap;

public abstract class BaseRecommendPresent implements RecommendPresent, CommonString, NetString {


    private View innerView;
    private Runnable runnable;
    private RecommendNppView nppView;

    public BaseRecommendPresent(RecommendNppView nppView) {
        this.nppView = nppView;
        // This runs from the constructor, so subclass overrides of innerLayoutId and setData
        // execute before the subclass's own field initializers.
        inflateInnerView();
    }


    protected void inflateInnerView() {
        // With a non-null root, inflate attaches the layout to nppView and returns nppView, so
        // innerView is the host view and findViewById searches its whole tree.
        innerView = LayoutInflater.from(nppView.getContext()).inflate(innerLayoutId(), nppView);
        setData();
    }

    protected abstract int innerLayoutId();

    protected View findViewById(int resID) {
        return innerView.findViewById(resID);
    }

    protected void beforeGetData(HashMap<String, String> param) {
        // The defaults are page 1 and limit 7; an override can call super and then put the same
        // keys to replace them.
        param.put("page", 1 + "");
        param.put("limit", 7 + "");

    }

    protected void setData() {
        HashMap<String, String> param = new HashMap<>();

        beforeGetData(param);
        // The request path is the fixed base plus getDataUrl(), with param as its query.
        runnable = NIUHttpRequest.get("http://api.example/api/" + getDataUrl() + NIUHttpRequest.getParamsByMap(param), new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                nppView.alert(errorInfo);
            }
        });
    }

    protected abstract String getDataUrl();
}
