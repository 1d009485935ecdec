/*
 * Three lookups through the issue and title managers, which are taken from the application's
 * manager factory at construction. All three pass the same 259 argument and filter callbacks on
 * bit 0x10000. A callback with that bit set reaches the listener only when it carries data, while
 * one with the bit clear passes the filter even with a null result. loadIssue and getTitle fetch
 * one item each, and loadSimilarIssues lists the title's issues without the given one.
 */
package com.ralvavan.storekit.controller.implement;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitIssueGenericDetailControllerInterface;
import com.ralvavan.storekit.listener.StoreKitIssueGenericDetailControllerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads an issue, its title and the other issues of the title for the issue detail view.
 */
public class StoreKitIssueGenericDetailControllerImpl implements StoreKitIssueGenericDetailControllerInterface {

    /**
     * Both managers are fixed at construction, so the application's manager factory must be ready
     * before this controller is built.
     */
    private IssueManagerInterface _issueManager;
    private TitleManagerInterface _titleManager;

    public StoreKitIssueGenericDetailControllerImpl() {
        _issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();
        _titleManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getTitleManager();
    }

    @Override
    public void loadIssue(String issueId, final StoreKitIssueGenericDetailControllerListener listener) {
        _issueManager.retrieveIssueKiosk(issueId, 259, new Callback<IssueKiosk>() {
            @Override
            public void callback(@Nullable IssueKiosk result, int validationFlags, @NonNull ConnectionError error) {
                // With the bit set, a null issue is held back. With the bit clear, the issue goes
                // out even when null, together with its error.
                if (((validationFlags & 0x10000) == 0 || result != null) && listener != null) {
                    listener.issueLoaded(result, error);
                }
            }
        });
    }

    @Override
    public void loadSimilarIssues(final IssueKiosk issue, final StoreKitIssueGenericDetailControllerListener listener) {
        // The issue must be non-null, since its title bundle id selects the list and its id is
        // excluded below.
        _issueManager.retrieveIssueKioskListForTitle(issue.getTitleBundleId(), 259, new Callback<List<IssueKiosk>>() {
            @Override
            public void callback(@Nullable List<IssueKiosk> result, int validationFlags, @NonNull ConnectionError error) {
                // Here a bit-set answer needs a non-empty list, and a bit-clear null list gives
                // the listener an empty list.
                if (((validationFlags & 0x10000) == 0 || (result != null && !result.isEmpty())) && listener != null) {
                    List<IssueKiosk> similarIssues = new ArrayList<>();
                    if (result != null) {
                        for (IssueKiosk other : result) {
                            // Issues are compared by id, so e.g. a list A, B, C for issue B gives
                            // A, C in the same order.
                            if (!other.getId().equals(issue.getId())) {
                                similarIssues.add(other);
                            }
                        }
                    }
                    listener.similarIssuesLoaded(similarIssues, error);
                }
            }
        });
    }

    @Override
    public void getTitle(String titleId, final TitleListener listener) {
        _titleManager.retrieveTitleByBundleID(titleId, 259, new Callback<Title>() {
            // The flag lives in the callback object, and each call builds a new one, so it stops a
            // second passing answer to the same request from reaching the listener.
            private boolean _dispatched = false;

            @Override
            public void callback(@Nullable Title title, int validationFlags, @NonNull ConnectionError error) {
                // the title comes once: from the cache if it holds it, else from the final answer
                if (!_dispatched && ((validationFlags & 0x10000) == 0 || title != null) && listener != null) {
                    _dispatched = true;
                    listener.onTitleGot(title, validationFlags);
                }
            }
        });
    }
}
