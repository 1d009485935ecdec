package com.ralvavan.storekit.entity.enums;

/**
 * Where the links of a web store element open: in the element itself (_self) or outside (_blank).
 */
public enum StoreElementTarget {
    _self,
    _blank
}
