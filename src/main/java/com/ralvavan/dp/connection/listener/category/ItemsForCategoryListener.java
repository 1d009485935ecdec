/*
 * Splits the result of loading a category's contents over five callbacks: issues or titles, each
 * with their subcategories, subcategories alone, no items, and a bare error. Each of the four
 * content callbacks also carries a metadata map, while onError carries only the ConnectionError,
 * so no contents or metadata arrive with it.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.HashMap;
import java.util.List;

public interface ItemsForCategoryListener
{
    void onIssuesForCategoryFinished(List<IssueInfo> issues, List<CategoryInfo> subcategories, HashMap<String, Object> metadata, ConnectionError error);

    void onTitlesForCategoryFinished(List<TitleInfo> titles, List<CategoryInfo> subcategories, HashMap<String, Object> metadata, ConnectionError error);

    void onSubcategoriesForCategoryFinished(List<CategoryInfo> subcategories, HashMap<String, Object> metadata, ConnectionError error);

    void onNoItems(HashMap<String, Object> metadata, ConnectionError error);

    void onError(ConnectionError error);
}
