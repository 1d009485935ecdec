package com.ralvavan.framework.utils.deeplink;

import android.content.Context;
import android.net.Uri;

/**
 * <p>
 * Interface which manages the result of a Middle (Intent) generated according a deeplink
 * </p>
 */
public interface DeepLinkHandlerInterface {

    public enum DeepLinkOrigin {
        deepLinkFromBanner,
        deepLinkFromExternal,
        deepLinkFromWebView,
        deepLinkFromReader
    }

    final static String SOCIAL_SHARING_STORE_MODEL_HOST_KEY = "storemodel";
    final static String SOCIAL_SHARING_STORE_MODEL_ID_PARAM_KEY = "id";
    final static String SOCIAL_SHARING_STORE_MODEL_LANG_PARAM_KEY = "storemodelLanguage";
    final static String SOCIAL_SHARING_STORE_MODEL_LANG_OLD_PARAM_KEY = "lang";
    final static String SOCIAL_SHARING_CATEGORY_HOST_KEY = "category";
    final static String SOCIAL_SHARING_CATEGORY_ID_PARAM_KEY = "category_id";
    final static String SOCIAL_SHARING_LOCATION_PARAM_KEY = "location";
    final static String SOCIAL_SHARING_ELEMENT_PARAM_KEY = "element";
    final static String SOCIAL_SHARING_ISSUE_HOST_KEY = "issue";
    final static String SOCIAL_SHARING_ISSUE_ID_PARAM_KEY = "issue_id";
    final static String SOCIAL_SHARING_LOCATION_TYPE_PARAM_KEY = "locationType";
    final static String SOCIAL_SHARING_LOCATION_TYPE_OLD_PARAM_KEY = "location_type";
    final static String SOCIAL_SHARING_SPREAD_PARAM_KEY = "spread";
    final static String SOCIAL_SHARING_SCENE_PARAM_KEY = "scene";
    final static String SOCIAL_SHARING_TITLE_ID_PARAM_KEY = "title_id";
    final static String SOCIAL_SHARING_TITLE_HOST_KEY = "title";
    final static String SOCIAL_SHARING_ARTICLE_PARAM_KEY = "article";
    final static String SOCIAL_SHARING_PAGE_PARAM_KEY = "page";
    final static String SOCIAL_SHARING_SECTION_PARAM_KEY = "section";
    final static String SOCIAL_SHARING_ANCHOR_PARAM_KEY = "anchor";
    final static String SOCIAL_SHARING_READER_HOST_KEY = "reader";
    final static String SOCIAL_SHARING_READER_ID_PARAM_KEY = "readerId";
    final static String SOCIAL_SHARING_BUY_HOST_KEY = "buy";
    final static String SOCIAL_SHARING_READER_ACTION_KEY = "read";
    public static final String INTENT_BUY_ISSUE_KEY = "INTENT_BUY_ISSUE_KEY";
    public static final String INTENT_READ_ISSUE_KEY = "INTENT_READ_ISSUE_KEY";


    /**
     * Receive a deep link URL and decide how to handle it.
     *
     * @param context the application context.
     * @param url the URI build from a URL.
     */
    void handleDeepLink(Context context, Uri url, OnDeepLinkHandledListener listener, DeepLinkOrigin deepLinkOrigin);

    /**
     * Test if url is a deep link.
     *
     * @param context the application context.
     * @param url the URI build from a URL.
     * @return true if url is a deep link
     */
    boolean isUrlDeepLink(Context context, Uri url);


    /**
     * Test if url is a malformed deep link.
     *
     * @param context the application context.
     * @param url the URI build from a URL.
     * @return true if url is a malformed deep link
     */
    boolean isDeepLinkMalformed(Context context, Uri url);
}
