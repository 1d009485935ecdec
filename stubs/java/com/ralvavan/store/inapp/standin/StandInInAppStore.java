/*
 * STAND-IN for the Google Play and Amazon billing services behind InAppManager. It takes no payment
 * and refuses every purchase (unpaid); it gives the prices of the SKUs it sells from its data file
 * (stubs/billing/prices.properties, read from the project root) and holds no earlier purchases.
 */
package com.ralvavan.store.inapp.standin;

import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.InAppStore;
import com.ralvavan.store.inapp.model.TransactionData;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Billing stand-in: every purchase ends unpaid; the prices come from the data file.
 */
public class StandInInAppStore implements InAppStore {

    /** The data file of the SKUs sold and their prices, from the project root. */
    private static final String PRICES_FILE = "stubs/billing/prices.properties";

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
        return true;
    }

    @Override
    public void requestItemData(List<String> productIds, InAppManager.InAppBillingItemDataListener listener) {
        Properties sold = new Properties();
        try (Reader reader = new FileReader(PRICES_FILE)) {
            sold.load(reader);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Map<String, String> prices = new HashMap<>();
        for (String productId : productIds) {
            if (sold.getProperty(productId) != null) {
                prices.put(productId, sold.getProperty(productId));
            }
        }
        listener.onItemDataRetrieved(prices);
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
