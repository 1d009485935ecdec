/*
 * One callback delivers the IssueInfo entries fetched by id, together with a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface IssuesByIdListener
{
    void onIssuesByIdFinished(List<IssueInfo> issues, ConnectionError error);
}
