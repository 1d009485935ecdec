/*
 * One callback reports whether the user was found, plus a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface LookUpUserListener
{
    void onLookUpUserFinished(boolean found, ConnectionError error);
}
