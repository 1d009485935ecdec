package com.ralvavan.dp.kioskkit.listener.subscription;

/**
 * How a purchase attempt ended, as the store pages show it.
 */
public enum PurchaseCallbackType {
    SUCCESS, ALREADY_BOUGHT, USER_CANCEL, CONNECTIVITY_ERROR, ERROR
}
