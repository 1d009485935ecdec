/*
 * A layout element wrapping a JavaScript-enabled WebView that fills it.
 * launchAveGenActionInJavascript passes XML text to the page as one string argument. The element's
 * onPause and onDestroy hooks are forwarded to the WebView.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import org.json.JSONObject;

/**
 * A web view element; games in it receive their XML through JavaScript.
 */
public class LEWebView extends LayoutElement<LayoutElementDescription> {

    private final WebView _webView;

    public LEWebView(Context context, LayoutElementDescription description) {
        super(context);
        setLayoutElementDescription(description);
        _webView = new WebView(context);
        _webView.getSettings().setJavaScriptEnabled(true);
        // MATCH_PARENT in both directions makes the web view take the element's whole size.
        addView(_webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Hands the XML of a generic action to the page's launchAveGenAction function.
     */
    public void launchAveGenActionInJavascript(String xml) {
        // JSONObject.quote wraps the XML in double quotes and escapes it, so <a b="1"> becomes
        // launchAveGenAction("<a b=\"1\">"); no result callback is given.
        _webView.evaluateJavascript("launchAveGenAction(" + JSONObject.quote(xml) + ");", null);
    }

    @Override
    public void onPreload() {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
        _webView.onPause();
    }

    @Override
    public void onUnload() {
    }

    @Override
    public void onDestroy() {
        // Once destroyed, the WebView must not be used again, so this is the last call made on it.
        _webView.destroy();
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }
}
