/*
 * One callback delivers an issue's source: its URL, user bundle hash, kind and ZavePart list, with
 * a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.utils.zave.ZavePart;

import java.util.List;

public interface SourceIssueListener
{
    void onIssueSourceFinished(String issueId, String url, String hashUserBundle, String kind, ConnectionError error, List<ZavePart> parts);
}
