/*
 * One callback delivers FeaturedItemInfo entries together with the key and locale they concern and
 * a ConnectionError.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;

import java.util.List;

public interface FeaturedItemInfoListener
{
    void onFeaturedItemsRetrieved(String key, String locale, List<FeaturedItemInfo> featuredItems, ConnectionError error);
}
