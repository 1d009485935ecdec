package com.ralvavan.storekit.util.deeplink;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;
import com.ralvavan.framework.utils.deeplink.OnDeepLinkHandledListener;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.controller.StoreKitDeepLinkHandlerInterface;
import com.ralvavan.utils.DialogUtils;

import java.util.List;

public class StoreKitDeepLinkHandler implements StoreKitDeepLinkHandlerInterface {

    protected Context _context;
    protected KioskDialogListener _dialogListener;
    private OnDeepLinkHandledListener _listener;


    public static final String[] URL_SCHEME_TO_LOAD = new String[]{
            "http://",
            "https://",
            "ftp://"
    };

    /**
     * Launch asynchronously an intent following a deep link
     *
     * @param context  a context
     * @param uri      the deep link Uri
     * @param listener listener notified with the intent to start
     * @param origin   origin of the deep link
     */
    @Override
    public void handleDeepLink(final Context context, final Uri uri, final OnDeepLinkHandledListener listener, final DeepLinkHandlerInterface.DeepLinkOrigin origin) {
        _context = context;
        _listener = listener;

        if (isDeepLinkMalformed(_context, uri)) {
            if (isWebUrl(uri.toString())) {
                _listener.onDeepLinkHandled(handleWrongDeepLink(uri));
            } else {
                showPopup(_context.getString(R.string.deep_link_malformed_url), _context.getString(R.string.deep_link_malformed_url_label));
                _listener.onDeepLinkHandled(null);
            }
            cleanHandler();
        } else {

            getDeeplinkParser().parseDeeplink(uri, origin, new DeeplinkParserInterface.DeeplinkParserListener() {
                @Override
                public void deeplinkParsed(Intent intentToStart) {
                    if (_listener != null && intentToStart != null) {
                        _listener.onDeepLinkHandled(intentToStart);
                    }
                    cleanHandler();
                }

                @Override
                public void parsingError(String title, String label) {
                    showPopup(title, label);
                    cleanHandler();
                }

                @Override
                public void malformedUri() {
                    parseOldDeeplink(uri, origin);
                }
            });
        }
    }

    protected void parseOldDeeplink(Uri uri, DeepLinkHandlerInterface.DeepLinkOrigin origin) {
        getOldDeeplinkParser().parseDeeplink(uri, origin, new DeeplinkParserInterface.DeeplinkParserListener() {
            @Override
            public void deeplinkParsed(Intent intentToStart) {
                if (_listener != null && intentToStart != null) {
                    _listener.onDeepLinkHandled(intentToStart);
                }
                cleanHandler();
            }

            @Override
            public void parsingError(String title, String label) {
                showPopup(title, label);
                cleanHandler();
            }

            @Override
            public void malformedUri() {
                showPopup(_context.getString(R.string.deep_link_malformed_url), _context.getString(R.string.deep_link_malformed_url_label));
                cleanHandler();
            }
        });
    }

    @NonNull
    protected DeeplinkParserInterface getDeeplinkParser() {
        return new StoreKitDeeplinkParserImpl(_context, _dialogListener, new DeepLinkUrlParser());
    }
    
    @NonNull
    protected DeeplinkParserInterface getOldDeeplinkParser() {
        return new StoreKitDeeplinkParserImpl(_context, _dialogListener, new OldDeeplinkUrlParser());
    }

    private boolean isWebUrl(final String deepLink) {
        boolean matches = false;

        for (String scheme : URL_SCHEME_TO_LOAD) {
            if (deepLink.startsWith(scheme)) {
                matches = true;
                break;
            }
        }

        return matches;
    }

    /**
     * Build a view intent for the url if an installed app can handle it.
     *
     * @param url Url to open.
     * @return the view intent, or null if no activity can handle it.
     */
    private Intent handleWrongDeepLink(final Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);

        PackageManager pm = _context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isIntentSafe = activities.size() > 0;

        return isIntentSafe ? intent : null;
    }

    @Override
    public void setDialogListener(KioskDialogListener dialogListener) {
        _dialogListener = dialogListener;
    }

    @Override
    public boolean isUrlDeepLink(Context context, Uri url) {
        return hasCorrectScheme(context, url) && hasCorrectHost(url);
    }

    @Override
    public boolean isDeepLinkMalformed(Context context, Uri uri) {
        boolean malformed = false;
        String host = uri.getHost();


        // malformed url if no host or wrong scheme
        if (TextUtils.isEmpty(host) || !hasCorrectScheme(context, uri)) {
            malformed = true;
        } else {
            boolean looksLikeOurHosts = host.matches("[a-zA-Z]+");
            boolean hasCorrectHost = hasCorrectHost(uri);
            // malformed url if it has the right scheme but host does not match model names
            if (!hasCorrectHost && looksLikeOurHosts) {
                malformed = true;
            }
        }
        return malformed;
    }

    /**
     * Check if the deeplink uri scheme is the one of the application
     *
     * @param context Context (to get the scheme from the resources)
     * @param uri     Uri to check.
     * @return true if the scheme matches the application scheme.
     */
    protected boolean hasCorrectScheme(Context context, Uri uri) {
        String scheme = uri.getScheme();

        return !TextUtils.isEmpty(scheme) && scheme.equals(context.getResources().getString(R.string.afsmt_app_scheme));
    }

    /**
     * Check if the deeplink uri host is one of the existing model names.
     *
     * @param uri Uri to check.
     * @return true if the host is a known target.
     */
    protected boolean hasCorrectHost(Uri uri) {
        String host = uri.getHost();
        return !TextUtils.isEmpty(host) && (host.equals("issue") || host.equals("storemodel") || host.equals("category") || host.equals("reader") || host.equals("title") || host.equals("buy"));
    }

    /**
     * Show a popup with a label.
     *
     * @param labelText Label text to show in the popup.
     */
    protected void showPopup(String title, String labelText) {
        DialogUtils.showSimpleDialog(_context, R.style.ThemeLightAlertDialog, 0, title, labelText, null);
    }

    protected void cleanHandler() {
        _context = null;
        _dialogListener = null;
        _listener = null;
    }
}
