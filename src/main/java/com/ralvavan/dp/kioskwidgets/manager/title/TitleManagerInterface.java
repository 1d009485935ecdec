/*
 * Declares the title manager contract: set-up methods, title and issue queries that report through
 * a Callback, favorite flags read and written synchronously, and cache invalidation. In
 * TitleManagerImpl, setTitleService has to be called before the query, favorite and cache methods,
 * since they all use the injected service.
 */
package com.ralvavan.dp.kioskwidgets.manager.title;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.search.SearchField;
import com.ralvavan.dp.connection.model.search.SearchResponse;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;

import java.util.Date;
import java.util.List;

public interface TitleManagerInterface {

    void initialize(Context context);

    /**
     * Supplies the service that every other call depends on in TitleManagerImpl.
     */
    void setTitleService(TitleServiceInterface titleService);

    void retrieveTitles(int inputFlags, int limit, int offset, @NonNull final Callback<List<Title>> callback);

    /**
     * TitleManagerImpl implements this overload by calling the paged one with -1 for limit and
     * offset.
     */
    void retrieveTitles(int inputFlags, @NonNull final Callback<List<Title>> callback);

    void retrieveTitlesWithPurchases(int inputFlags, int limit, int offset, @NonNull final Callback<List<Title>> callback);

    void retrieveTitlesBySearchTerm(@NonNull String searchterm,  int inputFlags, @NonNull Callback<List<Title>> callback);

    void retrieveLatestIssuesForTitleID(@NonNull String titleID, @Nullable Date untilDate,  int inputFlags, @NonNull Callback<List<Issue>> callback);

    void retrieveIssueAndSourcesForTitleID(@NonNull String titleId,  int inputFlags, final @NonNull Callback<List<Issue>> callback);

    void retrieveTitleByBundleID(@NonNull String bundleID, int inputFlags, @NonNull Callback<Title> callback);

    /**
     * The parameter order here differs from the service's, which puts inputFlags last, so
     * implementations must map the arguments by name.
     */
    void retrieveTitlesByBundleIDs(@NonNull List<String> bundleIDs, int inputFlags, boolean filterOnLibrary, int limit, int offset, @NonNull Callback<List<Title>> callback);

    void retrieveTitlesInCategoryID(@NonNull String categoryID, int inputFlags, @NonNull Callback<List<Title>> callback);

    void retrieveTitlesInCategoryID(@NonNull String categoryID, int inputFlags, int limit, int offset, @NonNull Callback<List<Title>> callback);

    /**
     * Returns its answer directly instead of through a callback.
     */
    boolean isFavorite(@NonNull String titleID);

    void setFavorite(@NonNull String titleID, boolean isFavorite);

    void retrieveSearchableFields(int inputFlags, Callback<List<String>> callback);

    void search(int inputFlags, List<SearchField> fieldList, int limit, int offset, Callback<SearchResponse> callback);

    void invalidateRequestCache();

    void invalidateQueriesCache();

    void invalidateCaches();

}
