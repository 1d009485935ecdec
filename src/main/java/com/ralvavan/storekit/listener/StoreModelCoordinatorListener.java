/*
 * Callbacks that deliver one StoreModel or a list of them after a retrieve or persist, each paired
 * with a ConnectionError for the outcome.
 */
package com.ralvavan.storekit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.storekit.entity.StoreModel;

import java.util.List;

/**
 * Callback to retrieve/persist StoreModel.
 */
public interface StoreModelCoordinatorListener {

    void onStoreModelListRetrieved(List<StoreModel> storeModelList, ConnectionError cnxError);
    void onStoreModelListPersisted(List<StoreModel> storeModelList, ConnectionError cnxError);
    /**
     * Single-model counterparts of the two list callbacks above.
     */
    void onStoreModelRetrieved(StoreModel storeModel, ConnectionError cnxError);
    void onStoreModelPersisted(StoreModel storeModel, ConnectionError cnxError);

}
