package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface StoreKitListControllerInterface<Params, Container, Result> {

    void loadData(Params param, StoreKitSEListControllerListener<Params, Result> sglsStoreKitSEListControllerListener);

    void loadData(Params param, int offset, StoreKitSEListControllerListener<Params, Result> sglsStoreKitSEListControllerListener);

    void loadDataContainer(Params param, StoreKitSEListContainerControllerListener<Params, Container> sglsStoreKitSEListContainerControllerListener);

    interface StoreKitSEListContainerControllerListener<Params, Container> {
        void onContainerLoaded(Params param, Container result, ConnectionError error);
    }

    interface StoreKitSEListControllerListener<Params, Result> {
        void onItemLoaded(Params param, Result item, ConnectionError error);
    }
}
