/*
 * Sends commands to a JavaScript player page inside a WebView and reports when that page has
 * loaded. The first getInstance call configures the given WebView (no cache, UTF-8, JavaScript on)
 * and installs an InjectedChromeClient that exposes NppPlayerInjectJs under its JsName, so page
 * callbacks arrive there. invokeJsMethod goes the other way by loading a "javascript:" URL. That
 * WebView and listener stay in use until release clears the singleton.
 */
package com.obrozo.ziyoufang.utils.js;

import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.pedant.SafeWebViewBridge.InjectedChromeClient;

public class JsMethodUtils {
    private static final String SCRIPT = "javascript:";
    private static volatile JsMethodUtils instance;
    private WebView mWebView;

    /**
     * While an instance exists, the view and listener arguments are ignored; a different WebView
     * takes effect only after release.
     */
    public static JsMethodUtils getInstance(WebView view, LoadListener listener) {
        if (instance == null) {
            synchronized (JsMethodUtils.class) {
                if (instance == null) {
                    instance = new JsMethodUtils(view, listener);
                }
            }
        }
        return instance;
    }

    /**
     * Stores the callback statically in NppPlayerInjectJs, replacing any earlier one for every
     * WebView.
     */
    public void setJavascriptCallBack(NppPlayerInjectJs.NppPlayerJsCallBack nppPlayerJsCallBack) {
        NppPlayerInjectJs.setNppPlayerJsCallBack(nppPlayerJsCallBack);
    }

    public void release(){
        instance = null;
        mWebView = null;
    }

    /**
     * Builds the call text from the enum's JS name and the int arguments. For example, GOTOPAGE
     * with 3 and 2 loads "javascript:gotoPage(3,2)", and START with no arguments loads
     * "javascript:start()".
     */
    public void invokeJsMethod(METHOD func, int... param) {
        mWebView.loadUrl(doJavaScriptMethod(func.toString(), param));
    }

    private String doJavaScriptMethod(String method, int... param) {
        StringBuilder sb = new StringBuilder(SCRIPT);
        sb.append(method).append('(');
        for (int i = 0; i < param.length; i++) {
            if (i != 0) {
                sb.append(',');
            }
            sb.append(param[i]);
        }
        sb.append(')');
        return sb.toString();
    }

    private JsMethodUtils() {
    }

    private JsMethodUtils(WebView webView, final LoadListener listener) {
        mWebView = webView;
        WebSettings settings = mWebView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new InjectedChromeClient(NppPlayerInjectJs.JsName, NppPlayerInjectJs.class) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Progress of 100 is taken as the page being loaded; the listener is optional.
                if (newProgress >= 100) {
                    if (listener != null) {
                        listener.onLoadSuccess();
                    }
                }
            }
        });
    }

    public enum METHOD {
        START("start"),
        STOP("stop"),
        RESUME("resume"),
        PAUSE("pause"),
        NEXT("next"),
        PREV("prev"),
        GOTOPAGE("gotoPage"),
        SET_ACTION_LIST("setActionList"),
        SLIDE("slideToTime");

        private String method;

        METHOD(String method) {
            this.method = method;
        }

        @Override
        public String toString() {
            return method;
        }
    }

    public interface LoadListener {
        void onLoadSuccess();
    }
}
