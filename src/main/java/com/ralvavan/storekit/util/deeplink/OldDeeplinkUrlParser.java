/*
 * Reads deep link parameters from the query string of hierarchical URIs and maps each parameter to
 * its older query key. The key methods supply the names, and getIntentParamFromUrl looks them up,
 * so every lookup in this form is a plain query parameter read.
 */
package com.ralvavan.storekit.util.deeplink;

import android.net.Uri;

import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;

/**
 * Parser of the deep links of the older form, where the parameters are query parameters
 * (for example scheme://issue?issue_id=ID&amp;location_type=0&amp;location=...).
 */
public class OldDeeplinkUrlParser extends DeepLinkUrlParser {

    @Override
    public String getIntentParamFromUrl(String param, Uri uri) {
        // Android's Uri.getQueryParameter throws UnsupportedOperationException on opaque URIs such
        // as "mailto:x". Those URIs, and null arguments, are answered with null instead.
        if (param == null || uri == null || uri.isOpaque()) {
            return null;
        }
        return uri.getQueryParameter(param);
    }

    @Override
    public boolean hasParamFromUrl(String param, Uri uri) {
        // A parameter present with an empty value, as in "?issue_id=", returns "" rather than
        // null, so it still counts as present.
        return getIntentParamFromUrl(param, uri) != null;
    }

    @Override
    public String getStoreModelIdKey() {
        return DeepLinkHandlerInterface.SOCIAL_SHARING_STORE_MODEL_ID_PARAM_KEY;
    }

    @Override
    public String getStoreModelLanguageKey() {
        return DeepLinkHandlerInterface.SOCIAL_SHARING_STORE_MODEL_LANG_OLD_PARAM_KEY;
    }

    @Override
    public String getCategoryIdKey() {
        return DeepLinkHandlerInterface.SOCIAL_SHARING_CATEGORY_ID_PARAM_KEY;
    }

    @Override
    public String getTitleIdKey() {
        return DeepLinkHandlerInterface.SOCIAL_SHARING_TITLE_ID_PARAM_KEY;
    }

    @Override
    public String getIssueIdKey() {
        return DeepLinkHandlerInterface.SOCIAL_SHARING_ISSUE_ID_PARAM_KEY;
    }

    @Override
    public String getLocationTypeKey() {
        return DeepLinkHandlerInterface.SOCIAL_SHARING_LOCATION_TYPE_OLD_PARAM_KEY;
    }

    @Override
    public String getLocationFromUrl(int locationType, Uri uri) {
        // The location always comes from the same query key, whatever locationType is passed.
        return getIntentParamFromUrl(DeepLinkHandlerInterface.SOCIAL_SHARING_LOCATION_PARAM_KEY, uri);
    }
}
