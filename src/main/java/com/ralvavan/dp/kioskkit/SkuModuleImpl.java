package com.ralvavan.dp.kioskkit;

import android.content.Context;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.store.inapp.InAppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives the SKUs (store product ids with their prices) of the issues and products: the SKUs
 * stored earlier, and a SKU without a price for a product id never seen.
 */
class SkuModuleImpl {

    private final SuperDao<Sku, String> _skuDao;

    /**
     * The store's manager gives no item data (its stores give no prices), so only the DAO is kept.
     */
    public SkuModuleImpl(Context context, InAppManager inAppManager, SuperDao<Sku, String> skuDao) {
        _skuDao = skuDao;
    }

    /**
     * @param productIds the store product ids.
     * @param flags      the delivery flags handed back to the callback.
     */
    public void retrieveSkuList(List<String> productIds, int flags, Callback<List<Sku>> callback) {
        Map<String, Sku> storedSkus = new HashMap<>();
        for (Sku sku : _skuDao.queryIn(Sku.PRODUCT_ID_FIELD_NAME, productIds)) {
            storedSkus.put(sku.getProductId(), sku);
        }
        List<Sku> skus = new ArrayList<>(productIds.size());
        for (String productId : productIds) {
            Sku sku = storedSkus.get(productId);
            skus.add(sku != null ? sku : new Sku.Builder(productId).build());
        }
        callback.callback(skus, flags, ConnectionError.NO_ERROR);
    }
}
