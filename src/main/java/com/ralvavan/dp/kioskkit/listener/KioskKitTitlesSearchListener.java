/*
 * Callback for a title search, returning the matches together with the search term and a
 * ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import java.util.List;

public interface KioskKitTitlesSearchListener
{
    void onTitlesWithSearchTermRetrieved(List<Title> titles, String searchTerm, ConnectionError error);
}
