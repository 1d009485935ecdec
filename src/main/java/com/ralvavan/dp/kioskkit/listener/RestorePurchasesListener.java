/*
 * Adds a per-transaction failure callback to KioskKitRestoreTransactionsListener, with the same
 * index and total as its progress callback.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.TransactionData;

public interface RestorePurchasesListener extends KioskKitRestoreTransactionsListener
{
    void onTransactionRestoringFailed(TransactionData transaction, int index, int total, ConnectionError error);
}
