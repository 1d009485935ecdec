/*
 * Loads a category and its issues, titles and subcategories through the category presentation and
 * forwards each part to a separate listener method. The category itself is always forwarded. Each
 * item list is forwarded only when bit 0x10000 of flags is clear or the list is non-empty, so an
 * empty list arriving with that bit set is not delivered.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.presentation.category.CategoryPresentationInterface;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitCategoryDetailControllerInterface;
import com.ralvavan.storekit.listener.StoreKitCategoryDetailControllerListener;

import java.util.List;

public class StoreKitCategoryDetailControllerImpl implements StoreKitCategoryDetailControllerInterface {

    protected Context _context;
    protected CategoryPresentationInterface _categoryPresentation;

    /**
     * The category presentation is read from the application's presentation factory here, so that
     * factory must be registered before this controller is built.
     */
    public StoreKitCategoryDetailControllerImpl(Context context) {
        _context = context;
        _categoryPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getCategoryPresentation();
    }

    @Override
    public void loadCategoryAndItems(String categoryId, final StoreKitCategoryDetailControllerListener listener) {
        // Uses the overload without limit or extra arguments, unlike
        // DefaultStoreElementListController, which passes a limit and -1.
        _categoryPresentation.retrieveCategoryAndItems(categoryId, 259, new CategoryPresentationInterface.CategoryAndItemsListener() {
            @Override
            public void categoryGot(Category category, int flags, ConnectionError error) {
                // Category and error are forwarded as received, without checking flags or null.
                if (listener != null) {
                    listener.categoryLoaded(category, error);
                }
            }

            @Override
            public void issuesGot(Category category, List<IssueKiosk> issues, int flags, ConnectionError error) {
                // The nested ifs combine: a null listener skips everything. For example, flags
                // 0x10000 with a null or empty issue list is dropped, while flags 0 with an empty
                // list is forwarded.
                if (listener != null)
                    if ((flags & 0x10000) == 0 || (issues != null && !issues.isEmpty())){
                        // The listener takes the list first and the category second, the reverse
                        // of the order the callback receives them.
                        listener.categoryIssuesLoaded(issues, category, error);
                    }
            }

            @Override
            public void titlesGot(Category category, List<Title> titles, int flags, ConnectionError error) {
                if (listener != null)
                    if ((flags & 0x10000) == 0 || (titles != null && !titles.isEmpty())){
                        listener.categoryTitlesLoaded(titles, category, error);
                    }
            }

            @Override
            public void subCategoriesGot(Category category, List<Category> subCategories, int flags, ConnectionError error) {
                if (listener != null)
                    if ((flags & 0x10000) == 0 || (subCategories != null && !subCategories.isEmpty())){
                        listener.categorySubCategoriesLoaded(subCategories, category, error);
                    }
            }
        });
    }
}
