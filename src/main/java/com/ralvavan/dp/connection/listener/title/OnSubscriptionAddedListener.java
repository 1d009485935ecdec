/*
 * One callback reports the added subscription's title bundle id, product id, error and request id.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnSubscriptionAddedListener
{
    void onSubscriptionAdded(String titleBundleId, String productId, ConnectionError error, String requestId);
}
