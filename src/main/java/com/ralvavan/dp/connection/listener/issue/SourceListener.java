/*
 * One callback delivers the SourceInfo retrieved for an issue id, with a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;

public interface SourceListener
{
    void onSourceInfoRetrieved(String issueId, SourceInfo source, ConnectionError error);
}
