/*
 * STAND-IN for the Google Play and Amazon billing services behind InAppManager. It takes no payment
 * and refuses every purchase (unpaid); it gives no prices and holds no earlier purchases.
 */
package com.ralvavan.store.inapp.standin;

import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.InAppStore;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.ArrayList;

/**
 * Billing stand-in: every purchase ends unpaid.
 */
public class StandInInAppStore implements InAppStore {

    private final InAppManagerFactory.InAppStoreProfile _storeProfile;

    public StandInInAppStore(InAppManagerFactory.InAppStoreProfile storeProfile) {
        _storeProfile = storeProfile;
    }

    @Override
    public String getApiVersion() {
        return "stand-in";
    }

    @Override
    public boolean isSandboxMode() {
        return true;
    }

    @Override
    public boolean isItemDataSupported() {
        return false;
    }

    @Override
    public boolean isRestoreSupported() {
        return true;
    }

    @Override
    public void purchase(String productId, InAppManager.InAppItemType itemType, String payload, PurchaseCallback callback) {
        callback.onPurchaseFailed(InAppManager.ERROR_PURCHASE_FAILED,
                _storeProfile.getDisplayName() + " is not available: " + productId + " was not paid");
    }

    @Override
    public void restore(RestoreCallback callback) {
        callback.onRestored(new ArrayList<TransactionData>());
    }
}
