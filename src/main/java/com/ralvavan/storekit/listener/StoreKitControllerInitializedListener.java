/*
 * Callbacks for the three ways initialization can end: success, a network error, or a failure that
 * carries a ConnectionError.
 */
package com.ralvavan.storekit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Callback to know initialization state of StoreKitController.
 */
public interface StoreKitControllerInitializedListener {

    void storeKitControllerInitialized();
    void storeKitControllerNetworkErrorOnInitialization();
    void storeKitControllerNotInitialized(ConnectionError connectionError);

}
