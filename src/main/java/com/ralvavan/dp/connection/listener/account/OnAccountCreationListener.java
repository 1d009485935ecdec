/*
 * One callback reports the account creation outcome solely through a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnAccountCreationListener
{
    void onAccountCreationFinished(ConnectionError error);
}
