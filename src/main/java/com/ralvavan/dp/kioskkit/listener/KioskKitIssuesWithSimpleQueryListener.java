/*
 * Callback for a simple issue query; results come grouped in a HashMap from String key to issue
 * list.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import java.util.HashMap;
import java.util.List;

public interface KioskKitIssuesWithSimpleQueryListener
{
    void onIssuesWithSimpleQueryRetrieved(HashMap<String, List<Issue>> issues, ConnectionError error);
}
