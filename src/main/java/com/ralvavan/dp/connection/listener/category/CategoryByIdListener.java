/*
 * One callback delivers a single CategoryInfo looked up by id, with a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;

public interface CategoryByIdListener
{
    void onCategoryByIdFinished(CategoryInfo category, ConnectionError error);
}
