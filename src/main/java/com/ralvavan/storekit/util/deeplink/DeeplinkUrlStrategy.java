/*
 * Abstracts how a deep link encodes its target and its parameters. Callers ask for a parameter key
 * name and then read that key from the Uri through the same strategy, so a new URL form only has
 * to supply its own key names and lookups.
 */
package com.ralvavan.storekit.util.deeplink;

import android.content.Intent;
import android.net.Uri;

/**
 * The way a deep link URL holds its target and its parameters.
 */
public interface DeeplinkUrlStrategy {

    String getTarget(Uri uri);

    boolean setDetailIntentParamFromLink(Intent intentToStart, Uri uri, String deeplinkParamKey);

    String getIntentParamFromUrl(String param, Uri uri);

    boolean hasParamFromUrl(String param, Uri uri);

    String getStoreModelIdKey();

    String getStoreModelLanguageKey();

    String getCategoryIdKey();

    String getTitleIdKey();

    String getIssueIdKey();

    String getVoucherIdKey();

    String getProductIdKey();

    String getLocationTypeKey();

    String getReaderIdKey();

    /**
     * locationType lets a strategy vary how the location is read. OldDeeplinkUrlParser ignores it.
     */
    String getLocationFromUrl(int locationType, Uri uri);
}
