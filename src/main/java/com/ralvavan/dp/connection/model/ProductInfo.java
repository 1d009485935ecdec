/*
 * Builds a product from a server map of key to value, copying its strings and title ids and
 * turning each map under subscriptionProducts into a nested ProductInfo through this same
 * constructor. The nested list is filled only during construction, and getSubscriptionProducts
 * returns that stored list itself rather than a copy.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A product (an issue or a subscription) as the server sends it; a subscription lists its durations as sub-products.
 */
public class ProductInfo
{
    private final String _productId;
    private final String _sku;
    private final String _label;
    private final String _kind;
    private final String _subscriptionInterval;
    /**
     * Initialised at declaration so the constructor's loop can append to it; it stays empty when
     * the server sends no sub-products.
     */
    private final List<ProductInfo> _subscriptionProducts = new ArrayList<>();
    private final List<String> _titleIds;

    public ProductInfo(Map<String, Object> info)
    {
        _productId = CollectionsUtils.optStringFromMap(info, "productId", null);
        _sku = CollectionsUtils.optStringFromMap(info, "sku", null);
        _label = CollectionsUtils.optStringFromMap(info, "label", null);
        _kind = CollectionsUtils.optStringFromMap(info, "kind", null);
        _subscriptionInterval = CollectionsUtils.optStringFromMap(info, "subscriptionInterval", null);
        // Defaults to a fresh empty list when the key is absent.
        _titleIds = CollectionsUtils.optStringListFromMap(info, "titleIds", new ArrayList<String>());
        // Each sub-product passes through this same constructor, so nesting follows whatever depth
        // the data has.
        for (HashMap<String, Object> product : CollectionsUtils.optHashMapListFromMap(info, "subscriptionProducts", new ArrayList<HashMap<String, Object>>()))
        {
            _subscriptionProducts.add(new ProductInfo(product));
        }
    }

    public String getProductId()
    {
        return _productId;
    }

    public String getSku()
    {
        return _sku;
    }

    public String getLabel()
    {
        return _label;
    }

    public String getKind()
    {
        return _kind;
    }

    public String getSubscriptionInterval()
    {
        return _subscriptionInterval;
    }

    /**
     * @return the ids of the titles the product gives access to
     */
    public List<String> getTitleIds()
    {
        return _titleIds;
    }

    public List<ProductInfo> getSubscriptionProducts()
    {
        return _subscriptionProducts;
    }
}
