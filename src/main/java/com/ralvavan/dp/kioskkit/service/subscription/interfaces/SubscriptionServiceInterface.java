package com.ralvavan.dp.kioskkit.service.subscription.interfaces;

/**
 * Service the subscription manager holds; subscription requests go through KioskKitController.
 */
public interface SubscriptionServiceInterface {

    /**
     * Forgets what the service remembers of earlier subscription requests, after the account
     * changed.
     */
    void invalidateCaches();
}
