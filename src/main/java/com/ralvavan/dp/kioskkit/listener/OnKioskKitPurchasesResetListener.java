/*
 * Callback for a purchases reset, carrying only a ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnKioskKitPurchasesResetListener
{
    void onPurchasesReset(ConnectionError error);
}
