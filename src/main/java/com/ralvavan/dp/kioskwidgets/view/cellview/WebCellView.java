/*
 * Shows a featured item's web page inside a cell. It borrows a WebView from the shared
 * WebViewManager pool under the item's URL, or inflates a new one when the pool has none, and
 * hands it back to the pool when the cell leaves the window. cellViewUpdated stores the item and
 * starts loading. Attach and detach go through setWebViewIsVisible and refreshHierarchy, which
 * re-attach a pooled WebView and resync its page-finished state. An internal WebViewClient drives
 * the progress bar and error flag and forwards callbacks to an optional outside client, while a
 * preview image can cover the page until it is tapped.
 */
package com.ralvavan.dp.kioskwidgets.view.cellview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.kioskwidgets.cache.WebViewManager;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.cellview.WebCellViewModel;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.view.customview.AQWebView;
import com.ralvavan.dp.kioskwidgets.view.featureditem.listener.FeaturedItemParallaxedListener;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CustomSimpleDraweeView;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.utils.Internet;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;

/**
 * The cell is its own gesture listener. Only onDown and onSingleTapConfirmed return true, so a
 * confirmed single tap is the only gesture that reports a click.
 */
public class WebCellView extends GenericCellView<WebCellViewModel> implements FeaturedItemParallaxedListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{

    /**
     * Set to null whenever the WebView has been handed back to the pool; it is refilled from the
     * pool or the inflated layout in cellViewUpdated and refreshHierarchy.
     */
    protected AQWebView _webView;
    protected boolean _isWebViewOnPause = false;
    /**
     * Mirrors the WebView's own page-finished flag; refreshHierarchy and the internal client's
     * onPageFinished update it.
     */
    protected boolean _isPageFinished = false;
    protected boolean _isVisible = false;

    /**
     * Preview image overlay. buildUI adds it, and it is removed on tap or when the item has no
     * image ids; loadPreviewImage adds it back if needed.
     */
    protected CustomSimpleDraweeView _sdvTemp;

    private CellViewItem<WebCellViewModel> _cellViewItem;
    private GestureDetector _gestureDetector;
    /**
     * Optional outside client that receives forwarded callbacks; it is never installed on the
     * WebView itself, since the internal client from createWebViewClient is.
     */
    private WebViewClient _webViewClient;
    private Drawable _defaultImageDrawable;
    private boolean _enableProgressBar = true;

    protected boolean _isRunningThrough = false;

    public AQWebView getWebView()
    {
        return _webView;
    }

    public WebCellView(Context context, Drawable defaultImageDrawable)
    {
        // buildUI runs here, so the overlay and gesture detector exist before any cellViewUpdated
        // call.
        super(context);
        _defaultImageDrawable = defaultImageDrawable;
        buildUI();
    }

    public boolean isVisible()
    {
        return _isVisible;
    }

    public WebCellView(Context context)
    {
        this(context, null);
    }

    protected void buildUI()
    {
        _sdvTemp = new CustomSimpleDraweeView(getContext());
        _sdvTemp.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // With a null default drawable the overlay has no placeholder; otherwise the placeholder
        // is center-cropped.
        if (_defaultImageDrawable != null)
        {
            _sdvTemp.getHierarchy().setPlaceholderImage(new ScaleTypeDrawable(_defaultImageDrawable, ScalingUtils.ScaleType.CENTER_CROP));
        }
        this.addView(_sdvTemp);

        _gestureDetector = new GestureDetector(getContext(), this);
        // Registering the double-tap listener makes the detector wait out the double-tap timeout
        // before calling onSingleTapConfirmed.
        _gestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Needs isPreviewAvailable to be true, since it reads the first entry of the media image id
     * list. The image URL asks for a width equal to the screen width in pixels.
     */
    private void loadPreviewImage()
    {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

        String url = CoverManager.getInstance(getContext()).getUrlProvider()
                .setId(_cellViewItem.getData().getMediaImageIds().get(0))
                .setSize(new Point(displayMetrics.widthPixels, -1))
                .setScaleType(Kyashu.ScaleType.FILL)
                .getImageURL();

        // The overlay may have been detached by an earlier tap or by cellViewUpdated, so it is
        // re-added before use.
        if (_sdvTemp.getParent() == null)
        {
            this.addView(_sdvTemp);
        }
        _sdvTemp.setImageURI(Uri.parse(url));
        // A WebView added after the overlay would cover it, so the overlay is raised to stay on
        // top.
        _sdvTemp.bringToFront();
        _sdvTemp.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // One tap removes the overlay and reveals the page beneath; it stays gone until
                // loadPreviewImage runs again.
                WebCellView.this.removeView(_sdvTemp);
            }
        });
    }

    @Override
    public void cellViewUpdated(CellViewItem<WebCellViewModel> cellViewItem)
    {
        this._cellViewItem = cellViewItem;
        // Only web media is handled; for any other type the item is stored and nothing else
        // changes.
        if (_cellViewItem.getMediaType() == FeaturedItemInfo.FeaturedItemMediaType.web)
        {
            final String url = cellViewItem.getData().getMediaSrc();
            // A WebView this cell already holds is kept. Otherwise the pool is asked for one
            // cached under the same URL.
            if (_webView == null)
            {
                _webView = (AQWebView) WebViewManager.getInstance().poolWebView(url);
            }

            // Nothing held or pooled, so the layout is inflated directly into this cell. It
            // already has its parent, which is why refreshHierarchy is skipped on this path.
            if (_webView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.featured_item_pager_web_layout, this, true);

                _webView = (AQWebView) findViewById(R.id.featured_item_web);
                _webView.setAlpha(1.0f);
                StoreKitViewUtil.setProgressBar(this, true);
                _webView.setWebViewClient(createWebViewClient());
            }
            else
            {
                // For a held or pooled WebView, this attaches it, installs a client bound to this
                // cell and syncs the finished state.
                refreshHierarchy();
            }

            if (isPreviewAvailable())
            {
                loadPreviewImage();
            }
            else
            {
                removeView(_sdvTemp);
            }

            // Navigation inside the page is allowed only when the item's link type is none.
            _webView.setNavigable(FeaturedItemInfo.FeaturedItemLinkType.none.equals(_cellViewItem.getData().getMediaLinkType()));
            // The URL is loaded on both paths, so a pooled WebView loads its page again on every
            // update.
            _webView.loadUrl(url);
        }
    }

    public void setWebViewErrorState(AQWebView webView)
    {
        // A null view is ignored. Otherwise the result of the internet connection check is passed
        // on as the error flag.
        if (webView != null)
        {
            webView.setAnErrorOccurred(Internet.checkInternetConnection(webView.getContext()));
        }
    }

    private boolean isPreviewAvailable()
    {
        // False when no item is set or its image id list is null or empty.
        return _cellViewItem != null && _cellViewItem.getData().getMediaImageIds() != null && !_cellViewItem.getData().getMediaImageIds().isEmpty();
    }

    @Override
    public void cellViewUpdatedTemp(CellViewItem<WebCellViewModel> cellViewItem)
    {
        // Only shows the progress bar; the item is not stored.
        StoreKitViewUtil.setProgressBar(this, true);
    }

    @Override
    public void parallaxeFeaturedItemInPager(View parentView, float positionOffset)
    {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean t = false;
        // With link type none, every touch event that reaches here reports a click and returns
        // false. Otherwise the gesture detector gets the event first, and super handles any event
        // it does not consume.
        if (null != _cellViewItem && FeaturedItemInfo.FeaturedItemLinkType.none.equals(_cellViewItem.getData().getMediaLinkType()))
        {
            _cellViewItem.getCellViewListener().onCellViewClick(_cellViewItem);
        }
        else if (!_gestureDetector.onTouchEvent(event))
        {
            t = super.onTouchEvent(event);
        }
        else
        {
            t = true;
        }
        return t;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        // A confirmed single tap, which comes only after a double tap is ruled out, reports the
        // cell click.
        _cellViewItem.getCellViewListener().onCellViewClick(_cellViewItem);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // Returning true on down lets the detector keep tracking the gesture; otherwise single-tap
        // confirmation would not follow.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return false;
    }

    public WebViewClient getWebClientListener()
    {
        return _webViewClient;
    }

    public void setWebClientListener(WebViewClient webClientListener)
    {
        this._webViewClient = webClientListener;
    }

    public boolean isEnableProgressBar()
    {
        return _enableProgressBar;
    }

    public void setEnableProgressBar(boolean enableProgressBar)
    {
        _enableProgressBar = enableProgressBar;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Runs before super so the WebView is paused and pooled while this cell is still its
        // parent.
        setWebViewIsVisible(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Runs after super so the WebView is re-attached once this cell is back in a window.
        setWebViewIsVisible(true);
    }

    public void setWebViewIsVisible(boolean isVisible)
    {
        // Pooling happens only when this cell is the WebView's parent, so a WebView already moved
        // to another cell stays there.
        if (!isVisible)
        {
            //Hidden on view
            //if we have a webview in this widget, we have to remove this webview and put it in the pool
            if (_cellViewItem != null && _webView != null && _webView.getParent() == this)
            {
                //pause and remove this webview from this layout
                _webView.onPause();
                removeView(_webView);
                // The cache key is the item's media source, the same key that poolWebView is given
                // in cellViewUpdated and refreshHierarchy.
                final String url = _cellViewItem.getData().getMediaSrc();
                WebViewManager.getInstance().cacheWebView(url, _webView);
                _webView = null;
            }
        }
        else if (isVisible)
        {
            refreshHierarchy();
        }
    }

    protected void refreshHierarchy()
    {
        //If no webview is set in this class, retrieve it from the pool
        if (_webView == null && _cellViewItem != null)
        {
            // Gets the WebView cached for this item's URL, if any.
            _webView = (AQWebView) WebViewManager.getInstance().poolWebView(_cellViewItem.getData().getMediaSrc());
        }
        //We have a webview to push in
        if (_webView != null)
        {
            //If the webView has not yet a parent, set it to this view
            ViewGroup parent = (ViewGroup) _webView.getParent();
            // A View can have only one parent, and addView throws if it already has one. A WebView
            // still held by another container is therefore paused and detached first.
            if (parent != null && parent != this)
            {
                _webView.onPause();
                parent.removeView(_webView);
                parent = null;
            }

            // A newly attached WebView gets a fresh client bound to this cell, so its callbacks
            // update this cell and not the one it came from. It is then resumed.
            if (parent == null)
            {
                _webView.setWebViewClient(createWebViewClient());
                addView(_webView);
                _webView.onResume();
            }

            // The real onPageFinished may have fired while the WebView sat in another cell or in
            // the pool. An already finished page therefore hides the progress bar here and replays
            // the event to the outside client.
            _isPageFinished = _webView.isPageFinished();
            if (_isPageFinished)
            {
                StoreKitViewUtil.setProgressBar(this, false);
                if (_webViewClient != null)
                {
                    _webViewClient.onPageFinished(_webView, _cellViewItem.getData().getMediaSrc());
                }
            }
        }
    }

    /**
     * Each call builds a new client that reads this cell's current _webView, _cellViewItem and
     * outer client when a callback runs, not when it was created.
     */
    public WebViewClient createWebViewClient()
    {
        return new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                ((AQWebView) view).setPageFinished(true);
                // When this cell has pooled its WebView away, only the finishing view is marked.
                // The cell's flag and progress bar are left unchanged.
                if (_webView != null)
                {
                    _isPageFinished = true;
                    _webView.setPageFinished(true);
                    _webView.setVisibility(View.VISIBLE);
                    StoreKitViewUtil.setProgressBar(WebCellView.this, false);
                    if (_webViewClient != null)
                    {
                        _webViewClient.onPageFinished(view, url);
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                super.onReceivedSslError(view, handler, error);
                // SSL errors set the error state no matter which URL failed, unlike the other
                // error callbacks.
                setWebViewErrorState((AQWebView) view);
                if (_webViewClient != null)
                {
                    _webViewClient.onReceivedSslError(view, handler, error);
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only failures of the item's own media URL count; a failing image or script on
                // the page is ignored and not forwarded.
                if (_cellViewItem != null
                        && request.getUrl() != null
                        && request.getUrl().toString().equals(_cellViewItem.getData().getMediaSrc()))
                {
                    setWebViewErrorState((AQWebView) view);
                    if (_webViewClient != null)
                    {
                        _webViewClient.onReceivedHttpError(view, request, errorResponse);
                    }
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                super.onReceivedError(view, request, error);
                if (_cellViewItem != null
                        && request.getUrl() != null
                        && request.getUrl().toString().equals(_cellViewItem.getData().getMediaSrc()))
                {
                    setWebViewErrorState((AQWebView) view);
                    if (_webViewClient != null)
                    {
                        _webViewClient.onReceivedError(view, request, error);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Older callback variant with a failing URL string. An empty or null URL, or one
                // that differs from the media source, is ignored.
                if (_cellViewItem != null
                        && !TextUtils.isEmpty(failingUrl)
                        && failingUrl.equals(_cellViewItem.getData().getMediaSrc()))
                {
                    setWebViewErrorState((AQWebView) view);
                    if (_webViewClient != null)
                    {
                        _webViewClient.onReceivedError(view, errorCode, description, failingUrl);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loading is overridden when either the outside client or the default
                // implementation asks for it. With no outside client, only the default decides.
                boolean result = false;
                if (_webViewClient != null)
                {
                    result = _webViewClient.shouldOverrideUrlLoading(view, url);
                }
                return (result || super.shouldOverrideUrlLoading(view, url));
            }
        };
    }

}
