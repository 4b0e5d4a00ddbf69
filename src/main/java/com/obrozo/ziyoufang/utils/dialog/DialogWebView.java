/*
 * Shows a web page in a frameless dialog fragment, with a loading spinner while the page loads.
 * withUrl must be called before the view is created, because onCreateView loads mUrl straight
 * away. The loading flag is shared with the progress callback, so the spinner is shown once per
 * load and hidden when progress reaches 100.
 */
package com.obrozo.ziyoufang.utils.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.ActivityString;

public class DialogWebView extends DialogFragment implements ActivityString {

    private String mUrl;
    private WebView webView;
    private View view, loadingView;
    private boolean loading = false;


    public DialogWebView() {
        setStyle(STYLE_NO_FRAME, R.style.fragment_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without a parent, so the fragment's dialog becomes the view's parent.
        view = inflater.inflate(R.layout.dialog_web, null);

        webView = (WebView) view.findViewById(R.id.web_view);
        loadingView = view.findViewById(R.id.progress_circular);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the page is done: the flag is reset and the spinner swaps for the web
                // view on the UI thread.
                if(newProgress==100){
                    loading = false;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        }
                    });
                }else{
                    // Below 100, the flag keeps repeated progress callbacks from showing the
                    // spinner again during the same load.
                    if (!loading){
                        loading = true;
                        loadingView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        webView.loadUrl(mUrl);
        setCancelable(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed with the fragment and must not be used after that.
        if (webView != null)
            webView.destroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Without a dialog, the fragment is switched to behave as an ordinary embedded fragment.
        if (getDialog() == null)
            setShowsDialog(false);
        super.onActivityCreated(savedInstanceState);
    }

    public DialogWebView withUrl(String url) {
        mUrl = url;
        return this;
    }
}
