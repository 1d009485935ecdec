package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.storekit.controller.listener.StoreKitCategoriesNavigationControllerListener;

public interface StoreKitCategoryNavigationControllerInterface {

    /**
     * Retrieve the sub-categories of a category, or the navigation menu categories for a null id.
     */
    void getSubcategoriesForCategoryId(String categoryId, StoreKitCategoriesNavigationControllerListener listener);

    void getCategoryById(String categoryId, StoreKitCategoriesNavigationControllerListener listener);
}
