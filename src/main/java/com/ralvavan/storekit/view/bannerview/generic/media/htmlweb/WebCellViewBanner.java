/*
 * Embeds a store element's reference URL in a web cell and keeps the cell visible only while the
 * element targets _self and its page loads without error. updateModel stores the element and
 * builds a cell item for it. A static nested WebViewClient holds a back-reference to the banner.
 * That client sends link taps to the app's deep-link handler, or to an external viewer for plain
 * web URLs. It also reports page completion or errors back so the banner can show or hide itself.
 * The banner also acts as the deep-link handler's dialog listener, showing yes/no questions.
 */
package com.ralvavan.storekit.view.bannerview.generic.media.htmlweb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.cellview.WebCellViewModel;
import com.ralvavan.dp.kioskwidgets.view.cellview.WebCellView;
import com.ralvavan.dp.kioskwidgets.view.cellview.listener.OnCellViewClick;
import com.ralvavan.dp.kioskwidgets.view.customview.AQWebView;
import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;
import com.ralvavan.framework.utils.deeplink.OnDeepLinkHandledListener;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.StoreKitDeepLinkHandlerInterface;
import com.ralvavan.storekit.entity.enums.StoreElementTarget;
import com.ralvavan.storekit.entity.interfaces.StoreElementMediaBannerInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementVideoBannerInterface;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.utils.DialogUtils;

/**
 * Views used to display the web view element.
 */
public class WebCellViewBanner extends WebCellView implements OnCellViewClick<WebCellViewModel>, KioskDialogListener {

    /**
     * Created on first use by getWebViewClient, so each banner has at most one client.
     */
    public StoreElementHtmlBannerWebClient _storeElementWebViewClient;
    /**
     * Holds the last model passed to updateModel, which may be null. The page callbacks read it to
     * decide visibility.
     */
    public StoreElementMediaBannerInterface _storeElement;

    /**
     * Constructor.
     */
    public WebCellViewBanner(final Context context) {
        super(context);
        // Attaching the client here lets page events for this banner come back to it from the
        // start.
        setWebClientListener(getWebViewClient());
        setEnableProgressBar(false);

        //make background of WebcellViewBanner transparent
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Unlike the single-argument constructor, this one sets no client. One is attached only when
     * updateModel receives a _self element with a reference.
     */
    public WebCellViewBanner(Context context, Drawable defaultImageDrawable) {
        super(context, defaultImageDrawable);
        setEnableProgressBar(false);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Used to fill the model.
     * @param storeElementBannerInterface the storelement
     */
    public void updateModel(StoreElementMediaBannerInterface storeElementBannerInterface) {
        _storeElement = storeElementBannerInterface;
        // A null model, or one with any other target, hides the banner.
        if (storeElementBannerInterface != null && StoreElementTarget._self == storeElementBannerInterface.getTarget()) {
            // With a _self target but an empty reference, nothing is loaded and visibility is left
            // as it was.
            if(!TextUtils.isEmpty(_storeElement.getReference())) {
                setVisibility(View.VISIBLE);
                // Attaching the client again also binds its back-reference to this banner.
                setWebClientListener(getWebViewClient());
                initWebCellView(storeElementBannerInterface);
                // The progress indicator stays on until onPageFinished clears it.
                StoreKitViewUtil.setProgressBar(this, true);
            }
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Used to initialize the webcellView.
     * @param storeElementBannerInterface the storelement
     */
    public void initWebCellView(StoreElementMediaBannerInterface storeElementBannerInterface) {
        boolean isSEVideo = storeElementBannerInterface instanceof StoreElementVideoBannerInterface;
        FeaturedItemInfo.FeaturedItemLinkType linkType;
        // linkType is unknown only when the element disables user interaction and is not a video;
        // videos always get none.
        if (!storeElementBannerInterface.isUserInteractionEnable() && !isSEVideo) {
            linkType = FeaturedItemInfo.FeaturedItemLinkType.unknown;
        } else {
            linkType = FeaturedItemInfo.FeaturedItemLinkType.none;
        }
        // Videos always get interaction enabled, whatever the element's own flag says. This banner
        // is passed as the click handler, but its onCellViewClick does nothing.
        CellViewItem<WebCellViewModel> cellViewItem = new CellViewItem<WebCellViewModel>(storeElementBannerInterface.getId(), new WebCellViewModel(linkType, null, storeElementBannerInterface.getReference(), storeElementBannerInterface.isUserInteractionEnable() || isSEVideo, null), FeaturedItemInfo.FeaturedItemMediaType.web, this);
        cellViewUpdated(cellViewItem);
    }

    public StoreElementHtmlBannerWebClient getWebViewClient() {
        if(_storeElementWebViewClient == null) {
            _storeElementWebViewClient = new StoreElementHtmlBannerWebClient();
        }
        // The back-reference is set again on every call, so the client always points at the banner
        // that last requested it.
        _storeElementWebViewClient.setStoreElementHtmlWeb(this);

        return _storeElementWebViewClient;
    }

    @Override
    public void onCellViewClick(CellViewItem<WebCellViewModel> cellViewItem) {

    }

    /**
     * Called when the page of the web cell view has finished loading.
     */
    public void onCellWebViewDisplayFinished() {
        // The model is checked again because it may have changed, or become null, while the page
        // was loading.
        if((_storeElement != null) && (StoreElementTarget._self == _storeElement.getTarget())) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    public void onCellWebViewDisplayError(String url) {
        // Hides only if the failed URL equals the current reference, or if no model is held.
        // Errors reported for any other URL leave the banner as it is.
        if((_storeElement == null) || (url.equals(_storeElement.getReference()))) {
            setVisibility(View.GONE);
        }
    }

    /**
     * The class is static, so it reaches its banner only through the back-reference. Every
     * callback compares the web view's parent with that banner and ignores views that are not its
     * direct child.
     */
    public static class StoreElementHtmlBannerWebClient extends WebViewClient implements OnDeepLinkHandledListener {

        WebCellViewBanner _storeElementHtmlWebBannerView;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(view.getParent() == _storeElementHtmlWebBannerView) {
                // A hit-test type above 0 (HitTestResult.UNKNOWN_TYPE) means the load came from an
                // identified element, such as a tapped link. Loads with no identified element are
                // left to the WebView.
                if(view.getHitTestResult() != null && view.getHitTestResult().getType() > 0) {
                    Uri uri = Uri.parse(url);
                    StoreKitDeepLinkHandlerInterface deepLinkHandler = StoreKitApplication.getInstance().getDeepLinkHandler();
                    // Deep links that are well formed go to the app's handler, with this banner as
                    // its dialog listener and this client as its completion listener. Returning
                    // true stops the WebView from loading the URL.
                    if(!deepLinkHandler.isDeepLinkMalformed(_storeElementHtmlWebBannerView.getContext(), uri)) {
                        deepLinkHandler.setDialogListener(_storeElementHtmlWebBannerView);
                        deepLinkHandler.handleDeepLink(_storeElementHtmlWebBannerView.getContext(), uri, this, DeepLinkHandlerInterface.DeepLinkOrigin.deepLinkFromWebView);
                        return true;
                    } else {
                        // A link that is not a valid deep link but fully matches a web URL pattern
                        // is opened with an ACTION_VIEW intent outside the banner.
                        if(Patterns.WEB_URL.matcher(url).matches()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            view.getContext().startActivity(intent);
                            return true;
                        }
                    }
                }
            }
            // Returning false lets the WebView load the URL itself.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(view.getParent() == _storeElementHtmlWebBannerView) {
                // The progress indicator is cleared before choosing between the error path and the
                // success path.
                StoreKitViewUtil.setProgressBar(_storeElementHtmlWebBannerView, false);
                if(view instanceof AQWebView && ((AQWebView) view).isAnErrorOccurred()) {
                    _storeElementHtmlWebBannerView.onCellWebViewDisplayError(url);
                } else {
                    _storeElementHtmlWebBannerView.onCellWebViewDisplayFinished();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only acts when the web view is an AQWebView that has flagged an error, and passes
            // the URL of the failed request.
            if(view.getParent() == _storeElementHtmlWebBannerView && view instanceof AQWebView && ((AQWebView) view).isAnErrorOccurred()) {
                _storeElementHtmlWebBannerView.onCellWebViewDisplayError(request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Same rule as onReceivedError, applied to HTTP error responses.
            if(view.getParent() == _storeElementHtmlWebBannerView && view instanceof AQWebView && ((AQWebView) view).isAnErrorOccurred()) {
                _storeElementHtmlWebBannerView.onCellWebViewDisplayError(request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            // Same rule, but the URL comes from the SSL error itself, not from a request.
            if(view.getParent() == _storeElementHtmlWebBannerView && view instanceof AQWebView && ((AQWebView) view).isAnErrorOccurred()) {
                _storeElementHtmlWebBannerView.onCellWebViewDisplayError(error.getUrl());
            }
        }

        public void setStoreElementHtmlWeb(WebCellViewBanner storeElementHtmlWeb) {
            _storeElementHtmlWebBannerView = storeElementHtmlWeb;
        }

        @Override
        public void onDeepLinkHandled(Intent intentToStart) {
            // A null intent means the handler has nothing to launch.
            if(intentToStart != null) {
                _storeElementHtmlWebBannerView.getContext().startActivity(intentToStart);
            }
        }
    }

    /**
     * Default implementation of the library
     */
    @Override
    public void showInfoDialog(int resourceIconID,
                               String title,
                               String content,
                               DialogUtils.SimpleQuestionListener dialogListener) {
        // Shows a yes/no question with the given title and content, using the light alert theme,
        // and passes the answer to dialogListener.
        DialogUtils.showSimpleQuestionDial(getContext(),
                R.style.ThemeLightAlertDialog,
                0,
                title,
                content,
                getContext().getString(R.string.afdpkw_dialog_yes),
                getContext().getString(R.string.afdpkw_dialog_no),
                dialogListener,
                null);
    }
}
