/*
 * Purchase outcome callback; the failure method carries a userCancelled flag besides the error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface KioskKitPurchaseListener
{
    void onPurchaseCompleted(String productId, String titleId);
    void onPurchaseFailed(String productId, ConnectionError error, boolean userCancelled);
}
