/*
 * One callback delivers an issue's IssueInfo together with its SourceInfo in a single call, plus a
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;

public interface IssueAndSourceListener
{
    void onIssueAndSourceFinished(IssueInfo issue, SourceInfo source, ConnectionError error);
}
