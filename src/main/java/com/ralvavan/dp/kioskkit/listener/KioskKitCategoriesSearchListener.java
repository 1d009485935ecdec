/*
 * Callback for a category search, returning the matching categories together with the search term
 * and a ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import java.util.List;

public interface KioskKitCategoriesSearchListener
{
    void onCategoriesWithSearchTermRetrieved(List<Category> categories, String searchTerm, ConnectionError error);
}
