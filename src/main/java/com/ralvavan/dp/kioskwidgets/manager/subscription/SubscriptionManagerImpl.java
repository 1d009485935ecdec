/*
 * Passes subscription purchases to the subscription service set through setSubscriptionService.
 * That setter must run before subscribe, which has no check for a missing service.
 */
package com.ralvavan.dp.kioskwidgets.manager.subscription;

import android.content.Context;

import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.service.subscription.interfaces.SubscriptionServiceInterface;

public class SubscriptionManagerImpl implements SubscriptionManagerInterface {

    private SubscriptionServiceInterface _subscriptionService;

    @Override
    public void initialize(Context context) {
    }

    @Override
    public void setSubscriptionService(SubscriptionServiceInterface subscriptionService) {
        _subscriptionService = subscriptionService;
    }

    @Override
    public void subscribe(String subscriptionSku, SubscriptionListener listener) {
        // The sku and listener pass through unchanged, so the result reaches the caller's listener
        // from the service.
        _subscriptionService.subscribe(subscriptionSku, listener);
    }
}
