/*
 * Callback for all the user's subscription products, with a ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener.subscription;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;
import java.util.List;

public interface AllUserSubscriptionsListener
{
    void callback(List<Product> products, ConnectionError error);
}
