/*
 * Adds the link target and the interaction flag to the banner interface.
 */
package com.ralvavan.storekit.entity.interfaces;

import com.ralvavan.storekit.entity.enums.StoreElementTarget;

/**
 * A banner showing web content.
 */
public interface StoreElementMediaBannerInterface extends StoreElementBannerInterface {

    StoreElementTarget getTarget();

    boolean isUserInteractionEnable();
}
