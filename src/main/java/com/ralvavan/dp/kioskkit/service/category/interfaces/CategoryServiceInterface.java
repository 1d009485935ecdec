package com.ralvavan.dp.kioskkit.service.category.interfaces;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.kioskkit.model.Category;

import java.util.List;

/**
 * Gives the store's categories, from the database and from the server as the flags ask.
 */
public interface CategoryServiceInterface {

    void retrieveAllRootCategories(int inputFlags, @NonNull Callback<List<Category>> callback);

    void retrieveNavigationMenuCategories(int inputFlags, @NonNull Callback<List<Category>> callback);

    void retrieveSubcategoriesInCategory(@NonNull String categoryId, int inputFlags, @NonNull Callback<List<Category>> callback);

    void retrieveCategory(@NonNull String categoryId, int inputFlags, @NonNull Callback<Category> callback);
}
