/*
 * One callback delivers account metadata as a raw string, with the ConnectionError passed first.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface AccountMetadatasListener
{
    void onAccountMetadatasRetrieved(ConnectionError error, String metadata);
}
