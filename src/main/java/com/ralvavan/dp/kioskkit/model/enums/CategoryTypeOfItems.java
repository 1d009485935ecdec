package com.ralvavan.dp.kioskkit.model.enums;

/**
 * What a category holds: issues, titles or sub-categories.
 */
public enum CategoryTypeOfItems {
    CATEGORY, ISSUE, TITLE
}
