/*
 * Category navigation adapter for the NextGen front end; it adds nothing to the StoreKit adapter
 * and only passes the activity and the see-subcategories listener to it.
 */
package com.ralvavan.afdptemplatenextgen.categoriesnavigation;

import android.support.v4.app.FragmentActivity;

import com.ralvavan.storekit.view.navigation.category.CategoryNavigationAdapter;

/**
 * Adapter of the NextGen category navigation
 */
public class NextGenCatNavigationAdapter extends CategoryNavigationAdapter {

    public NextGenCatNavigationAdapter(FragmentActivity activity, CategoryNavigationViewHolder.OnSeeSubCategoriesClickListener onClickListener) {
        super(activity, onClickListener);
    }
}
