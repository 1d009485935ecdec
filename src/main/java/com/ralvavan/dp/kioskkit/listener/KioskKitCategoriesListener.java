/*
 * Callback contract for category requests: each request kind has a Got method and a Persisted
 * method carrying the same lists, and every method takes a ConnectionError alongside its data.
 * Category-scoped methods also hand back the categoryId that was asked for, so one listener can
 * tell overlapping requests apart.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import java.util.HashMap;
import java.util.List;

public interface KioskKitCategoriesListener
{
    void onError(ConnectionError error);
    /**
     * Takes only a ConnectionError, with no list, unlike the Got and Persisted methods.
     */
    void onNoItems(ConnectionError error);
    void onRequestCategoriesGot(List<Category> categories, ConnectionError error);
    void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error);
    void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error);
    void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error);
    void onRequestSubcategoriesGot(String categoryId, List<Category> subcategories, ConnectionError error);
    void onRequestSubcategoriesPersisted(String categoryId, List<Category> subcategories, ConnectionError error);
    void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error);
    void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error);
    /**
     * Metadata arrives as a HashMap from String to untyped Object, so the receiver has to cast
     * each value.
     */
    void onIssuesMetadataGot(HashMap<String, Object> metadata, ConnectionError error);
    void onMetadataValuesGot(HashMap<String, Object> values, ConnectionError error);
}
