package com.ralvavan.dp.kioskwidgets.manager.subscription;

import android.content.Context;

import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.service.subscription.interfaces.SubscriptionServiceInterface;

public interface SubscriptionManagerInterface {

    void initialize(Context context);

    void setSubscriptionService(SubscriptionServiceInterface subscriptionService);

    /**
     * Buys the subscription of the sku; the listener is told of the result.
     */
    void subscribe(String subscriptionSku, SubscriptionListener listener);
}
