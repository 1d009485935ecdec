package com.ralvavan.dp.kioskwidgets.model.utils;

import android.os.Bundle;

/**
 * The URLs of an image: the one requested at the wanted size and one that may already stand in the
 * image cache (shown first). Each bundle holds its URL under {@link #KEY_URL}, and is empty when there is no image.
 */
public class CoverURL {

    /** Key of the URL in the bundles */
    public static final String KEY_URL = "url";

    private final Bundle _cachedURL = new Bundle();
    private final Bundle _requestedURL = new Bundle();

    public CoverURL(String cachedURL, String requestedURL) {
        if (cachedURL != null && !cachedURL.isEmpty()) {
            _cachedURL.putString(KEY_URL, cachedURL);
        }
        if (requestedURL != null && !requestedURL.isEmpty()) {
            _requestedURL.putString(KEY_URL, requestedURL);
        }
    }

    public Bundle getCachedURL() {
        return _cachedURL;
    }

    public Bundle getRequestedURL() {
        return _requestedURL;
    }
}
