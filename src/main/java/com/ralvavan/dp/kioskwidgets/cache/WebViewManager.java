package com.ralvavan.dp.kioskwidgets.cache;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.view.customview.AQWebView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the web views of the web cells that left the screen, by URL, so that a cell shown again
 * takes its loaded page back instead of loading it again.
 */
public class WebViewManager {

    private static WebViewManager sInstance;

    private final Map<String, AQWebView> _webViews = new HashMap<>();

    private WebViewManager() {
    }

    public static synchronized WebViewManager getInstance() {
        if (sInstance == null) {
            sInstance = new WebViewManager();
        }
        return sInstance;
    }

    /**
     * Keeps the web view of the URL.
     */
    public void cacheWebView(String url, AQWebView webView) {
        AQWebView previous = _webViews.put(url, webView);
        if (previous != null && previous != webView) {
            previous.destroy();
        }
    }

    /**
     * @return the web view kept for the URL, which leaves the pool, or null
     */
    public AQWebView poolWebView(String url) {
        return _webViews.remove(url);
    }

    /**
     * Destroys the web views kept for the screens of the context.
     */
    public void clear(Context context) {
        Iterator<AQWebView> iterator = _webViews.values().iterator();
        while (iterator.hasNext()) {
            AQWebView webView = iterator.next();
            if (webView.getContext() == context) {
                webView.destroy();
                iterator.remove();
            }
        }
    }
}
