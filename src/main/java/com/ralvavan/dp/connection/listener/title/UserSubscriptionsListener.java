/*
 * One callback delivers the user's subscriptions for a title bundle as ProductInfo entries, with a
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

public interface UserSubscriptionsListener
{
    void onUserSubscriptionsFinished(String titleBundleId, List<ProductInfo> subscriptions, ConnectionError error);
}
