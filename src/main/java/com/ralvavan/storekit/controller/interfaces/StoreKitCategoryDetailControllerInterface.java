package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.storekit.listener.StoreKitCategoryDetailControllerListener;

public interface StoreKitCategoryDetailControllerInterface {

    /**
     * Load a category and its content (issues, titles, sub-categories).
     */
    void loadCategoryAndItems(String categoryId, StoreKitCategoryDetailControllerListener listener);
}
