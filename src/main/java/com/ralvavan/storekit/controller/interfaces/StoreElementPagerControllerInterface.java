package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.storekit.entity.StoreElementPager;
import com.ralvavan.storekit.listener.StoreKitFeaturedItemControllerListener;

/**
 * Loads the featured items of a pager store element.
 */
public interface StoreElementPagerControllerInterface {

    void loadFeaturedItems(StoreElementPager storeElementPager, StoreKitFeaturedItemControllerListener listener);
}
