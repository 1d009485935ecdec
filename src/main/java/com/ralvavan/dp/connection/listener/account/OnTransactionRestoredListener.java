/*
 * One callback reports a restored transaction: the ConnectionError first, then the payload string.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnTransactionRestoredListener
{
    void onTransactionRestored(ConnectionError error, String payload);
}
