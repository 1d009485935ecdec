package com.ralvavan.storekit.controller.listener;

/**
 * Tells an issue view whether it was opened by a "buy" or "read" deep link, and hears when that action is dropped.
 */
public interface StoreKitDeeplinkListener {

    boolean onBuyReceived();

    void onBuyCanceled();

    boolean onReadReceived();

    void onReadCanceled();
}
