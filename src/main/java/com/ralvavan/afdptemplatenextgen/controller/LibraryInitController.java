/*
 * Starts a user-rights update, then fetches the titles with purchases and reports a view type to a
 * listener. More than one title selects the titles view, and any other non-error answer selects
 * the issue view. The error view is reported only when a failed webservice answer comes after a
 * cache answer with no items, or after no cache answer at all. The callback's _cacheHasItems field
 * holds its cache result across later invocations of that callback.
 */
package com.ralvavan.afdptemplatenextgen.controller;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.afdptemplatenextgen.NextGenApplication;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.LibraryInitControllerInterface;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.account.interfaces.AccountServiceInterface;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;
import com.ralvavan.utils.Internet;

import java.util.List;

/**
 * This class initializes the library
 */
public class LibraryInitController implements LibraryInitControllerInterface {

    /**
     * View types passed to OnLibraryInitializedListener.
     */
    public static final int TITLE_VIEW_TYPE = 0;
    public static final int ISSUE_VIEW_TYPE = 1;
    public static final int ERROR_VIEW_TYPE = 2;

    private TitleServiceInterface _titleService;
    private AccountServiceInterface _accountService;

    public LibraryInitController() {
        _titleService = NextGenApplication.getInstance().getKioskKitServiceFactory().getTitleService();
        _accountService = NextGenApplication.getInstance().getKioskKitServiceFactory().getAccountService();
    }

    @Override
    public void initializeLibrary(final OnLibraryInitializedListener listener) {

        // The rights update is not awaited, and its result is ignored.
        updateUserRight();
        _titleService.retrieveTitlesWithPurchases(259, -1, -1, new Callback<List<Title>>() {

            boolean _cacheHasItems = false;

            @Override
            public void callback(@Nullable List<Title> titleListDB, int flags, @NonNull ConnectionError error) {

                boolean dpHasItems = (titleListDB != null && !titleListDB.isEmpty());
                boolean wsNoError = ((flags & 2) > 0 && ConnectionError.isSuccess(error));

                if ((flags & 1) > 0) {
                    // An empty cache answer while online waits for the webservice answer. It is
                    // reported as a null list only when flag bit 0x10000 is clear.
                    if (!dpHasItems && Internet.checkInternetConnection(NextGenApplication.getInstance())) {
                        if ((flags & 0x10000) == 0) {
                            handleResponse(null, null, listener);
                        }
                        return;
                    }
                    // Remembered so that a later webservice failure does not replace cached titles
                    // with an error.
                    _cacheHasItems = dpHasItems;

                    handleResponse(titleListDB, null, listener);
                    return;
                }
                // A successful webservice answer is reported with its error object.
                if (wsNoError) {
                    handleResponse(titleListDB, error, listener);
                    return;
                }
                // A failed webservice answer is reported as an error only when the cache produced
                // no titles.
                if (!_cacheHasItems) {
                    handleError(error, titleListDB, listener);
                }
            }
        });
    }

    public void handleError(
            final ConnectionError error,
            final List<Title> titleListDB,
            final OnLibraryInitializedListener listener) {
        // The listener is called without a null check, so callers must pass one.
        listener.onLibraryInitialized(ERROR_VIEW_TYPE, titleListDB, error);
    }

    private void handleResponse(
            List<Title> titles,
            ConnectionError error,
            OnLibraryInitializedListener listener) {
        // Example: two titles give TITLE_VIEW_TYPE; a single title, no titles or a null list give
        // ISSUE_VIEW_TYPE.
        listener.onLibraryInitialized(titles != null && titles.size() > 1 ? TITLE_VIEW_TYPE : ISSUE_VIEW_TYPE, titles, error);
    }

    private void updateUserRight() {
        _accountService.updateUserRights(
                2, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void result, int flags, @NonNull ConnectionError error) {

            }
        });
    }

    public interface OnLibraryInitializedListener {
        public void onLibraryInitialized(int viewType, List<Title> titles, ConnectionError error);
    }
}
