/*
 * Receives category navigation results: subcategories with their parent's id, or one category,
 * each paired with a connection error.
 */
package com.ralvavan.storekit.controller.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;

import java.util.List;

public interface StoreKitCategoriesNavigationControllerListener {

    void onSubcategoriesGot(List<Category> subcategories, String parentCategoryId, ConnectionError error);

    void onCategoryGot(Category category, ConnectionError error);
}
