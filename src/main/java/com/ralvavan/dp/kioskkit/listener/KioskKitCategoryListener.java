/*
 * Callback for a single category looked up by id, with one method on retrieval and one once
 * persisted.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;

public interface KioskKitCategoryListener
{
    void onRequestCategoryByIdGot(Category category, ConnectionError error);
    void onRequestCategoryByIdPersisted(Category category, ConnectionError error);
}
