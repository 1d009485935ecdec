/*
 * One callback reports the account linking outcome through a ConnectionError only.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnAccountLinkedListener
{
    void onAccountLinked(ConnectionError error);
}
