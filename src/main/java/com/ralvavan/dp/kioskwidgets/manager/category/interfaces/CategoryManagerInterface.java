/*
 * Declares the category requests: root categories, navigation menu categories, subcategories of a
 * category, and a single category. Each request is answered through a callback and takes input
 * flags for the request. The interface also declares the setup calls for a context and a category
 * service.
 */
package com.ralvavan.dp.kioskwidgets.manager.category.interfaces;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;

import java.util.List;

public interface CategoryManagerInterface {

    void initialize(Context context);

    void setCategoryService(CategoryServiceInterface categoryService);

    void retrieveAllRootCategories(int inputFlags, @NonNull Callback<List<Category>> callback);

    void retrieveNavigationMenuCategories(int inputFlags, @NonNull Callback<List<Category>> callback);

    void retrieveSubcategoriesInCategory(@NonNull String categoryId, int inputFlags, @NonNull Callback<List<Category>> callback);

    void retrieveCategory(@NonNull String categoryId, int inputFlags, @NonNull Callback<Category> callback);
}
