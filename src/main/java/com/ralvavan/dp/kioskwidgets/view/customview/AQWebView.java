package com.ralvavan.dp.kioskwidgets.view.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The web view of the web cells: remembers whether its page finished loading or failed, and whether the
 * user may browse in it (else the touches go to the cell).
 */
public class AQWebView extends WebView {

    private boolean _pageFinished = false;
    private boolean _anErrorOccurred = false;
    private boolean _navigable = true;

    public AQWebView(Context context) {
        super(context);
    }

    public AQWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isPageFinished() {
        return _pageFinished;
    }

    public void setPageFinished(boolean pageFinished) {
        _pageFinished = pageFinished;
    }

    public boolean isAnErrorOccurred() {
        return _anErrorOccurred;
    }

    public void setAnErrorOccurred(boolean anErrorOccurred) {
        _anErrorOccurred = anErrorOccurred;
    }

    public void setNavigable(boolean navigable) {
        _navigable = navigable;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return _navigable && super.onTouchEvent(event);
    }
}
