/*
 * Fetches issues by id through the KioskKit issue manager. Before passing the result on, it
 * reorders it to follow the requested ids and keeps the manager's flags and error.
 */
package com.ralvavan.afdptemplatenextgen.controller;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.afdptemplatenextgen.NextGenApplication;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.LastReadControllerInterface;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the issues the user read last, in the order of the reading
 */
public class LastReadController implements LastReadControllerInterface {

    protected Context _context;

    public LastReadController(Context context) {
        _context = context;
    }

    @Override
    public void getLastReadIssues(final List<String> issueIds, final Callback<List<IssueKiosk>> callback) {
        // Requests all the ids in one call; the reordering runs inside the manager's callback.
        NextGenApplication.getInstance().getKioskKitManagerFactory().getIssueManager().retrieveIssueKioskList(issueIds, 259, new Callback<List<IssueKiosk>>() {
            @Override
            public void callback(@Nullable List<IssueKiosk> issues, int flags, @NonNull ConnectionError error) {
                List<IssueKiosk> ordered = new ArrayList<>();
                if (issues != null) {
                    // Walks the requested ids and takes the first issue with a matching id, so ids
                    // with no issue are dropped and a repeated id adds its issue twice. Example:
                    // ids [b, a] with returned issues [a, b] give [b, a].
                    for (String id : issueIds) {
                        for (IssueKiosk issue : issues) {
                            if (id.equals(issue.getId())) {
                                ordered.add(issue);
                                break;
                            }
                        }
                    }
                }
                // Called on every answer: with an empty list when the manager returned null, and
                // with the manager's flags and error unchanged.
                callback.callback(ordered, flags, error);
            }
        });
    }
}
