/*
 * Exposes the read side of a store element to views. StoreElement implements it, so each entity
 * subclass can be passed wherever this type is asked for.
 */
package com.ralvavan.storekit.entity.interfaces;

import com.ralvavan.dp.connection.model.storemodel.StoreElementInfo;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.enums.StoreElementType;

/**
 * An element of a store model page.
 */
public interface StoreElementInterface {

    String getId();

    StoreElementType getType();

    StoreElementRender getRender();

    String getReference();

    String getLabel();

    int getHeight();

    /**
     * Width and height of the content, packed as one value.
     */
    StoreElementInfo.Content getContent();

    String getBackgroundColor();

    boolean hasBackgroundColor();

    boolean isSticky();

    boolean isHidden();

    boolean hasSeeAllButton();

    boolean isAutoFill();

    int getMinNumberOfElements();

    StoreModel getStoreModel();
}
