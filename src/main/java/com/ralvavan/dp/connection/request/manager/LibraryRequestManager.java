/*
 * Builds the field maps for reading, adding to and removing from the user's library, and hands
 * each map to the inherited send, which issues the request and reports to the callback. Reads take
 * the caller's flags and tag and parse the answer with the issue-list parser of
 * IssueRequestManager. Writes use flags value 2, no tag and no parser, so their callback always
 * receives a null result.
 */
package com.ralvavan.dp.connection.request.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's library: "issue/getUserLibrary", "addInUserLibrary" and "removeFromUserLibrary".
 */
public class LibraryRequestManager extends ServiceRequestManager
{
    public LibraryRequestManager(@NonNull ConnectionManager connectionManager)
    {
        super(connectionManager);
    }

    public void getIssuesInLibrary(int flags, @Nullable Object tag, int limit, int offset, @Nullable Map<String, Object> issueFields,
                                   @NonNull Callback<List<IssueInfo>> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        // The whole issueFields map is nested under one key, and the key is left out when it is
        // null.
        if (issueFields != null)
        {
            fields.put("issueFields", issueFields);
        }
        putLimitOffset(fields, limit, offset);
        send(CCService.ISSUE_GET_FROM_LIB, fields, flags, tag, new Parser<List<IssueInfo>>()
        {
            @Override
            public List<IssueInfo> parse(Map<String, Object> response)
            {
                return IssueRequestManager.parseIssueInfoList(response);
            }
        }, callback);
    }

    public void addIssuesToLibrary(@NonNull List<String> issueIds, @NonNull Callback<Void> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        // Add and remove differ only in the service they call; both send the ids under "ids".
        fields.put("ids", issueIds);
        send(CCService.ISSUE_ADD_TO_LIB, fields, 2, null, null, callback);
    }

    public void removeIssuesFromLibrary(@NonNull List<String> issueIds, @NonNull Callback<Void> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("ids", issueIds);
        send(CCService.ISSUE_REMOVE_FROM_LIB, fields, 2, null, null, callback);
    }
}
