package com.ralvavan.dp.kioskkit.service.subscription.interfaces;

import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;

/**
 * Buys subscriptions through the store and the KKController.
 */
public interface SubscriptionServiceInterface {

    /**
     * Buys the subscription product of the store sku; the listener is told how it ended.
     */
    void subscribe(String subscriptionSku, SubscriptionListener listener);

    /**
     * Forgets what the service remembers of earlier subscription requests, after the account
     * changed.
     */
    void invalidateCaches();
}
