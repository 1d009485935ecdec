/*
 * Callbacks for restoring store transactions: the retrieved list, per-transaction progress as an
 * index out of a total, and completion of the whole restore.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.TransactionData;
import java.util.List;

public interface KioskKitRestoreTransactionsListener
{
    void onAllTransactionsRestored(ConnectionError error);
    void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error);
    void onTransactionRestoring(TransactionData transaction, int index, int total);
}
