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
 * Gives the SKUs (store product ids with their prices) of the issues and products: the stored SKUs,
 * and a SKU without a price for a product id never seen. When the store gives item data, each SKU
 * takes the store's price (none for a product the store doesn't know) and is stored again.
 */
class SkuModuleImpl {

    private final InAppManager _inAppManager;
    private final SuperDao<Sku, String> _skuDao;

    public SkuModuleImpl(Context context, InAppManager inAppManager, SuperDao<Sku, String> skuDao) {
        _inAppManager = inAppManager;
        _skuDao = skuDao;
    }

    /**
     * @param productIds the store product ids.
     * @param flags      the delivery flags handed back to the callback.
     */
    public void retrieveSkuList(List<String> productIds, final int flags, final Callback<List<Sku>> callback) {
        Map<String, Sku> storedSkus = new HashMap<>();
        for (Sku sku : _skuDao.queryIn(Sku.PRODUCT_ID_FIELD_NAME, productIds)) {
            storedSkus.put(sku.getProductId(), sku);
        }
        final List<Sku> skus = new ArrayList<>(productIds.size());
        for (String productId : productIds) {
            Sku sku = storedSkus.get(productId);
            skus.add(sku != null ? sku : new Sku.Builder(productId).build());
        }
        if (_inAppManager.isItemDataSupported()) {
            _inAppManager.requestItemData(productIds, new InAppManager.InAppBillingItemDataListener() {
                @Override
                public void onItemDataRetrieved(Map<String, String> prices) {
                    for (Sku sku : skus) {
                        sku.setPrice(prices.get(sku.getProductId()));
                    }
                    _skuDao.createOrUpdate(skus);
                    callback.callback(skus, flags, ConnectionError.NO_ERROR);
                }
            });
        } else {
            callback.callback(skus, flags, ConnectionError.NO_ERROR);
        }
    }
}
