/*
 * Receives four callbacks for a category: the category itself, its issues, its titles and its
 * sub-categories. The last three are each passed with the parent category, and every callback
 * carries a ConnectionError argument.
 */
package com.ralvavan.storekit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

/**
 * Hears the content of a category as it is loaded.
 */
public interface StoreKitCategoryDetailControllerListener {

    void categoryLoaded(Category category, ConnectionError error);

    void categoryIssuesLoaded(List<IssueKiosk> issues, Category parentCategory, ConnectionError error);

    void categoryTitlesLoaded(List<Title> titles, Category parentCategory, ConnectionError error);

    void categorySubCategoriesLoaded(List<Category> subCategories, Category parentCategory, ConnectionError error);
}
