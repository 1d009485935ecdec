/*
 * One callback reports the purchase reset outcome through a ConnectionError only.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface ResetPurchasesListener
{
    void onResetPurchasesWithError(ConnectionError error);
}
