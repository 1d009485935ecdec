/*
 * Resolves category navigation requests by choosing between a root-category lookup and a
 * subcategory lookup on the category manager, then relays each asynchronous result to an optional
 * listener. Both collaborators are taken from the application's factories when the controller is
 * built, and only the manager is used by the methods shown. Results normally arrive through
 * manager callbacks. The one exception is getCategoryById with an empty id, which answers the
 * listener directly.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitCategoryNavigationControllerInterface;
import com.ralvavan.storekit.controller.listener.StoreKitCategoriesNavigationControllerListener;

import java.util.List;

public class StoreKitCategoryNavigationControllerImpl implements StoreKitCategoryNavigationControllerInterface {

    protected Context _context;
    protected CategoryServiceInterface _categoryService;
    protected CategoryManagerInterface _categoryManager;

    /**
     * Both collaborators come from the StoreKitApplication singleton, so the application must be
     * set up before this controller is constructed.
     */
    public StoreKitCategoryNavigationControllerImpl(Context context) {
        _context = context;
        _categoryManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getCategoryManager();
        _categoryService = StoreKitApplication.getInstance().getKioskKitServiceFactory().getCategoryService();
    }

    @Override
    public void getSubcategoriesForCategoryId(@Nullable final String categoryId,
                                              @Nullable final StoreKitCategoriesNavigationControllerListener listener) {
        // A null or empty id means the top level, so root categories are fetched instead of
        // subcategories. The listener still receives the same null or empty categoryId, which lets
        // it match the answer to this request.
        if (TextUtils.isEmpty(categoryId)) {
            // The same 259 value is passed to every manager retrieval in this class.
            _categoryManager.retrieveAllRootCategories(259, new Callback<List<Category>>() {
                @Override
                public void callback(@Nullable List<Category> categories, int validationFlags,
                                     @NonNull ConnectionError error) {
                    // The request is sent even when there is no listener; its result is then
                    // simply dropped.
                    if (listener != null) {
                        listener.onSubcategoriesGot(categories, categoryId, error);
                    }
                }
            });
        } else {
            // For a real id, the listener gets the subcategories together with the id they belong
            // to, and any connection error is passed through unchanged.
            _categoryManager.retrieveSubcategoriesInCategory(categoryId, 259, new Callback<List<Category>>() {
                @Override
                public void callback(@Nullable List<Category> subcategories, int validationFlags,
                                     @NonNull ConnectionError error) {
                    if (listener != null) {
                        listener.onSubcategoriesGot(subcategories, categoryId, error);
                    }
                }
            });
        }
    }

    @Override
    public void getCategoryById(@Nullable String categoryId,
                                @Nullable final StoreKitCategoriesNavigationControllerListener listener) {
        // There is nothing to look up for an empty id, so the listener is answered at once with a
        // null category and NO_ERROR, and the manager is never called.
        if (TextUtils.isEmpty(categoryId)) {
            if (listener != null) {
                listener.onCategoryGot(null, ConnectionError.NO_ERROR);
            }
        } else {
            // The callback forwards the category and error as received, so a null category with an
            // error is possible and is left to the listener to handle.
            _categoryManager.retrieveCategory(categoryId, 259, new Callback<Category>() {
                @Override
                public void callback(@Nullable Category category, int validationFlags, @NonNull ConnectionError error) {
                    if (listener != null) {
                        listener.onCategoryGot(category, error);
                    }
                }
            });
        }
    }

}
