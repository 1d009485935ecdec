/*
 * Replaces subcategory lookup for an empty or null category id with a request for the navigation
 * menu categories. Any other id goes to the inherited implementation. The menu result, a possibly
 * null list, is forwarded to the listener along with the original id and the error.
 */
package com.ralvavan.afdptemplatemodule.category.menu.controller;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.storekit.controller.implement.StoreKitCategoryNavigationControllerImpl;
import com.ralvavan.storekit.controller.listener.StoreKitCategoriesNavigationControllerListener;

import java.util.List;

public class ModuleCategoryNavigationController extends StoreKitCategoryNavigationControllerImpl
{
    public ModuleCategoryNavigationController(Context context)
    {
        super(context);
    }

    @Override
    public void getSubcategoriesForCategoryId(final String categoryId, final StoreKitCategoriesNavigationControllerListener listener)
    {
        if (TextUtils.isEmpty(categoryId))
        {
            // The listener receives the original empty or null categoryId, so it can tell the menu
            // response apart. With a null listener the request still runs but its result is
            // dropped.
            _categoryManager.retrieveNavigationMenuCategories(259,
                    new Callback<List<Category>>()
                    {
                        @Override
                        public void callback(@Nullable List<Category> result, int sourceFlag, @NonNull ConnectionError error)
                        {
                            if (listener != null)
                            {
                                listener.onSubcategoriesGot(result, categoryId, error);
                            }
                        }
                    });
        }
        else super.getSubcategoriesForCategoryId(categoryId, listener);
    }
}
