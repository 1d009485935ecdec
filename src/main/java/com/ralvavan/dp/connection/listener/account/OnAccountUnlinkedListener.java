/*
 * One callback reports the account unlinking outcome through a ConnectionError only.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnAccountUnlinkedListener
{
    void onAccountUnlinked(ConnectionError error);
}
