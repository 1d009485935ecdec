/*
 * One callback delivers a page of issues spanning several title ids, a moreToLoad flag, and a
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface AllTitlesIssuesPaginatedListener
{
    void onAllIssuesFinished(List<String> titleIds, List<IssueInfo> issues, boolean moreToLoad, ConnectionError error);
}
