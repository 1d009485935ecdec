/*
 * Same callback name as KioskKitFeaturedItemListener, but with connection.model.FeaturedItem and
 * the list passed first, before key and locale.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItem;

import java.util.List;

public interface KioskKitFeaturedItemsListener
{
    void onFeaturedItemsRetrieved(List<FeaturedItem> featuredItems, String key, String locale, ConnectionError error);
}
