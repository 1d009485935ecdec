/*
 * One callback delivers one title's IssueInfo entries, with its title id and a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface AllIssuesListener
{
    void onAllIssuesFinished(String titleId, List<IssueInfo> issues, ConnectionError error);
}
