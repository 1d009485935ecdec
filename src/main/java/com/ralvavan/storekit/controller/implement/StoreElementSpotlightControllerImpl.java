/*
 * Fetches one IssueKiosk, either by issue id or as the first issue of a category, and reports it
 * through onIssueKioskGot. Each request's anonymous callback keeps the last result it saw in its
 * own field. This lets it suppress a null report once real data has arrived on an earlier call,
 * and report null only while bit 0x10000 of flags is clear.
 */
package com.ralvavan.storekit.controller.implement;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreElementSpotlightControllerInterface;

import java.util.List;

public class StoreElementSpotlightControllerImpl implements StoreElementSpotlightControllerInterface {

    /**
     * Read from the application's manager factory when the object is created, so that factory must
     * already be registered.
     */
    private IssueManagerInterface _issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();

    @Override
    public void getIssueKiosk(String issueId, final StoreElementSpotlightControllerListener listener) {
        _issueManager.retrieveIssueKiosk(issueId, 259, new Callback<IssueKiosk>() {

            // Belongs to this one request's callback, so it persists only across repeated calls of
            // the same callback.
            IssueKiosk lastResult = null;

            @Override
            public void callback(@Nullable IssueKiosk result, int flags, @NonNull ConnectionError error) {
                if (listener != null) {
                    if (result != null) {
                        this.lastResult = result;
                    }
                    // A non-null result is always reported. A null result is reported only if the
                    // flag bit is clear and no earlier non-null result was seen. So the sequence
                    // issue, then null with the bit clear, reports the issue once and drops the
                    // null.
                    boolean dispatch = ((flags & 0x10000) == 0 && this.lastResult == null);
                    if (dispatch || result != null) {
                        lastResult = result;
                        listener.onIssueKioskGot(result);
                    }
                }
            }
        });
    }

    @Override
    public void getFirstIssueKioskFromCategory(String categoryId, final StoreElementSpotlightControllerListener listener) {
        // Requests at most one issue for the category; only the first element, or null, is ever
        // passed to the listener.
        _issueManager.retrieveIssueKioskListForCategory(categoryId, 259, 1, -1, null, new Callback<List<IssueKiosk>>() {

            List<IssueKiosk> lastResult = null;

            @Override
            public void callback(@Nullable List<IssueKiosk> result, int flags, @NonNull ConnectionError error) {
                if (listener != null) {
                    // An empty list does not count as a result here, but it is still non-null
                    // below, so it is reported as null and then stored in lastResult. After that,
                    // a later null list is no longer reported.
                    if (result != null && result.size() > 0) {
                        this.lastResult = result;
                    }
                    boolean dispatch = ((flags & 0x10000) == 0 && this.lastResult == null);
                    if (dispatch || result != null) {
                        lastResult = result;
                        listener.onIssueKioskGot((result != null && result.size() > 0) ? result.get(0) : null);
                    }
                }

            }
        });
    }

}
