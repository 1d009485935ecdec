/*
 * Two callbacks deliver store models, either a single StoreModelInfo or a list of them; each
 * arrives with a key-to-value metadata map and a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.storemodel;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;

import java.util.HashMap;
import java.util.List;

public interface StoreModelInfoListener
{
    void onStoreModelInfoRetrieved(StoreModelInfo storeModel, HashMap<String, Object> metadata, ConnectionError error);

    void onStoreModelInfoListRetrieved(List<StoreModelInfo> storeModels, HashMap<String, Object> metadata, ConnectionError error);
}
