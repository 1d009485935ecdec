/*
 * Declares a single load of a title together with its issues, delivered to the given detail
 * listener.
 */
package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.storekit.listener.StoreKitTitleGenericDetailControllerListener;

public interface StoreKitTitleGenericDetailControllerInterface {

    /**
     * Load a title and its issues.
     */
    void loadTitleAndIssues(String titleId, StoreKitTitleGenericDetailControllerListener listener);
}
