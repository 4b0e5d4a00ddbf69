/*
 * Receives calls from page script and hands them to one static NppPlayerJsCallBack. JsMethodUtils
 * registers this class with InjectedChromeClient under JsName, and each public static method here
 * takes the WebView first, then the script's arguments. Every method drops the WebView and
 * forwards the rest, doing nothing while no callback is set. callBackToApp first packs its
 * arguments into an ActionBean.
 */
package com.obrozo.ziyoufang.utils.js;

import android.webkit.WebView;

import com.obrozo.ziyoufang.utils.beans.ActionBean;

public class NppPlayerInjectJs {

    public static final String JsName = "AppInterface";

    /**
     * Shared by all WebViews; each set call replaces the previous callback, and null turns
     * forwarding off.
     */
    private static NppPlayerJsCallBack mCallBack;

    /**
     * One bean is reused for every callBackToApp call, so a receiver that keeps the reference sees
     * it overwritten by the next action.
     */
    private static ActionBean actionBean;

    public static void setNppPlayerJsCallBack(NppPlayerJsCallBack nppPlayerJsCallBack) {
        mCallBack = nppPlayerJsCallBack;
    }

    public static void onStart(WebView view) {
        if (mCallBack != null) {
            mCallBack.onStart();
        }
    }

    public static void onStop(WebView view) {
        if (mCallBack != null) {
            mCallBack.onStop();
        }
    }

    public static void onPause(WebView view) {
        if (mCallBack != null) {
            mCallBack.onPause();
        }
    }

    public static void onResume(WebView view) {
        if (mCallBack != null) {
            mCallBack.onResume();
        }
    }

    public static void onNext(WebView view, int time) {
        if (mCallBack != null) {
            mCallBack.onNext(time);
        }
    }

    public static void onPrev(WebView view, int time) {
        if (mCallBack != null) {
            mCallBack.onPrev(time);
        }
    }

    public static void onSlide(WebView view, int time) {
        if (mCallBack != null) {
            mCallBack.onSlide(time);
        }
    }

    public static void setToTime(WebView view, int time){
        if (mCallBack != null) {
            mCallBack.setToTime(time);
        }
    }

    /**
     * JS回传动作
     * @param view WebView
     * @param action 动作类型
     * @param page 动作为jump时,表明跳转到的页数
     * @param step 动作前的动画步数
     */
    public static void callBackToApp(WebView view, String action, int page, int step) {
        if (actionBean == null) {
            actionBean = new ActionBean();
        }
        actionBean.setVersion(ActionBean.HTML5_VERSION);
        actionBean.setPage(page);
        actionBean.setStep(step);
        // An action string matching none of the three types leaves the type from the previous
        // call, or unset on the first call.
        if (ActionBean.ACTION_TYPE.NEXT.toString().equals(action)) {
            actionBean.setType(ActionBean.ACTION_TYPE.NEXT);
        } else if (ActionBean.ACTION_TYPE.PRE.toString().equals(action)) {
            actionBean.setType(ActionBean.ACTION_TYPE.PRE);
        } else if (ActionBean.ACTION_TYPE.JUMP.toString().equals(action)) {
            actionBean.setType(ActionBean.ACTION_TYPE.JUMP);
        }
        if (mCallBack != null) {
            mCallBack.callBackAction(actionBean);
        }
    }

    /**
     * Every method is an empty default, so a subclass overrides only the events it needs.
     */
    public static class NppPlayerJsCallBack {
        public void onStart() {
        }

        public void onStop() {
        }

        public void onPause() {
        }

        public void onResume() {
        }

        public void onNext(int time) {
        }

        public void onPrev(int time) {
        }

        public void onSlide(int time) {
        }

        public void setToTime(int time){}

        public void callBackAction(ActionBean actionBean) {
        }
    }
}
