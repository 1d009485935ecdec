/*
 * Callback for featured items of model.FeaturedItem, returned with the key and locale of the
 * request and a ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import java.util.List;

public interface KioskKitFeaturedItemListener
{
    void onFeaturedItemsRetrieved(String key, String locale, List<FeaturedItem> featuredItems, ConnectionError error);
}
