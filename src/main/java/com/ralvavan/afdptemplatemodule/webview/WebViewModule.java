/*
 * Builds a WebView that keeps every followed link inside itself and reports page loading to one
 * optional listener. The constructor turns on JavaScript and DOM storage, then installs a
 * WebViewClient for link handling, page start and page finish, and a WebChromeClient for progress.
 * Both clients read the shared listener field at each event, so the listener may be set, replaced
 * or cleared at any time after construction.
 */
package com.ralvavan.afdptemplatemodule.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view that follows the links inside itself and tells its listener how the page loads
 */
public class WebViewModule extends WebView {

    /**
     * Read by both clients on every event; while it is null, loading events are dropped.
     */
    protected WebViewListener _webViewListener;

    /**
     * Listener of the page loading
     */
    public interface WebViewListener {
        void onPageLoadingUpdated(int progress);

        void onPageLoadingStarted();

        void onPageLoadingFinished(String newTitle);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewModule(Context context) {
        super(context);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps the navigation in this view
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (_webViewListener != null) {
                    _webViewListener.onPageLoadingStarted();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (_webViewListener != null) {
                    // The title is read when the page finishes, so the listener gets the title of
                    // the page just loaded.
                    _webViewListener.onPageLoadingFinished(view.getTitle());
                }
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (_webViewListener != null) {
                    _webViewListener.onPageLoadingUpdated(newProgress);
                }
            }
        });
    }

    public void setWebViewListener(WebViewListener webViewListener) {
        _webViewListener = webViewListener;
    }
}
