/*
 * Callback for the issue list of one Title, handed back with that Title and a ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import java.util.List;

public interface KioskKitIssuesListener
{
    void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error);
}
