/*
 * Callback for a page of titles with their latest issues; moreToLoad tells whether another page
 * can be requested.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import java.util.List;

public interface KioskKitTitleIssuesPaginatedListener
{
    void onTitlesLatestIssuesGot(List<Title> titles, List<Issue> issues, boolean moreToLoad, ConnectionError error);
}
