/*
 * Like the list variant, but the issues come grouped in a HashMap from String key to issue list.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import java.util.HashMap;
import java.util.List;

public interface OnKioskKitIssuesMapRetrievedListener
{
    void onIssuesRetrieved(HashMap<String, List<Issue>> issues, HashMap<String, Object> requestInfos, ConnectionError error);
}
