/*
 * One callback, onConnectionEtablished, reports the connection outcome only through a
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnConnectionEstablishedListener
{
    void onConnectionEtablished(ConnectionError error);
}
