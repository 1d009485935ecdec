/*
 * Forwards each category request unchanged to the category service given through
 * setCategoryService. The caller's input flags and callback pass straight through, so the results
 * and output flags come from that service. setCategoryService must be called before any retrieve
 * method, because none of them checks for a missing service.
 */
package com.ralvavan.dp.kioskwidgets.manager.category;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;

import java.util.List;

public class CategoryManagerImpl implements CategoryManagerInterface {

    private CategoryServiceInterface _categoryService;

    /**
     * Does no setup; the service alone supplies the data.
     */
    @Override
    public void initialize(Context context) {
    }

    @Override
    public void setCategoryService(CategoryServiceInterface categoryService) {
        // Replaces any service set before, and later requests go to the new one.
        _categoryService = categoryService;
    }

    @Override
    public void retrieveAllRootCategories(int inputFlags, @NonNull Callback<List<Category>> callback) {
        _categoryService.retrieveAllRootCategories(inputFlags, callback);
    }

    @Override
    public void retrieveNavigationMenuCategories(int inputFlags, @NonNull Callback<List<Category>> callback) {
        _categoryService.retrieveNavigationMenuCategories(inputFlags, callback);
    }

    @Override
    public void retrieveSubcategoriesInCategory(@NonNull String categoryId, int inputFlags, @NonNull Callback<List<Category>> callback) {
        _categoryService.retrieveSubcategoriesInCategory(categoryId, inputFlags, callback);
    }

    @Override
    public void retrieveCategory(@NonNull String categoryId, int inputFlags, @NonNull Callback<Category> callback) {
        _categoryService.retrieveCategory(categoryId, inputFlags, callback);
    }
}
