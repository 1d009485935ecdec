/*
 * Callback for a subscription purchase, reporting its product, its title id and a
 * PurchaseCallbackType outcome.
 */
package com.ralvavan.dp.kioskkit.listener.product;

import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;

public interface SubscriptionListener
{
    void callback(Product product, String titleId, PurchaseCallbackType purchaseCallbackType);
}
