/*
 * One callback delivers IssueInfo entries, the accompanying key-to-value metadata map, and a
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.HashMap;
import java.util.List;

public interface OnIssuesInfoRetrievedListener
{
    void onIssuesInfoRetrieved(List<IssueInfo> issues, HashMap<String, Object> metadata, ConnectionError error);
}
