/*
 * Loads a title and then its issues in two chained asynchronous steps, reporting each step to an
 * optional listener. The issue request is only sent from inside the title callback, so
 * issuesLoaded always follows titleLoaded and receives the title obtained in the first step. The
 * context given to the constructor is not kept.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitTitleGenericDetailControllerInterface;
import com.ralvavan.storekit.listener.StoreKitTitleGenericDetailControllerListener;

import java.util.List;

public class StoreKitTitleGenericDetailControllerImpl implements StoreKitTitleGenericDetailControllerInterface {

    private IssueManagerInterface _issueManager;
    private TitleManagerInterface _titleManager;

    public StoreKitTitleGenericDetailControllerImpl(Context context) {
        _issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();
        _titleManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getTitleManager();
    }

    @Override
    public void loadTitleAndIssues(final String titleId, @Nullable final StoreKitTitleGenericDetailControllerListener listener) {
        _titleManager.retrieveTitleByBundleID(titleId, 259, new Callback<Title>() {
            @Override
            public void callback(@Nullable final Title title, int validationFlags, @NonNull ConnectionError connectionError) {
                // The title step is reported even when it failed. The listener gets the possibly
                // null title together with the error.
                if (listener != null) {
                    listener.titleLoaded(title, connectionError);
                }

                // Issues are fetched by titleId whatever the title result was, so an error on the
                // title does not stop the issue step.
                _issueManager.retrieveIssueKioskListForTitle(titleId, 259, new Callback<List<IssueKiosk>>() {
                    @Override
                    public void callback(@Nullable List<IssueKiosk> result, int validationFlags, @NonNull ConnectionError connectionError) {
                        // Issues are delivered when bit 0x10000 of validationFlags is clear, or
                        // when the list is non-empty. For example, flags 0x10000 with an empty
                        // list are dropped, while the same flags with two issues are delivered.
                        if (((validationFlags & 0x10000) == 0 || (result != null && !result.isEmpty())) && listener != null) {
                            listener.issuesLoaded(result, title, connectionError);
                        }
                    }
                });
            }
        });
    }
}
