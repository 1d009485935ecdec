/*
 * Callback delivering an Issue together with its SourceInfo from the connection layer, plus a
 * ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;

public interface KioskKitIssueAndSourceListener
{
    void onIssueAndSourceRetrieved(Issue issue, SourceInfo sourceInfo, ConnectionError error);
}
