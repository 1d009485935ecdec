package com.ralvavan.store.inapp;

import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app's billing manager: sends purchases and restores to the store of one profile and hands
 * their results to the app, which has each receipt validated by the publisher's server.
 */
public class InAppManager {

    /** The store failed or refused the payment. */
    public static final int ERROR_PURCHASE_FAILED = 1;
    /** The user already owns the product. */
    public static final int ERROR_ALREADY_BOUGHT = 2;
    /** The user cancelled the purchase. */
    public static final int ERROR_USER_CANCELLED = 3;
    /** The store does not know the product. */
    public static final int ERROR_UNKNOWN_PRODUCT = 4;
    /** The user already owns the consumable product and has not used it. */
    public static final int ERROR_CONSUMABLE_ALREADY_BOUGHT = 5;

    /** Developer payload keys the app sets; they name what the purchase is for. */
    private static final String PAYLOAD_ISSUE_ID = "issueId";
    private static final String PAYLOAD_TITLE_ID = "titleId";
    private static final String PAYLOAD_SUBSCRIPTION_ID = "subscriptionId";

    /**
     * How a product is sold: once (inapp) or as a subscription (subs).
     */
    public enum InAppItemType {
        inapp, subs
    }

    /**
     * Follows one purchase.
     */
    public interface InAppBillingPurchaseListener {

        /**
         * The store took the payment: the receipt must now be validated.
         *
         * @return true when the purchase is already validated.
         */
        boolean onRequestShouldBeValidated(PurchaseData purchaseData);

        void onInAppPurchaseValidated(String productId, String purchaseRequestId);

        /**
         * @param errorType one of the ERROR_ codes of {@link InAppManager}.
         */
        void onInAppPurchaseError(int errorType, String errorMessage, boolean errorMessageAlreadyShown);
    }

    /**
     * Follows a restore of the purchases made earlier.
     */
    public interface InAppBillingRestoreListener {

        void onTransactionsRestored(List<TransactionData> transactions);

        void onTransactionsFailed(int errorType, String errorMessage);
    }

    /**
     * Receives the item data the store gives.
     */
    public interface InAppBillingItemDataListener {

        /**
         * @param prices the price of each product the store sells, by product id; the products
         *               the store doesn't know are left out.
         */
        void onItemDataRetrieved(Map<String, String> prices);
    }

    private final InAppManagerFactory.InAppStoreProfile _storeProfile;
    private final InAppStore _store;

    public InAppManager(InAppManagerFactory.InAppStoreProfile storeProfile, InAppStore store) {
        _storeProfile = storeProfile;
        _store = store;
    }

    public InAppManagerFactory.InAppStoreProfile getInAppStoreProfile() {
        return _storeProfile;
    }

    public boolean isItemDataSupported() {
        return _store.isItemDataSupported();
    }

    /**
     * Asks the store for the item data (prices) of the products.
     */
    public void requestItemData(List<String> productIds, InAppBillingItemDataListener listener) {
        _store.requestItemData(productIds, listener);
    }

    public boolean isRestoreTransactionsEnabled() {
        return _store.isRestoreSupported();
    }

    /**
     * Asks the store for the product. A payment gives the listener the purchase to validate, with
     * the issue, title or subscription ids of the developer payload; a refusal gives it the
     * store's error.
     */
    public void requestPurchase(final String productId, InAppItemType itemType, final HashMap<String, String> developerPayload,
                                final InAppBillingPurchaseListener listener) {
        final String requestId = UUID.randomUUID().toString();
        final Map<String, String> payloadValues = developerPayload != null ? developerPayload : new HashMap<String, String>();
        final String payload = new JSONObject(payloadValues).toString();
        _store.purchase(productId, itemType, payload, new InAppStore.PurchaseCallback() {
            @Override
            public void onPurchased(String receipJson, String signature) {
                PurchaseData purchaseData = new PurchaseData();
                purchaseData.setRequestId(requestId);
                purchaseData.setPayload(payload);
                purchaseData.setReceipJson(receipJson);
                purchaseData.setSignature(signature);
                purchaseData.setApiVersion(_store.getApiVersion());
                purchaseData.setIsSandboxMode(_store.isSandboxMode());
                purchaseData.setIssueId(payloadValues.get(PAYLOAD_ISSUE_ID));
                purchaseData.setTitleId(payloadValues.get(PAYLOAD_TITLE_ID));
                purchaseData.setSubscriptionId(payloadValues.get(PAYLOAD_SUBSCRIPTION_ID));
                if (listener.onRequestShouldBeValidated(purchaseData)) {
                    listener.onInAppPurchaseValidated(productId, requestId);
                }
            }

            @Override
            public void onPurchaseFailed(int errorType, String errorMessage) {
                listener.onInAppPurchaseError(errorType, errorMessage, false);
            }
        });
    }

    public void requestRestoreTransactions(final InAppBillingRestoreListener listener) {
        _store.restore(new InAppStore.RestoreCallback() {
            @Override
            public void onRestored(List<TransactionData> transactions) {
                listener.onTransactionsRestored(transactions);
            }

            @Override
            public void onRestoreFailed(int errorType, String errorMessage) {
                listener.onTransactionsFailed(errorType, errorMessage);
            }
        });
    }
}
