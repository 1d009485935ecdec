package com.ralvavan.storekit.entity.enums;

/**
 * What a store element shows (what its reference points to).
 */
public enum StoreElementType {
    UNKNOWN,
    STORE_MODEL,
    CATEGORY,
    FEATURED_ITEM,
    HTML_WEB,
    VIDEO,
    VIEW,
    ISSUE,
    TITLE,
    SUBSCRIPTION;

    public int getTypeCode() {
        return ordinal();
    }
}
