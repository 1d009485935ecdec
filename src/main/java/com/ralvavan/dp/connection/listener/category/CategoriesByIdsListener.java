/*
 * One callback delivers the CategoryInfo entries fetched by their ids, together with a
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;

import java.util.List;

public interface CategoriesByIdsListener
{
    void onCategoriesByIdsFinished(List<CategoryInfo> categories, ConnectionError error);
}
