/*
 * Plays an npp as a web page in a WebView placed behind FragmentPlay's controls. setView builds
 * the WebView and calls load right away. mHtmlUrl is chosen in this order: a URL set before (as
 * FragmentLive does), then the play template filled with the npp id in setNpp, then the npp's own
 * htmlUrl. Touches on the page show the controls.
 */
package com.obrozo.ziyoufang.fragments.play;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obrozo.ziyoufang.niupp.ApplicationNiupp;
import com.obrozo.ziyoufang.utils.CommonString;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.util.Map;

public class FragmentPlayWeb extends FragmentPlay implements CommonString {

    protected String mHtmlUrl;
    private WebView mWebView;

    @Override
    protected void setView(View view) {
        super.setView(view);
        generateWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the WebView cache, including files on disk, when the fragment is destroyed.
        mWebView.clearCache(true);
    }

    private void generateWebView() {
        mWebView = new WebView(parentActivity);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // An 8 MiB app cache (8 * 1024 * 1024 bytes) kept in the app's cache directory.
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        webSettings.setAppCachePath(parentActivity.getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showControlContainer();
                // Returning false lets the WebView still handle the touch itself.
                return false;
            }
        });
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Index 0 puts the WebView below the other children, so the controls stay on top.
        container.addView(mWebView, 0, params);
        load();
    }

    @Override
    public void setNpp(NppBean npp) {
        super.setNpp(npp);
        if (mHtmlUrl == null && mNpp != null) {
            // Runs only while no URL is set, so an address given earlier, such as a live address,
            // is kept.
            mHtmlUrl = String.format(ApplicationNiupp.getInstance().getPlayHtmlUrl(), mNpp.getNppId());
        }
    }

    protected void load() {
        if (mNpp != null && mHtmlUrl == null) {
            mHtmlUrl = mNpp.getHtmlUrl();
        }
        if (mHtmlUrl != null) {
            // Appends the private key only once and only when it is non-empty; the "&" assumes the
            // URL already has a query string.
            if (mNpp != null && !mHtmlUrl.contains("privateKey") && mNpp.getPrivateKey() != null &&
                    !mNpp.getPrivateKey().isEmpty()) {
                mHtmlUrl += "&privateKey=" + mNpp.getPrivateKey();
            }
            // When Settings provides headers, they are sent with the page request.
            Map<String, String> header = Settings.getHeader();
            if (header != null) {
                mWebView.loadUrl(mHtmlUrl, header);
            } else {
                mWebView.loadUrl(mHtmlUrl);
            }
        }
        // The player starts here: a known npp logs its play; without one (its detail request
        // failed) the host is asked to fetch it again.
        if (mNpp != null) {
            logPlayNpp();
        } else if (eventListener != null) {
            eventListener.onStartButtonClick(true);
        }
    }

    //以下方法可由子类控制播放或暂停
    @Override
    public void pausePlay() {

    }

    @Override
    public void resumePlay() {

    }

    @Override
    public void reload() {
    }


}
