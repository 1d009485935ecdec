package com.ralvavan.store.inapp;

import com.ralvavan.store.inapp.model.TransactionData;

import java.util.List;

/**
 * The store (Google Play or Amazon) behind an {@link InAppManager}: it takes the user's payment and
 * gives back signed receipts.
 */
public interface InAppStore {

    /**
     * Receives the end of a purchase: a receipt, or an error code of {@link InAppManager}.
     */
    interface PurchaseCallback {

        void onPurchased(String receipJson, String signature);

        void onPurchaseFailed(int errorType, String errorMessage);
    }

    /**
     * Receives the purchases the store holds for the user, or an error code of {@link InAppManager}.
     */
    interface RestoreCallback {

        void onRestored(List<TransactionData> transactions);

        void onRestoreFailed(int errorType, String errorMessage);
    }

    /**
     * @return the version of the store's billing API, sent with the receipts.
     */
    String getApiVersion();

    /**
     * @return true when the store takes test payments only.
     */
    boolean isSandboxMode();

    /**
     * @return true when the store can give the prices of its items.
     */
    boolean isItemDataSupported();

    /**
     * Gives the listener the prices of those products that the store sells.
     */
    void requestItemData(List<String> productIds, InAppManager.InAppBillingItemDataListener listener);

    /**
     * @return true when the store can give back the purchases made earlier.
     */
    boolean isRestoreSupported();

    /**
     * Asks the user to pay for a product.
     *
     * @param productId the store's product id.
     * @param itemType  whether the product is bought once or subscribed to.
     * @param payload   text the store keeps in the receipt.
     */
    void purchase(String productId, InAppManager.InAppItemType itemType, String payload, PurchaseCallback callback);

    void restore(RestoreCallback callback);
}
