/*
 * One generically named callback delivers a page of ProductInfo entries, a moreToLoad flag and a
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener.product;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

public interface ProductsInfoListener
{
    void callback(List<ProductInfo> products, boolean moreToLoad, ConnectionError error);
}
