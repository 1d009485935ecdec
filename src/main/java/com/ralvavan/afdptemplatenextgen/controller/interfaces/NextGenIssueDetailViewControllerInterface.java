/*
 * Declares the issue detail controller's asynchronous calls: an issue by id, a title, and a
 * title's issue list tied to a tab id. Results arrive through the nested listeners.
 */
package com.ralvavan.afdptemplatenextgen.controller.interfaces;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

public interface NextGenIssueDetailViewControllerInterface {

    public interface TitleListener {
        void onTitleGot(Title title, int outputFlags);
    }

    public interface NextGenIssueDetailViewListener {
        void onIssueGot(IssueKiosk IssueKiosk, ConnectionError connectionError);

        void onIssuesGot(List<IssueKiosk> issuesKiosk, Title title, int outputFlags, ConnectionError connectionError);
    }

    void getIssueById(@NonNull String issueId, final NextGenIssueDetailViewListener listener);

    void getIssuesByTitleId(@NonNull String bundleId, @NonNull String tabId, final NextGenIssueDetailViewListener listener);

    void getTitle(String titleId, final TitleListener listener);

    /**
     * In NextGenIssueDetailViewController this only clears the current tab, so pending list
     * results are dropped when they arrive.
     */
    void stopRequest();
}
