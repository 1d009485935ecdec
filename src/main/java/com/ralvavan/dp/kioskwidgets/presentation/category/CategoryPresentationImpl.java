/*
 * Fetches a category and then the items it holds, through the category, title and issue managers
 * set on this object; each manager must be set before a request that reaches it.
 * retrieveCategoryAndItems first asks the category manager for the category and passes every
 * answer to the listener. Once a final answer is in hand, it starts one request for each kind of
 * item the category holds, or for all three kinds when the category's type is null.
 * retrieveCategoryItems skips the category and asks directly for a single kind of item. Each
 * manager answer reaches the listener as it arrives, with its own output flags and error.
 */
package com.ralvavan.dp.kioskwidgets.presentation.category;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

/**
 * Retrieves a category and its items (subcategories, titles, issues) through the managers.
 * The int the callers give first is the input flags of the requests (cache, network...).
 */
public class CategoryPresentationImpl implements CategoryPresentationInterface {

    private CategoryManagerInterface _categoryManager;
    private TitleManagerInterface _titleManager;
    private IssueManagerInterface _issueManager;

    @Override
    public void setCategoryManager(CategoryManagerInterface categoryManager) {
        _categoryManager = categoryManager;
    }

    @Override
    public void setTitleManager(TitleManagerInterface titleManager) {
        _titleManager = titleManager;
    }

    @Override
    public void setIssueManager(IssueManagerInterface issueManager) {
        _issueManager = issueManager;
    }

    @Override
    public void retrieveCategoryAndItems(String categoryId, int inputFlags, CategoryAndItemsListener listener) {
        retrieveCategoryAndItemsWithFlags(categoryId, inputFlags, -1, -1, listener);
    }

    /**
     * As in the other form, the callers give the input flags first; the items are taken from the first on; the managers
     * have no depth of subcategories.
     */
    @Override
    public void retrieveCategoryAndItems(String categoryId, int inputFlags, int limit, int depth, CategoryAndItemsListener listener) {
        retrieveCategoryAndItemsWithFlags(categoryId, inputFlags, -1, limit, listener);
    }

    /**
     * @param inputFlags the input flags of the requests
     * @param offset the offset of the items, -1 for all
     * @param limit the number of items, -1 for all
     */
    private void retrieveCategoryAndItemsWithFlags(final String categoryId, final int inputFlags, final int offset, final int limit, final CategoryAndItemsListener listener) {
        _categoryManager.retrieveCategory(categoryId, inputFlags, new Callback<Category>() {
            // Remembers the last non-null category across repeated calls of this callback. That
            // way a final answer that brings no category can still load the items of a category
            // given earlier.
            private Category _category;

            /**
             * The items follow the last category given (0x10000: more is to come), as a view that gets a category
             * shows it anew; they are only the kind the category holds, as each kind replaces the one shown.
             */
            @Override
            public void callback(@Nullable Category category, int outputFlags, @NonNull ConnectionError error) {
                // Every answer, including an intermediate or failed one, reaches the listener
                // before any item request starts.
                listener.categoryGot(category, outputFlags, error);
                _category = category != null ? category : _category;
                // Example: a cached category arrives with 0x10000 set, so only categoryGot runs.
                // The final answer then comes with a null category and the flag clear, so the
                // items are requested for the cached category. If no category ever arrived,
                // nothing further is requested.
                if (_category == null || (outputFlags & 0x10000) != 0) {
                    return;
                }
                // Captured in a final local so that the item callbacks report the category that
                // started them, even if a later answer replaces _category.
                final Category found = _category;
                CategoryTypeOfItems type = found.getTypeOfItems();
                // With a null type all three checks pass, so subcategories, titles and issues are
                // all requested. A set type starts only the matching request.
                if (type == null || type == CategoryTypeOfItems.CATEGORY) {
                    // Subcategories are fetched without offset or limit, unlike titles and issues.
                    _categoryManager.retrieveSubcategoriesInCategory(categoryId, inputFlags, new Callback<List<Category>>() {
                        @Override
                        public void callback(@Nullable List<Category> subCategories, int flags, @NonNull ConnectionError e) {
                            listener.subCategoriesGot(found, subCategories, flags, e);
                        }
                    });
                }
                if (type == null || type == CategoryTypeOfItems.TITLE) {
                    // In this call the limit comes before the offset, the reverse of this method's
                    // own parameter order.
                    _titleManager.retrieveTitlesInCategoryID(categoryId, inputFlags, limit, offset, new Callback<List<Title>>() {
                        @Override
                        public void callback(@Nullable List<Title> titles, int flags, @NonNull ConnectionError e) {
                            listener.titlesGot(found, titles, flags, e);
                        }
                    });
                }
                if (type == null || type == CategoryTypeOfItems.ISSUE) {
                    // Uses the same limit and offset as the titles request, in the same order.
                    _issueManager.retrieveIssueKioskListForCategory(categoryId, inputFlags, limit, offset, null, new Callback<List<IssueKiosk>>() {
                        @Override
                        public void callback(@Nullable List<IssueKiosk> issues, int flags, @NonNull ConnectionError e) {
                            listener.issuesGot(found, issues, flags, e);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void retrieveCategoryItems(@NonNull String categoryId, @NonNull CategoryTypeOfItems items, int inputFlags, final CategoryItemsListener listener) {
        // Any type not matched by a case falls to default, so no request starts and the listener
        // is never called.
        switch (items) {
            case CATEGORY:
                // These calls use the manager methods that take no limit or offset arguments.
                _categoryManager.retrieveSubcategoriesInCategory(categoryId, inputFlags, new Callback<List<Category>>() {
                    @Override
                    public void callback(@Nullable List<Category> subCategories, int flags, @NonNull ConnectionError e) {
                        listener.subCategoriesGot(subCategories, flags, e);
                    }
                });
                break;
            case TITLE:
                _titleManager.retrieveTitlesInCategoryID(categoryId, inputFlags, new Callback<List<Title>>() {
                    @Override
                    public void callback(@Nullable List<Title> titles, int flags, @NonNull ConnectionError e) {
                        listener.titlesGot(titles, flags, e);
                    }
                });
                break;
            case ISSUE:
                _issueManager.retrieveIssueKioskListForCategory(categoryId, inputFlags, new Callback<List<IssueKiosk>>() {
                    @Override
                    public void callback(@Nullable List<IssueKiosk> issues, int flags, @NonNull ConnectionError e) {
                        listener.issuesGot(issues, flags, e);
                    }
                });
                break;
            default:
                break;
        }
    }
}
