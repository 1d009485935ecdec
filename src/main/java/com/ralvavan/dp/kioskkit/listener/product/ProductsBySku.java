/*
 * Callback for products looked up by SKU; fromCache tells whether they came from a cache.
 */
package com.ralvavan.dp.kioskkit.listener.product;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;
import java.util.List;

public interface ProductsBySku
{
    void callback(List<Product> products, boolean fromCache, ConnectionError error);
}
