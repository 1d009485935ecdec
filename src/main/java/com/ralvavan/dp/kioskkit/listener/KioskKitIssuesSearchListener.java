/*
 * Callback for an issue search, returning the matches together with the search term and a
 * ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import java.util.List;

public interface KioskKitIssuesSearchListener
{
    void onIssuesWithSearchTermRetrieved(List<Issue> issues, String searchTerm, ConnectionError error);
}
