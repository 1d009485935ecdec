/*
 * Declares what a kiosk issue manager offers: setup with a context and listeners, buying,
 * downloading, reading and deleting issues, and fetching issue lists by id, title, category,
 * search term, user library, purchases, reading history and latest issues. It also covers
 * free-text and field-based search with optional geographic limits, plus cache invalidation. Every
 * retrieval returns void and hands its result to a Callback. Because it extends the download
 * manager listener and the memory update listener, any implementation also receives download and
 * memory events.
 */
package com.ralvavan.dp.kioskwidgets.manager.issue.interfaces;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.connection.model.search.GeoBox;
import com.ralvavan.dp.connection.model.search.LatLng;
import com.ralvavan.dp.connection.model.search.SearchField;
import com.ralvavan.dp.connection.model.search.SearchResponse;
import com.ralvavan.dp.connection.request.manager.SearchRequestManager;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.manager.issue.IssueManagerImpl;
import com.ralvavan.dp.kioskwidgets.memory.MemoryUpdateListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.push.TaskInfoPushFactory;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IssueManagerInterface extends ZaveDownloadManager.ZaveDownloadManagerListener, MemoryUpdateListener {

    /**
     * The reader-call listener is a type nested in IssueManagerImpl, so this interface depends on
     * that implementation class.
     */
    public void initialize(Context context, IssueManagerImpl.OnReaderCalledListener readerCalledListener, KioskDialogListener dialogListener);

    public void setIssueService(IssueServiceInterface issueService);

    /**
     * Unlike buy, this takes only the issue, with no activity and no purchase listener.
     */
    public void acquiredFromSubscription(@NonNull IssueKiosk issue);

    public void buy(@NonNull final Activity activity, @NonNull final IssueKiosk issue);

    /**
     * Full form of buy: adds the source type, the source format type and a purchase listener, all
     * non-null, which the two-argument overload leaves out.
     */
    public void buy(@NonNull final Activity activity, @NonNull final IssueKiosk issue, @NonNull final SourceInfo.SourceType sourceType, @NonNull final SourceInfo.SourceFormatType sourceFormatType, @NonNull final KioskKitPurchaseListener purchaseListener);
    public void setReadDialogListener(KioskDialogListener dialogListener);
    /**
     * The rights token may be null for cancelDownload and download but must be non-null for read.
     */
    public void cancelDownload(@NonNull final Context context, @NonNull final IssueKiosk issue, @Nullable final String rightsToken);
    public void deleteZaves(@NonNull final IssueKiosk issue);
    /**
     * readingTracks is an optional map of values passed along with the read request.
     */
    public void read(@NonNull final Activity activity, @NonNull final IssueKiosk issue, @NonNull final String rightsToken, @Nullable final Map<String, Object> readingTracks);
    public void download(@NonNull final Context context, @NonNull final IssueKiosk issue, @Nullable final String rightsToken);

    public void retrieveIssueKiosk(@NonNull String id, int cacheCode, @NonNull final Callback<IssueKiosk> listener);
    /**
     * The list overload delivers every requested issue in a single callback rather than one
     * callback per id.
     */
    public void retrieveIssueKioskList(@NonNull List<String> issueInfoIds, int cacheCode, @NonNull final Callback<List<IssueKiosk>> listener);
    /**
     * Title and category lookups each come in two forms: a short one with only a page, and a long
     * one adding pageSize and sortOrder, plus a nullable options map for categories.
     */
    public void retrieveIssueKioskListForTitle(@NonNull String titleID, int page, @NonNull final Callback<List<IssueKiosk>> listener);
    public void retrieveIssueKioskListForTitle(@NonNull String titleID, int page, int pageSize, int sortOrder, @NonNull final Callback<List<IssueKiosk>> listener);
    public void retrieveIssueKioskListForCategory(@NonNull String categoryID, int page, @NonNull final Callback<List<IssueKiosk>> listener);
    public void retrieveIssueKioskListForCategory(@NonNull String categoryID, int page, int pageSize, int sortOrder, @Nullable Map<String, Object> fetchedOptions, @NonNull final Callback<List<IssueKiosk>> listener);
    /**
     * The two search-term methods differ only in the second taking a nullable fetchedOptions map;
     * neither annotates searchTerm.
     */
    public void retrieveIssueKioskListBySearchTerm(String searchTerm, int page, @NonNull final Callback<List<IssueKiosk>> listener);
    public void retrieveIssueKioskListWithSearchTerm(String searchTerm, int page, @Nullable Map<String, Object> fetchedOptions, @NonNull final Callback<List<IssueKiosk>> listener);
    public void retrieveIssueKioskListFromUserLibrary(int page, int pageSize, int sortOrder, @Nullable Map<String, Object> fetchedOptions, @NonNull final Callback<List<IssueKiosk>> listener);
    /**
     * Purchased issues can be fetched either paged, with an optional filter and order, or by
     * cacheCode with no paging at all.
     */
    public void retrieveIssueKioskListPurchased(int page, int pageSize, int sortOrder, @Nullable Map<String, Object> fetchedOptions, @Nullable PurchasedIssueFilter purchasedIssueFilter, @Nullable PurchasedIssueOrder purchasedIssueOrder, @NonNull final Callback<List<IssueKiosk>> listener);
    public void retrieveIssueKioskListPurchased(int cacheCode, @Nullable Map<String, Object> fetchedOptions, @NonNull final Callback<List<IssueKiosk>> listener);

    /**
     * No callback is taken here, so callers get no outcome of the deletion through this interface.
     */
    public void deleteReadingHistoryEntries(@NonNull List<String> entryIDs);
    public void retrieveReadingHistory(int page, int pageSize, int sortOrder, @NonNull final Callback<List<ReadingHistoryEntry>> listener);

    /**
     * publicationDateLowerBound may be null; the boolean, orderDirection and issueCount further
     * shape the returned list.
     */
    public void retrieveLatestIssuesKioskForTitleIDs(@NonNull List<String> titleIDs, int page, int pageSize, @Nullable Date publicationDateLowerBound, boolean alwaysReturnRootIssue, int orderDirection, int issueCount, @NonNull final Callback<List<IssueKiosk>> listener);

    /**
     * Unlike most methods above, these search-related parameters carry no null annotations.
     */
    public void retrieveSearchableFields(int cacheCode, Callback<List<String>> listener);
    public void search(int page, String query, int limit, int orderDirection, Callback<SearchResponse> listener);
    public void search(int page, List<SearchField> searchFields, int limit, int orderDirection, Callback<SearchResponse> listener);
    public void search(int page, List<SearchField> searchFields, int limit, int orderDirection, LatLng latLng, Callback<SearchResponse> listener);
    /**
     * Search overloads narrow step by step: a plain query string, a list of fields, a centre
     * point, a centre with a maximum distance in a RadiusUnit, or a centre with GeoBox bounds.
     */
    public void search(int page, List<SearchField> searchFields, int limit, int orderDirection, LatLng latLng, double maxDistance, SearchRequestManager.RadiusUnit radiusUnit, Callback<SearchResponse> listener);
    public void search(int page, List<SearchField> searchFields, int limit, int orderDirection, LatLng latLng, GeoBox bounds, Callback<SearchResponse> listener);

    public void setTaskInfoFactory(TaskInfoPushFactory taskInfoFactory);

    /**
     * Three separate invalidation entry points: the request cache, the queries cache, and
     * invalidateCaches with no arguments.
     */
    public void invalidateRequestCache();
    public void invalidateQueriesCache();
    public void invalidateCaches();
}
