/*
 * Implements the title manager by forwarding each query, favorite and cache call to a
 * TitleServiceInterface held in one field, so results reach the caller through the service's
 * Callback rather than as return values, except for isFavorite. The service must be injected with
 * setTitleService before any other call, because neither the constructor nor initialize sets the
 * field and the retrieve methods dereference it directly. Two methods wrap the caller's callback
 * in a forwarding one, and one overload supplies default paging values.
 */
package com.ralvavan.dp.kioskwidgets.manager.title;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.search.SearchField;
import com.ralvavan.dp.connection.model.search.SearchResponse;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;

import java.util.Date;
import java.util.List;

public class TitleManagerImpl implements TitleManagerInterface {

    /**
     * Set only by setTitleService and used by every delegating method; it stays null until then.
     */
    TitleServiceInterface _titleService;

    /**
     * The context argument is ignored and no state is prepared here.
     */
    public TitleManagerImpl(Context ctx) {
    }

    @Override
    public void initialize(Context context) {

    }

    @Override
    public void setTitleService(TitleServiceInterface titleService) {
        _titleService = titleService;
    }

    @Override
    public void retrieveTitles(int inputFlags, int limit, int offset, @NonNull final Callback<List<Title>> callback) {
        _titleService.retrieveTitles(inputFlags, limit, offset, callback);
    }

    @Override
    public void retrieveTitles(int inputFlags, @NonNull final Callback<List<Title>> callback) {
        // Uses -1 for both limit and offset, which the service receives unchanged; the wrapping
        // callback relays item, flags and error as they are.
        retrieveTitles(inputFlags, -1, -1, new Callback<List<Title>>() {
            @Override
            public void callback(@Nullable List<Title> item, int flags, @NonNull ConnectionError connectionError) {
                callback.callback(item, flags, connectionError);
            }
        });
    }

    @Override
    public void retrieveTitlesWithPurchases(int inputFlags, int limit, int offset, @NonNull final Callback<List<Title>> callback) {
        // The anonymous callback only relays the service's arguments to the caller's callback
        // without altering them.
        _titleService.retrieveTitlesWithPurchases(inputFlags, limit, offset, new Callback<List<Title>>() {
            @Override
            public void callback(@Nullable List<Title> item, int flags, @NonNull ConnectionError connectionError) {
                callback.callback(item, flags, connectionError);
            }
        });
    }

    @Override
    public void retrieveTitlesBySearchTerm(@NonNull String searchterm, int inputFlags, @NonNull Callback<List<Title>> callback) {
        _titleService.retrieveTitlesBySearchTerm(searchterm, inputFlags, callback);
    }

    @Override
    public void retrieveLatestIssuesForTitleID(@NonNull String titleID, @Nullable Date untilDate, int inputFlags, @NonNull Callback<List<Issue>> callback) {
        _titleService.retrieveLatestIssuesForTitleID(titleID, untilDate, inputFlags, callback);
    }

    @Override
    public void retrieveIssueAndSourcesForTitleID(@NonNull String titleId, int inputFlags, final @NonNull Callback<List<Issue>> callback) {
        _titleService.retrieveIssueAndSourcesForTitleID(titleId, inputFlags, callback);
    }

    @Override
    public void retrieveTitleByBundleID(@NonNull String bundleID, int inputFlags, @NonNull Callback<Title> callback) {
        _titleService.retrieveTitleByBundleID(bundleID, inputFlags, callback);
    }

    @Override
    public void retrieveTitlesByBundleIDs(@NonNull List<String> bundleIDs, int inputFlags, boolean filterOnLibrary, int limit, int offset, @NonNull Callback<List<Title>> pCallback) {
        // The service takes its arguments in a different order (filterOnLibrary, limit, offset,
        // then inputFlags), so they are reordered here; passing them in the interface's order
        // would hand the flags over as the filter position and shift every int.
        _titleService.retrieveTitlesByBundleIDs(bundleIDs, filterOnLibrary, limit, offset, inputFlags, pCallback);
    }

    @Override
    public void retrieveTitlesInCategoryID(@NonNull String categoryID, int inputFlags, @NonNull Callback<List<Title>> callback) {
        // Maps the CategoryID method name onto the service's retrieveTitlesInCategory, without
        // paging arguments.
        _titleService.retrieveTitlesInCategory(categoryID, inputFlags, callback);
    }

    @Override
    public void retrieveTitlesInCategoryID(@NonNull String categoryID, int inputFlags, int limit, int offset, @NonNull Callback<List<Title>> callback) {
        _titleService.retrieveTitlesInCategory(categoryID, inputFlags, limit, offset, callback);
    }

    @Override
    public boolean isFavorite(@NonNull String titleID) {
        // Unlike the retrieve methods, this answers synchronously with the service's return value.
        return _titleService.isFavorite(titleID);
    }

    @Override
    public void setFavorite(@NonNull String titleID, boolean isFavorite) {
        _titleService.setFavorite(titleID, isFavorite);
    }

    @Override
    public void retrieveSearchableFields(int inputFlags, Callback<List<String>> callback) {
        _titleService.retrieveSearchableFields(inputFlags, callback);
    }

    @Override
    public void search(int inputFlags, List<SearchField> fieldList, int limit, int offset, Callback<SearchResponse> callback) {
        _titleService.search(inputFlags, fieldList, limit, offset, callback);
    }

    @Override
    public void invalidateRequestCache() {
        _titleService.invalidateRequestCache();
    }

    @Override
    public void invalidateQueriesCache() {
        _titleService.invalidateQueriesCache();
    }

    @Override
    public void invalidateCaches() {
        // Delegated as a single call, separate from the request-cache and query-cache calls above.
        _titleService.invalidateCaches();
    }
}
