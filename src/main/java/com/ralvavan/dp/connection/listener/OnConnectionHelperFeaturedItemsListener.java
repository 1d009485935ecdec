/*
 * One callback delivers FeaturedItem objects, which carry every FeaturedItemInfo field, together
 * with a ConnectionError.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItem;

import java.util.List;

public interface OnConnectionHelperFeaturedItemsListener
{
    void onGetFeaturedItems(List<FeaturedItem> featuredItems, ConnectionError error);
}
