package com.ralvavan.storekit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;

import java.util.List;

/**
 * Hears the featured items of a pager store element.
 */
public interface StoreKitFeaturedItemControllerListener {

    void featuredItemsLoaded(List<FeaturedItem> featuredItems, ConnectionError error);
}
