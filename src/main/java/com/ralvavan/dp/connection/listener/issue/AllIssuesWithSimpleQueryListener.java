/*
 * One callback delivers issues grouped in a map keyed by title, each holding an IssueInfo list,
 * plus a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;
import java.util.Map;

public interface AllIssuesWithSimpleQueryListener
{
    void onAllIssuesWithSimpleQueryFinished(Map<String, List<IssueInfo>> issuesByTitle, ConnectionError error);
}
