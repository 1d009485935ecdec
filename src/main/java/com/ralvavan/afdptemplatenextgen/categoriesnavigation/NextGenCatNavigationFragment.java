/*
 * Supplies a category navigation screen that plugs its own adapter into the inherited navigation
 * fragment, reports an analytics view each time the menu becomes visible, reorders the categories
 * by an id list held by the application, and opens a category's detail screen. The adapter is
 * created in onCreate and receives the inherited item click listener. When the device runs Android
 * 5.0 or later and the tapped cell shows a header image, the detail screen opens with a
 * shared-element transition; otherwise it opens plainly.
 */
package com.ralvavan.afdptemplatenextgen.categoriesnavigation;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.fragment.StoreKitCategoryNavigationFragment;
import com.ralvavan.storekit.view.navigation.category.CategoryNavigationItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Category navigation fragment using {@link NextGenCatNavigationAdapter} and
 * {@link com.ralvavan.storekit.view.navigation.category.CategoryNavigationItemView}
 */
public class NextGenCatNavigationFragment extends StoreKitCategoryNavigationFragment {

    /**
     * Stores the id under the "currentCatId" argument key; a null id is stored as is.
     */
    public static NextGenCatNavigationFragment newInstance(@Nullable final String currentCategoryId) {
        Bundle bundle = new Bundle();
        bundle.putString("currentCatId", currentCategoryId);
        NextGenCatNavigationFragment categoryNavigationFragment = new NextGenCatNavigationFragment();
        categoryNavigationFragment.setArguments(bundle);
        return categoryNavigationFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built after super.onCreate and handed the inherited _onItemClickListener, so item clicks
        // go through the base fragment's handling.
        _categoryNavigationAdapter = new NextGenCatNavigationAdapter(getActivity(), _onItemClickListener);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Analytics fire only when the menu becomes visible, not when it is hidden.
        if (menuVisible) {
            ModuleKioskApplication.getInstance().getKioskControllerFactory().getAnalyticsController()
                    .sendView("menu_category");
        }
    }

    /**
     * Output follows the configured id order: for each id the first category with that id is
     * taken, so ids with no match are skipped and categories not listed are dropped. Example: ids
     * [b, a] and categories [a, b, c] give [b, a]. A null or empty id list, or a null or empty
     * input, returns the input list itself.
     */
    @Override
    protected List<Category> orderCategories(List<Category> categoriesToOrder) {

        String[] orderedCatIdsTab = ModuleKioskApplication.getInstance().getOrderedCategoriesIdsTab();
        List<Category> categoriesOrdered = new ArrayList<>();

        if (orderedCatIdsTab != null && orderedCatIdsTab.length > 0 && categoriesToOrder != null && categoriesToOrder.size() > 0) {
            for (final String catId : orderedCatIdsTab) {
                for (final Category cat : categoriesToOrder) {
                    if (cat.getId().equals(catId)) {
                        categoriesOrdered.add(cat);
                        break;
                    }
                }
            }
        } else {
            categoriesOrdered = categoriesToOrder;
        }

        return categoriesOrdered;
    }

    @Override
    protected void startDetailCategoryActivity(Category category, View v) {
        Intent detailIntent = StoreKitApplication.getInstance().getIntentFactory()
                .getDetailActivityIntent(getActivity());
        detailIntent.putExtra("EXTRA_ITEM_ID", category.getId());
        detailIntent.putExtra("EXTRA_ITEM_CLASS", Category.class);

        // Assumes the clicked view is a CategoryNavigationItemView; any other view type makes the
        // cast throw.
        boolean hasHeaderImage = ((CategoryNavigationItemView) v).hasHeaderImage();

        // Scene transitions need API 21 or later, and they only apply when the cell shows a header
        // image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasHeaderImage) {
            View sharedElement = ((CategoryNavigationItemView) v).getBackgroundDraweeView();

            if (sharedElement == null) {
                getActivity().startActivity(detailIntent);
            } else {
                // The category id is used as the transition name that ties the shared view to the
                // new screen.
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), sharedElement, category.getId());
                getActivity().startActivity(detailIntent, options.toBundle());
            }
        } else {
            startActivity(detailIntent);
        }
    }
}
