package com.ralvavan.dp.kioskkit.service.title.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.search.SearchField;
import com.ralvavan.dp.connection.model.search.SearchResponse;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.Date;
import java.util.List;

public interface TitleServiceInterface {

    /**
     * Check if the specified titleId is in the user favorite
     * @param titleId title identifier
     * @return true if the title is in the user favorites
     */
    boolean isFavorite(@NonNull String titleId);

    /**
     * Add/Remove to favorites a user selection
     * @param titleId title identifier
     * @param isFavorite wanted property
     */
    void setFavorite(@NonNull String titleId, boolean isFavorite);

    /**
     * Retrieve the issues referred by the titleId.
     * @param titleId a String representing this title ID
     * @param callback a Callback that will receive the issues list (maybe with sources) or the error returned
     */
    void retrieveIssueAndSourcesForTitleID(@NonNull String titleId, int flags, @NonNull Callback<List<Issue>> callback);

    /**
     * Retrieve the issue referring a title bundle id and its source.
     * If this issue has been retrieved before, then the cached result will be provided.
     *
     * @param bundleId The bundle id of the title we want to retrieve
     * @param flags A mask of flags (see TitleRequestFlags)
     * @param callback a Callback to receive results
     */
    void retrieveTitleByBundleID(@NonNull String bundleId, int flags,
                                 @NonNull Callback<Title> callback);

    void retrieveTitles(int inputFlags, int limit, int offset, @NonNull Callback<List<Title>> titleCallback);

    /**
     * Will launch an async request to retrieve the list of titles for a given category id.
     *
     * @param categoryId a String for which we want the titles.
     * @param flags a binary-compatible int to be used with {@link KioskKitConstants.KioskKitTitleRequestFlags}
     * @param callback a Callback to receive results
     */
    void retrieveTitlesInCategory(@NonNull String categoryId, int flags, @NonNull Callback<List<Title>> callback);

    /**
     * Will launch an async request to retrieve the list of titles for a given category id.
     *
     * @param categoryId a String for which we want the titles.
     * @param inputFlags a binary-compatible int to be used with {@link KioskKitConstants.KioskKitTitleRequestFlags}
     * @param limit the number of titles to retrieve
     * @param offset the index of the first title to retrieve
     * @param titlesCallback a Callback to receive results
     */
    void retrieveTitlesInCategory(@NonNull String categoryId, int inputFlags, int limit, int offset, @NonNull Callback<List<Title>> titlesCallback);

    /**
     * Retrieve the issue referring a list title bundle id.
     * If this issue has been retrieved before, then the cached result will be provided.
     *
     * @param bundleIds The list of bundle id of the title we want to retrieve.
     * @param requestFlags A mask of flags (see TitleRequestFlags)
     * @param callback a Callback to receive results
     */
    void retrieveTitlesByBundleIDs(@NonNull List<String> bundleIds, boolean filterByIssueRights, int limit, int offset, int requestFlags,
                                   @NonNull Callback<List<Title>> callback);

    void retrieveTitlesWithPurchases(int inputFlags, int limit, int offset, @NonNull Callback<List<Title>> callback);

    /**
     * Search titles with a user defined search term in parameter.
     * see {@link #search(int, List, int, int, Callback)}
     *
     * @param searchTerm a String that will be used to make a full-text search : title, issue title, subtitle, category and description will be filtered in DP
     * @param flags a binary-compatible int to be used with {@link KioskKitConstants.KioskKitTitleRequestFlags}
     * @param callback a Callback to receive results
     */
    void retrieveTitlesBySearchTerm(@NonNull String searchTerm,
                                    int flags,
                                    @NonNull Callback<List<Title>> callback);

    void search(int page,
                List<SearchField> fields,
                int pageSize,
                int flags,
                Callback<SearchResponse> callback);

    /**
     * Retrieve the list of the available searchable fields on the backend
     * see {@link com.ralvavan.dp.connection.request.manager.SearchRequestManager#retrieveSearchableFields}
     * @param flags a binary-compatible int to be used with {@link KioskKitConstants.KioskKitIssueRequestFlags}
     * @param callback a Callback to receive results
     */
    void retrieveSearchableFields(int flags, Callback<List<String>> callback);

    void invalidateQueriesCache();

    void invalidateRequestCache();

    void invalidateCaches();

    /**
     * Request and retrieve latest issues for a specified Title
     *
     * @param titleID Title identifier
     * @param lastDateRead last date read
     * @param callback Contains latest issues
     */
    void retrieveLatestIssuesForTitleID(@NonNull String titleID,
                                        @Nullable Date lastDateRead,
                                        int limit,
                                        @NonNull Callback<List<Issue>> callback);

}
