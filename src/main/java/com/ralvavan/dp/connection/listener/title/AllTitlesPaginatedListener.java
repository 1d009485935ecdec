/*
 * Adds a paged callback to AllTitlesListener; its argument order places the ConnectionError before
 * the moreToLoad flag, unlike the paged issue listeners.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

public interface AllTitlesPaginatedListener extends AllTitlesListener
{
    void onPaginatedTitlesGot(List<TitleInfo> titles, ConnectionError error, boolean moreToLoad);
}
