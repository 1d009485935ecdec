/*
 * Buys a subscription by finding the stored product of a sku, asking KioskKitController to
 * subscribe to it, and turning the controller's purchase callbacks into one SubscriptionListener
 * callback with a PurchaseCallbackType.
 */
package com.ralvavan.dp.kioskkit.service.subscription;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.service.subscription.interfaces.SubscriptionServiceInterface;

import java.util.Collections;
import java.util.List;

/**
 * Subscription service of the factory, bound to the process-wide KioskKitController.
 */
public class SubscriptionServiceImpl implements SubscriptionServiceInterface {

    private KioskKitController _kkController;

    public SubscriptionServiceImpl(Context context) {
        _kkController = KioskKitController.getInstance(context);
    }

    /**
     * The product is the stored one of the sku; it is bought for its first title.
     */
    @Override
    public void subscribe(String subscriptionSku, final SubscriptionListener listener) {
        List<Product> products = _kkController.getProductsFromSku(Collections.singletonList(subscriptionSku));
        // With no stored product for the sku, the listener gets ERROR with a null product and
        // title, and the controller is never called.
        if (products == null || products.isEmpty()) {
            listener.callback(null, null, PurchaseCallbackType.ERROR);
            return;
        }
        // If several products come back, only the first is bought.
        final Product product = products.get(0);
        // getTitleIDs() must not be null; a product with no titles is subscribed with a null title
        // id.
        final String titleId = product.getTitleIDs().isEmpty() ? null : product.getTitleIDs().get(0);
        _kkController.subscribeForProduct(product, titleId, new KioskKitPurchaseListener() {
            @Override
            public void onPurchaseCompleted(String productId, String purchasedTitleId) {
                // Reports the title id the controller gives back, which need not be the one that
                // was asked for.
                listener.callback(product, purchasedTitleId, PurchaseCallbackType.SUCCESS);
            }

            @Override
            public void onPurchaseFailed(String productId, ConnectionError error, boolean errorMessageAlreadyShown) {
                // A failure reports the requested title id; errorMessageAlreadyShown is not passed
                // on.
                listener.callback(product, titleId, getPurchaseCallbackType(error));
            }
        });
    }

    /**
     * Maps the error type to the listener's result, e.g. NoConnectionError gives
     * CONNECTIVITY_ERROR; any type not listed gives ERROR.
     */
    private static PurchaseCallbackType getPurchaseCallbackType(ConnectionError error) {
        switch (error.getType()) {
            case SubscriptionAlreadyBoughtError:
                return PurchaseCallbackType.ALREADY_BOUGHT;
            case UserCancelNoError:
                return PurchaseCallbackType.USER_CANCEL;
            case NoConnectionError:
                return PurchaseCallbackType.CONNECTIVITY_ERROR;
            default:
                return PurchaseCallbackType.ERROR;
        }
    }

    @Override
    public void invalidateCaches() {
        // Subscriptions are read from KioskKitController every time: nothing is kept here.
    }
}
