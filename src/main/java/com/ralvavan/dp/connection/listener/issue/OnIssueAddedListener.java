/*
 * One callback reports the added issue id, a ConnectionError and a request id.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnIssueAddedListener
{
    void onIssueAdded(String issueId, ConnectionError error, String requestId);
}
