/*
 * Enumerates the remote calls the client can make, each as a pair of a resource key from the
 * private CCPattern enum and a method key string. Callers read the two halves separately through
 * getPattern and getService, so only the pattern's string reaches them, never the nested enum. The
 * same method key recurs under different patterns (for instance "get" under CATEGORY, TITLE and
 * STORE_MODEL), so a call is identified only by the pair and never by either string alone.
 */
package com.ralvavan.dp.connection;

import android.support.annotation.NonNull;

//@formatter:off
public enum CCService
{
    // ACCOUNT
    ACCOUNT_CREATE(CCPattern.ACCOUNT, "create"),
    ACCOUNT_LOOKUP(CCPattern.ACCOUNT, "lookup"),
    ACCOUNT_LINK(CCPattern.ACCOUNT, "link"),
    ACCOUNT_UNLINK(CCPattern.ACCOUNT, "unlink"),
    ACCOUNT_METADATA(CCPattern.ACCOUNT, "getMetadata"),
    /**
     * This constant sits in the ACCOUNT group but carries the RIGHTS pattern. The constructor
     * argument, not the section comment, decides which resource key getPattern returns.
     */
    RIGHTS_UPDATE(CCPattern.RIGHTS, "update"),
    ACCOUNT_RESET_PASSWORD(CCPattern.ACCOUNT, "resetPassword"),
    
    // CATEGORY
    CATEGORY_GET(CCPattern.CATEGORY, "get"),
    CATEGORY_GET_ALL(CCPattern.CATEGORY, "getAll"),
    CATEGORY_GET_ITEMS(CCPattern.CATEGORY, "getContent"),
    
    // NAVIGATION MENU
    NAVIGATION_MENU_GET(CCPattern.NAVIGATION_MENU, "get"),

    // ISSUE
    ISSUE_GET(CCPattern.ISSUE, "getByIds"),
    ISSUE_GET_ALL(CCPattern.ISSUE, "getAll"),
    ISSUE_GET_LATEST(CCPattern.ISSUE, "getLatest"),
    ISSUE_SIMPLE_QUERY(CCPattern.ISSUE, "getWithSimpleQuery"),
    ISSUE_GET_WITH_SOURCE(CCPattern.ISSUE, "getIssueAndSource"),
    ISSUE_GET_LATEST_WITH_SOURCE(CCPattern.ISSUE, "getIssueAndSourceForTitle"),
    ISSUE_GET_SOURCE(CCPattern.ISSUE, "getSourceByZaveId"),
    @Deprecated ISSUE_LEGACY_GET_SOURCE(CCPattern.ISSUE, "getSource"),

    // FEATURED ITEM
    FEATURED_ITEM_GET(CCPattern.FEATURED_ITEM, "get"),
    
    // LIBRARY
    ISSUE_GET_FROM_LIB(CCPattern.ISSUE, "getUserLibrary"),
    ISSUE_ADD_TO_LIB(CCPattern.ISSUE, "addInUserLibrary"),
    ISSUE_REMOVE_FROM_LIB(CCPattern.ISSUE, "removeFromUserLibrary"),
    
    // NOTIFICATION
    NOTIFICATION_SUBSCRIBE(CCPattern.NOTIFICATION, "subscribe"),
    NOTIFICATION_LOCATION_UPDATE(CCPattern.NOTIFICATION, "update_location"),
    NOTIFICATION_CHANNELS_UPDATE(CCPattern.NOTIFICATION, "update_channel"),
    NOTIFICATION_UNSUBSCRIBE(CCPattern.NOTIFICATION, "unsubscribe"),
    
    //PURCHASE SUB/IAP
    TITLE_GET_SUBS(CCPattern.TITLE, "getAllCurrentSubscriptions"),
    PURCHASE_GET_ALL_SUBS(CCPattern.PURCHASE, "getUserSubscriptions"),
    TITLE_SUBSCRIBE(CCPattern.TITLE, "subscribe"),
    ISSUE_ACQUIRE(CCPattern.ISSUE, "add"),
    ISSUE_ACQUIRE_WITH_SUB(CCPattern.ISSUE, "selectIssue"),
    ISSUE_GET_ACQUIRED(CCPattern.ISSUE, "getPurchased"),
    ACCOUNT_RESET_PURCHASES(CCPattern.ACCOUNT, "clean"),
    PURCHASE_RESTORE(CCPattern.PURCHASE, "restore"),
    APP_PRODUCT_GET_FROM_SKU(CCPattern.APP_PRODUCT, "get"),

    //VOUCHER
    VOUCHER_USE(CCPattern.VOUCHER, "redeem"),
    
    // REMOTE DATA
    REMOTE_USER_DATA_GET(CCPattern.REMOTE_USER_DATA, "get"),
    REMOTE_USER_DATA_GET_ALL(CCPattern.REMOTE_USER_DATA, "getAll"),
    REMOTE_USER_DATA_ADD(CCPattern.REMOTE_USER_DATA, "add"),
    REMOTE_USER_DATA_REMOVE(CCPattern.REMOTE_USER_DATA, "remove"),
    
    // OTHERS
    SEARCH(CCPattern.SEARCH, ""),
    APP_METADATA_GET(CCPattern.APP_METADATA, ""),
    
    // STORE MODEL
    STORE_MODEL_GET(CCPattern.STORE_MODEL, "get"),
    STORE_MODEL_LOCALES(CCPattern.STORE_MODEL, "getLocalizations"),

    // TITLE
    TITLE_GET(CCPattern.TITLE, "get"),
    TITLE_GET_ALL(CCPattern.TITLE, "getAll"),

    /**
     * The lone semicolon ends the constant list; Java requires it because fields, a nested enum
     * and methods follow.
     */
    ;

    private enum CCPattern
    {
        ACCOUNT("account"),
        /**
         * Unlike most patterns, this key cannot be predicted from the constant's name, so check
         * the string itself when matching server routes.
         */
        APP_METADATA("getSetupData"),
        APP_PRODUCT("applicationProduct"),
        CATEGORY("category"),
        ISSUE("issue"),
        FEATURED_ITEM("featuredItems"),
        NAVIGATION_MENU("navigationMenu"),
        NOTIFICATION("notification"),
        PURCHASE("purchase"),
        REMOTE_USER_DATA("dataUserCollection"),
        RIGHTS("rights"),
        SEARCH("search"),
        STORE_MODEL("storeModel"),
        TITLE("title"),
        VOUCHER("voucher");

        @NonNull
        private String _key;

        private CCPattern(String key)
        {
            _key = key;
        }

        @NonNull
        public String getKey()
        {
            return _key;
        }

    }

    @NonNull
    private CCPattern _pattern;

    @NonNull
    private String _key;

    /**
     * Keeps the pattern constant rather than its string, so getPattern looks up the key through
     * CCPattern on each call.
     */
    private CCService(CCPattern pattern, String key)
    {
        _pattern = pattern;
        _key = key;

    }

    @NonNull
    public String getService()
    {
        return _key;
    }

    @NonNull
    public String getPattern()
    {
        return _pattern.getKey();
    }
}
//@formatter:on
