package com.ralvavan.storekit.entity.enums;

/**
 * How a store element is drawn; its type code is the view type of the store model list.
 */
public enum StoreElementRender {
    List,
    Grid,
    Card,
    Banner,
    Pager,
    Native,
    Container;

    public int getTypeCode() {
        return ordinal();
    }

    public static StoreElementRender fromTypeCode(int typeCode) {
        return typeCode >= 0 && typeCode < values().length ? values()[typeCode] : null;
    }
}
