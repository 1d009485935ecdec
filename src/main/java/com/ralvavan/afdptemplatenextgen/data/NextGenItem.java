package com.ralvavan.afdptemplatenextgen.data;

import com.ralvavan.storekit.data.StoreKitItem;

/**
 * An item of the NextGen lists (library, last readings): id, data shown and type of the view that shows it
 */
public class NextGenItem extends StoreKitItem<Object> {

    public NextGenItem(String id, Object data, int type) {
        super(id, data, type);
    }
}
