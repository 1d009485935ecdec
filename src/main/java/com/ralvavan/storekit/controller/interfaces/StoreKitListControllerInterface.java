/*
 * Declares a generic loading contract: callers pass a Params value and a listener, and each loaded
 * item or container comes back through that listener together with a ConnectionError.
 */
package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface StoreKitListControllerInterface<Params, Container, Result> {

    void loadData(Params param, StoreKitSEListControllerListener<Params, Result> listener);

    /**
     * Same as the two-argument form but with an extra limit value, whose meaning is set by
     * implementations.
     */
    void loadData(Params param, int limit, StoreKitSEListControllerListener<Params, Result> listener);

    void loadDataContainer(Params param, StoreKitSEListContainerControllerListener<Params, Container> listener);

    interface StoreKitSEListContainerControllerListener<Params, Container> {
        void onContainerLoaded(Params param, Container result, ConnectionError error);
    }

    interface StoreKitSEListControllerListener<Params, Result> {
        void onItemLoaded(Params param, Result item, ConnectionError error);
    }
}
