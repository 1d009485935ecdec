package com.ralvavan.storekit.controller.interfaces.subscription;

import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.model.Product;

/**
 * Subscribes the user to one offer of the subscription list.
 */
public interface ItemSubscriptionControllerInterface {

    void subscribe(Product product, String titleId, String fromView, SubscriptionListener listener);
}
