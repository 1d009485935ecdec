/*
 * Receives the subscription products for a title id, or an error message.
 */
package com.ralvavan.storekit.controller.listener.subscription;

import com.ralvavan.dp.kioskkit.model.Product;

import java.util.List;

public interface SubscriptionsListener {

    void callback(String titleID, List<Product> products);

    void error(String message);
}
