/*
 * Turns a subscribe request into a presentation call keyed by the product's SKU id, and passes the
 * presentation's answer straight on to the caller's listener.
 */
package com.ralvavan.storekit.controller.implement;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.subscription.ItemSubscriptionControllerInterface;

/**
 * Subscribes through the subscription presentation, which tells all its listeners of the result.
 */
public class ItemSubscriptionControllerImpl implements ItemSubscriptionControllerInterface {

    @Override
    public void subscribe(Product product, String titleId, String fromView, final SubscriptionListener listener) {
        SubscriptionPresentationInterface presentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getSubscriptionPresentation();
        // The product and its SKU are dereferenced here, so neither may be null; fromView is
        // passed through unchanged.
        presentation.subscribe(product.getSku().getProductId(), fromView, new SubscriptionPresentationInterface.SubscriptionPresentationListener() {
            @Override
            public void onSubscribe(@Nullable Product subscription, @Nullable String titleID, @NonNull PurchaseCallbackType purchaseCallbackType) {
                // A null listener drops the result. The subscription and title id may be null,
                // while the callback type is marked non-null.
                if (listener != null) {
                    listener.callback(subscription, titleID, purchaseCallbackType);
                }
            }
        });
    }
}
