/*
 * Forwards a pager store element to KioskKit's featured item request and returns only the items
 * and the error to the listener.
 */
package com.ralvavan.storekit.controller.implement;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreElementPagerControllerInterface;
import com.ralvavan.storekit.entity.StoreElementPager;
import com.ralvavan.storekit.listener.StoreKitFeaturedItemControllerListener;

import java.util.List;

/**
 * Loads the featured items whose key is the reference of a pager store element, in the locale of its store model.
 */
public class StoreElementPagerControllerImpl implements StoreElementPagerControllerInterface {

    @Override
    public void loadFeaturedItems(StoreElementPager storeElementPager, final StoreKitFeaturedItemControllerListener listener) {
        // Without a store model the locale is null and is passed on as null.
        String locale = storeElementPager.getStoreModel() != null ? storeElementPager.getStoreModel().getLocal() : null;
        // The KioskKit controller is taken from the StoreKitApplication instance, not from a
        // context the caller passes.
        KioskKitController.getInstance(StoreKitApplication.getInstance()).requestFeaturedItems(storeElementPager.getReference(), locale, new KioskKitFeaturedItemListener() {
            @Override
            public void onFeaturedItemsRetrieved(String key, String locale, List<FeaturedItem> featuredItems, ConnectionError error) {
                // The key and locale echoed back by KioskKit are dropped. The listener gets the
                // list and the error as they arrive, and a null listener ignores the answer.
                if (listener != null) {
                    listener.featuredItemsLoaded(featuredItems, error);
                }
            }
        });
    }
}
