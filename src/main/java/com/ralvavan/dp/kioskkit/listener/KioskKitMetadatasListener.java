/*
 * Callback passing metadata as one String, with a ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface KioskKitMetadatasListener
{
    void onMetadatasRetrieved(String metadatas, ConnectionError error);
}
