/*
 * Declares the issue detail contract: load one issue, or the other issues of its title, through a
 * detail listener, and fetch a title by id through the nested TitleListener, which also passes an
 * int of flags.
 */
package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.listener.StoreKitIssueGenericDetailControllerListener;

public interface StoreKitIssueGenericDetailControllerInterface {

    void loadIssue(String issueId, StoreKitIssueGenericDetailControllerListener listener);

    /**
     * Load the other issues of the title of an issue.
     */
    void loadSimilarIssues(IssueKiosk issue, StoreKitIssueGenericDetailControllerListener listener);

    void getTitle(String titleId, TitleListener listener);

    interface TitleListener {
        void onTitleGot(Title title, int flags);
    }
}
