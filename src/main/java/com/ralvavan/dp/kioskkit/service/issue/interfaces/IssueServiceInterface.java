package com.ralvavan.dp.kioskkit.service.issue.interfaces;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.connection.model.search.GeoBox;
import com.ralvavan.dp.connection.model.search.LatLng;
import com.ralvavan.dp.connection.model.search.SearchField;
import com.ralvavan.dp.connection.model.search.SearchResponse;
import com.ralvavan.dp.connection.request.manager.SearchRequestManager;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IssueServiceInterface {

    void invalidateRequestCache();

    void invalidateQueriesCache();

    void invalidateReadingHistoryCache();

    /**
     * Will launch an async request to retrieve the issue with the list of sources for a given issue id.
     * Note that the retrieved issue can be null - especially when it can't be found in cache
     * for a NETWORK_ONLY flag - but the associated sources cannot be.
     * The requested sources can be filtered by added a flag (see {@link IssueDeliveryFlags}) to :
     *  - retrieve only the sources available for the currently logged user: filter with sources for which the usages defined
     * into the dashboard contains the user's rights
     *  - retrieve only the sources linked to the current device: filter with sources linked to the device (device can be added
     * or removed via {@link ServiceController#addDeviceToSource(String, String, String, String, String, Context, SourceRequestManager.OnSourceChangedListener)}
     * and {@link ServiceController#removeDeviceFromSource(String, String, String, Context, SourceRequestManager.OnSourceChangedListener)}
     *
     * If no flags are provided, then no sources will be filtered out.
     * @param issue the {@link Issue} to be updated
     * @param listener KioskKitSourceListener
     */
    void requestSourceForIssue(@NonNull Issue issue, @NonNull String sourceId, @Nullable KioskKitSourceListener listener);

    void saveIssue(@NonNull Issue issue, boolean keepOldReadValues);

    /**
     * deletes the listed reading history entries
     * @param issuesIDs - the listed issues ids for the reading history entries to be deleted
     */
    void deleteReadingHistoryEntries(@NonNull List<String> issuesIDs);

    /**
     * Purchase the target issue.
     *
     * @param issue from which to by get the purchase data
     * @param parameters the parameters used as placeholders for the purchase data request
     * @param listener a {@link KioskKitPurchaseListener}
     */
    void buyIssue(@NonNull Context context, @NonNull Issue issue, @Nullable Map<String, Object> parameters,
                  @Nullable KioskKitPurchaseListener listener);

    /**
     * This method will retrieve a maximum of results equal to the maximum value between {@code 100} and the given {@code pageSize}.
     * It is to be taken into account if a result length lesser than {@code pageSize} is retrieved and that there are more
     * results (for instance when {@code pageSize} results are retrieved with a pageSize of 200).
     * This method is asynchronous.
     *
     * @param pageIndex an integer that will be used as a page index for the request : check {@link IssueRequestManager#getIssuePurchasedByCustomer(int, Map, PurchasedIssueFilter, PurchasedIssueOrder, Callback)}'s
     *                  documentation for further explanations
     * @param outputFlags allows to polish the result with optional backend (cache / discard-unsaved modifications..)
     *                    and post-processing (client-side sources filter / erasing user information..) behaviours.
     * @param parameters the parameters used as placeholders for the purchases request
     * @param filter allows to filter issue results with various information (sku identifier(s), source identifier(s)
     * @param optionalOrder controls the display order of issues list.
     *                      Warning: it does not apply order to {@link CacheFlags#CACHE_THEN_NETWORK} and {@link CacheFlags#CACHE_ONLY} flags.
     *                      Please refer to its creators to see available parameters.
     * @param callback callback notifying when the request is over. Latest call comes with the
     *                 complete list of purchased issues retrieved with this request.
     *                 Please check {@link IssueRequestManager#getIssuePurchasedByCustomer(int, Map, PurchasedIssueFilter, PurchasedIssueOrder, Callback)}'s
     *                 documentation for further explanations
     */
    void retrieveIssuesPurchased(int pageIndex, int pageSize, int outputFlags,
                                 @Nullable Map<String, Object> parameters,
                                 @Nullable PurchasedIssueFilter filter, @Nullable PurchasedIssueOrder optionalOrder,
                                 @NonNull Callback<List<Issue>> callback);

    /**
     * This method is used for retrocompatibility, where KioskKit could only retrieve up to a maximum of 100 issues.
     * To retrieve the remaining results, please use {@link #retrieveIssuesPurchased(int, int, int, Map, PurchasedIssueFilter, PurchasedIssueOrder, Callback)}
     *
     * @param maxResults the limitation of results
     * @param parameters the parameters used as placeholders for the purchases request
     * @param callback a Callback to receive results
     * @see #retrieveIssuesPurchased(int, int, int, Map, PurchasedIssueFilter, PurchasedIssueOrder, Callback)
     */
    void retrieveIssuesPurchased(int maxResults, @Nullable Map<String, Object> parameters,
                @NonNull Callback<List<Issue>> callback);

    /**
     * This method will retrieve a maximum of results equal to the maximum value between {@code 100} and the given {@code pageSize}.
     * It is to be taken into account if a result length lesser than {@code pageSize} is retrieved and that there are more
     * results (for instance when {@code pageSize} results are retrieved with a pageSize of 200).
     *
     * @param page the page number - page 0 is page 1
     * @param pageSize the pageSize to be returned
     * @param outputFlags allows to post-process the result, with backend behaviours or client-side options.
     *                    See {@link CacheFlags#allowsNetworkCall(int)}.
     * @param parameters the parameters used as placeholders for the purchases request
     * @param callback a {@link Callback<List<Issue>>} to receive results
     */
    void retrieveIssuesFromUserLibrary(int page, int pageSize, int outputFlags, @Nullable Map<String, Object> parameters,
                                       @NonNull Callback<List<Issue>> callback);

    /**
     * Will launch an async request to retrieve the list of issues for a given title id.
     * Note that the list can be null, and the flag to retrieve with sources can be very costly.
     * See {@link #retrieveIssuesForTitle(String, int, Callback)}
     *
     * @param titleId a String for which we want the issues.


     * @param callback a Callback to receive results. Will be called legitimately twice, with intermediary result in case of sources
     *                 retrieval then.
     */
    void retrieveIssuesForTitle(@NonNull String titleId, int page, int pageSize, int flags,
                                @NonNull Callback<List<Issue>> callback);

    /**
     * This method will retrieve a maximum of results equal to the maximum value between {@code 100} and the given {@code pageSize}.
     * It is to be taken into account if a result length lesser than {@code pageSize} is retrieved and that there are more
     * results (for instance when {@code pageSize} results are retrieved with a pageSize of 200).
     *
     * Will launch an async request to retrieve the list of issues for a given title id.
     * Note that the list can be null, and the flag to retrieve with sources can be very costly.
     *
     * @param titleId a String for which we want the issues.
     * @param flags a binary-compatible int to be used with {@link KioskKitConstants.KioskKitIssueRequestFlags}
     * @param callback a Callback to receive results. Will be called legitimately twice, with intermediary result in case of sources
     *                 retrieval then.
     */
    void retrieveIssuesForTitle(@NonNull String titleId, int flags,
                                @NonNull Callback<List<Issue>> callback);

    /**
     * Search issues with the given criteria
     * see {@link SearchField}
     *
     * @param fields a list of {@link SearchField}
     * @param page the page number - page 0 is page 1
     * @param pageSize the number of results to be returned
     * @param flags a binary-compatible int to be used with {@link KioskKitConstants.KioskKitIssueRequestFlags}
     * @param callback a Callback to receive results
     */
    void search(int page,
                List<SearchField> fields,
                int pageSize,
                int flags,
                Callback<SearchResponse> callback);

    /**
     * Searching based on a center location with a location coordinates
     * Sorting the results by distance starting from the center location.
     * @param page
     * @param fields list of search fields
     * @param location center location
     * @param distance define a radius inside which docs are counted
     * @param distanceUnit define the rayon unit (miles, meters, kilometers)
     * @param callback
     */
    void search(int page,
                List<SearchField> fields,
                int pageSize,
                int flags,
                LatLng location,
                double distance,
                SearchRequestManager.RadiusUnit distanceUnit,
                Callback<SearchResponse> callback);

    /**
     * Searching based on a center location with a location coordinates
     * or with a GeoBox. top_left to bottom_right
     * Sorting the results by distance starting from the center location.
     * If GeoBox is not null a invalid field will define a square inside which the docs are searched for, we will not calculate distance
     * @param page
     * @param fields list of search fields
     * @param location center location
     * @param geoBox coordinates for bounding box
     * @param callback
     */
    void search(int page,
                List<SearchField> fields,
                int pageSize,
                int flags,
                LatLng location,
                GeoBox geoBox,
                Callback<SearchResponse> callback);

    /**
     * Searching based on a center location with a location coordinates
     * Sorting the results by distance starting from the center location.
     * @param page
     * @param fields list of search fields
     * @param location center location
     * @param callback
     */
    void search(int page,
                List<SearchField> fields,
                int pageSize,
                int flags,
                LatLng location,
                Callback<SearchResponse> callback);

    /**
     * Search a term on the dashboard with the default indexedFiles
     * @param page current page
     * @param searchTerm term being searched
     * @param numPage number of pages returned
     * @param flags a binary-compatible int to be used with {@link KioskKitConstants.KioskKitIssueRequestFlags}
     * @param callback ConnectionCallback to receive results / error trace
     */
    void search(int page, String searchTerm, int numPage, int flags, Callback<SearchResponse> callback);

    /**
     * Retrieve the list of the available searchable fields on the backend
     * @param flags a binary-compatible int to be used with {@link KioskKitConstants.KioskKitIssueRequestFlags}
     * @param callback a Callback to receive results
     */
	void retrieveSearchableFields(int flags, Callback<List<String>> callback);

    /**
     * Get the issues which bundle identifiers are in the given list parameter, to link them to their respective skus for resolving purpose
     * @param skuIdentifiers skus identifiers
     * @param flags a binary-compatible int to be used with {@link KioskKitConstants.KioskKitIssueRequestFlags}
     * @param callback a Callback to receive results
     */
	void retrieveIssues(@NonNull List<String> skuIdentifiers,
                        int flags,
                        @NonNull Callback<List<Issue>> callback);

    /**
     * Will launch an async request to retrieve the issue for the given title and issue ID.
     *  @param issueId the issue's identifier
     * @param flags a binary-compatible int to be used with {@link KioskKitConstants.KioskKitIssueRequestFlags}
     * @param callback a Callback to receive results
     */
    void retrieveIssue(@NonNull String issueId,
                       int flags,
                       @NonNull Callback<Issue> callback);

    void retrieveReadingHistory(int numberOfIssues,
                                int page,
                                int flags,
                                @NonNull Callback<List<ReadingHistoryEntry>> callback);

    /**
     * Will launch an async request to retrieve the list of issues for a given category id.
     * Note that the list can be null.
     * Note that the flag to retrieve with are determined at the kioskkit initialisation.
     * @param categoryId a String for which we want the issues.
     * @param page root Ws page
     * @param pageSize sub Ws page
     * @param flags a binary-compatible int to be used with {@link KioskKitConstants.KioskKitIssueRequestFlags}
     * @param callback a ConnectionCallback to receive results. Will be called legitimately twice, with intermediary result in case of sources
     *                 retrieval then. If some error occurs, the error is then returned to this callback.
     */
    void retrieveIssuesForCategory(@NonNull String categoryId,
                                   int page,
                                   int pageSize,
                                   int flags,
                                   @Nullable Map<String, Object> parameters,
                                   @NonNull Callback<List<Issue>> callback);

    /**
     * Will launch an async request to retrieve the last issues for the given title IDs.
     * Note that the issues can be null, and the flag to retrieve with sources can be very costly.
     *
     *  @param titleIds the list of titles the latest issues are searched from
     * @param page root Ws page
     * @param pageSize sub Ws page
     * @param lastDateRead determines the first issue to be retrieved from the backend
     * @param descending if true, the retrieved issues will be descending ordered
     * @param flags a binary-compatible int to be used with {@link KioskKitConstants.KioskKitIssueRequestFlags}
     * @param numberOfIssuesPerTitle the max number of issues retrieved per title. Note that a value below 1 returns an empty list.
     * @param callback a Callback to receive results
     */
    void retrieveLatestIssuesForTitleIDs(@NonNull List<String> titleIds,
                                         int page,
                                         int pageSize,
                                         @Nullable Date lastDateRead,
                                         boolean descending,
                                         int flags,
                                         int numberOfIssuesPerTitle,
                                         @NonNull Callback<List<Issue>> callback);

    /**
     * Will launch an async request to retrieve the list of issues for a given search term.
     * Note that the list can be null, and the flag to retrieve with sources can be very costly.
     *
     * @param term a String for which we want the issues.
     * @param flags a binary-compatible int to be used with {@link KioskKitConstants.KioskKitIssueRequestFlags}
     * @param parameters a Map encapsulating the parameters to be used for queries issues placeholders
     * @param callback a ConnectionCallback to receive results. Will be called legitimately twice, with intermediary result in case of sources
     *                 retrieval then. If some error occurs, the error is then returned to this callback.
     */
    void retrieveIssuesWithSearchTerm(String term,
                                         int flags,
@Nullable Map<String, Object> parameters,
                                         @NonNull Callback<List<Issue>> callback);

}
