/*
 * Delivers issues and reading history to callers through callbacks, and passes purchases, source
 * requests and structured searches straight through to the controller or a search request manager.
 * Each retrieval builds a job id from the method name and its arguments, often with the user's
 * crypted mail. It wraps the work in a Scheduler Job with a database branch (runDB), a web-service
 * branch (runWS) and a notifyCB that hands the result to the caller's Callback, then schedules the
 * job with that callback. Both branches report through cacheAndNotify with a result, flags and a
 * ConnectionError, and paged branches OR 0x20000 into the flags when more is left to load. Seven
 * scheduler fields hold the jobs, one of them shared by four paginated methods, and the invalidate
 * methods clear their request or query caches.
 */
package com.ralvavan.dp.kioskkit.service.issue;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.connection.model.search.GeoBox;
import com.ralvavan.dp.connection.model.search.LatLng;
import com.ralvavan.dp.connection.model.search.SearchField;
import com.ralvavan.dp.connection.model.search.SearchResponse;
import com.ralvavan.dp.connection.request.manager.SearchRequestManager;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitReadingHistoryEntryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.Scheduler;
import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The controller and the search manager are assigned once in the constructor. Every method reads
 * them, and so do job callbacks that may run after the method that created them has returned, so
 * they must stay assigned for the life of the service.
 */
public class IssueServiceImpl implements IssueServiceInterface {

    private static final String TAG = "IssueServiceImpl";
    /**
     * Read only in the constructor to obtain the two singletons; buyIssue takes its own context
     * from the caller instead of using this one.
     */
    private Context _context;

    private KioskKitController _kkController;
    private SearchRequestManager _searchRequestManager;

    /**
     * The schedulers are package-private and non-final so tests can reach or replace them. Each is
     * typed by the callback it notifies and the result it carries. Every method that builds a job
     * first passes its scheduler through Objects.requireNonNull, so a field set to null fails with
     * NullPointerException before any job is created.
     */
    @VisibleForTesting
    Scheduler<Callback<Issue>, Issue> _retrieveIssueScheduler = new Scheduler<>();
    @VisibleForTesting
    Scheduler<Callback<List<Issue>>, List<Issue>> _retrieveIssuesScheduler = new Scheduler<>();
    @VisibleForTesting
    Scheduler<Callback<List<Issue>>, List<Issue>> _retrieveIssuesForTitleScheduler = new Scheduler<>();
    @VisibleForTesting
    Scheduler<Callback<List<Issue>>, List<Issue>> _retrieveIssuesWithSearchTermScheduler = new Scheduler<>();
    @VisibleForTesting
    Scheduler<Callback<List<Issue>>, List<Issue>> _retrieveLatestIssuesForTitleIDsScheduler = new Scheduler<>();
    /**
     * Shared by four methods: the paged title retrieval, the category retrieval, the user library
     * and the filtered purchases. Their job ids begin with different method names, which keeps
     * their keys apart, but clearing this scheduler affects all four at once.
     */
    @VisibleForTesting
    Scheduler<Callback<List<Issue>>, List<Issue>> _retrieveIssuesWithIDAndLimitScheduler = new Scheduler<>();
    /**
     * Carries ReadingHistoryEntry lists rather than issues. Besides the two general invalidate
     * methods, deleteReadingHistoryEntries and invalidateReadingHistoryCache also clear it.
     */
    @VisibleForTesting
    Scheduler<Callback<List<ReadingHistoryEntry>>, List<ReadingHistoryEntry>> _retrieveReadingHistoryScheduler = new Scheduler<>();

    /**
     * Both singletons are looked up from the given context. A new SearchRequestManager is built
     * over the shared ConnectionManager for each service instance, so two services do not share
     * one search manager.
     */
    public IssueServiceImpl(Context context){
        _context = context;

        _kkController = KioskKitController.getInstance(_context);
        ConnectionManager conMgr = ConnectionManager.getInstance(_context);
        _searchRequestManager = new SearchRequestManager(conMgr);

    }
    /**
     * Runs the controller save on an AsyncTask background thread and returns at once. The caller
     * gets no signal when the save finishes or fails, so a read issued straight afterwards can run
     * before the save has happened.
     */
    @Override
    public void saveIssue(@NonNull Issue issue, boolean keepOldReadValues) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                _kkController.saveIssue(issue, keepOldReadValues);
                return null;
            }
        }
                .execute();

    }

    /**
     * Delegates unchanged to the controller. The outcome reaches the caller only through the
     * listener argument, which may be null, and no scheduler or job id is involved.
     */
    @Override
    public void buyIssue(@NonNull Context context, @NonNull Issue issue, @Nullable Map<String, Object> queryFields, @Nullable KioskKitPurchaseListener listener) {
        _kkController.buyIssue(context, issue, queryFields, listener);

    }

    /**
     * Delegates unchanged to the controller with the reader key; as with buyIssue, nothing is
     * cached or scheduled here.
     */
    @Override
    public void requestSourceForIssue(@NonNull Issue issue, @NonNull String readerKey, @Nullable KioskKitSourceListener listener) {
        _kkController.requestSourceForIssue(issue, readerKey, listener);

    }

    /**
     * The job id is built from the method name, the issue id and the user's crypted mail, so the
     * same issue requested under another account gets a different id. The caller's callback
     * travels to the scheduler beside the job, and notifyCB later receives it as cb.
     */
    @Override
    public void retrieveIssue(@NonNull final String issueId, int options, @NonNull final Callback<Issue> callback) {
        final String jobId = getTaskId("retrieveIssue", issueId, getCryptedUserId());
        Scheduler<Callback<Issue>, Issue>.Job retrieveJob = Objects.requireNonNull(_retrieveIssueScheduler).new Job(jobId, options) {

            @Override
            public void runDB(int options) {
                // Local lookups report NO_ERROR whatever getIssue returns, including null, so
                // callers have to check the issue itself rather than the error.
                cacheAndNotify(_kkController.getIssue(issueId), options, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int options) {
                // requestIssuesById works on a list, so the single id is wrapped in a one-element
                // list; the second argument is passed as null.
                final List<String> list = new ArrayList<>();
                list.add(issueId);
                _kkController.requestIssuesById(list, null, new KioskKitIssuesPaginatedListener() {
                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, boolean moreToLoad, ConnectionError error) {
                        // A null or empty server list leaves retrievedIssue null, which is then
                        // delivered with the server's error. If more than one issue comes back,
                        // only index 0 is kept, and the moreToLoad hint is ignored because only
                        // one id was asked for.
                        Issue retrievedIssue = null;
                        if (issues != null && issues.size() > 0) {
                            retrievedIssue = issues.get(0);
                        }
                        cacheAndNotify(retrievedIssue, options, error);
                    }

                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                        // The three-argument form forwards with moreToLoad false, so both callback
                        // forms go through the same first-element selection.
                        onIssuesUpdated(title, issues, false, error);
                    }
                });
            }

            // notifyCB is the only place the caller's Callback is invoked; it passes the result,
            // flags and error through unchanged.
            @Override
            public void notifyCB(Callback<Issue> cb, Issue issue, int options, @NonNull ConnectionError connectionError) {
                cb.callback(issue, options, connectionError);
            }
        };

        _retrieveIssueScheduler.schedule(jobId, options, retrieveJob, callback);
    }

    /**
     * The job id holds the whole id list along with the user's crypted mail. The two branches
     * differ in how they treat that list.
     */
    @Override
    public void retrieveIssues(@NonNull final List<String> issueIds, int options, @NonNull final Callback<List<Issue>> callback) {
        final String jobId = getTaskId("retrieveIssues", issueIds, getCryptedUserId());
        Scheduler<Callback<List<Issue>>, List<Issue>>.Job retrieveJob = Objects.requireNonNull(_retrieveIssuesScheduler).new Job(jobId, options) {

            @Override
            public void runDB(int options) {
                // Copying into a HashSet drops duplicates before the database query. For example,
                // ids [a, a, b] become {a, b}. The set has no order, so the order of the result
                // comes from getIssuesWithIds, not from issueIds.
                Set<String> set = new HashSet<>();
                for (String id : issueIds) {
                    set.add(id);
                }
                List<Issue> result = _kkController.getIssuesWithIds(set);
                cacheAndNotify(result, options, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int options) {
                // Unlike runDB, the web branch sends issueIds exactly as given, duplicates and
                // order included.
                _kkController.requestIssuesById(issueIds, null, new KioskKitIssuesPaginatedListener() {
                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, boolean moreToLoad, ConnectionError error) {
                        // When the controller reports another page, bit 0x20000 is ORed into the
                        // flags. For example, options 0x1 with moreToLoad true becomes 0x20001;
                        // with moreToLoad false the flags pass through as 0x1.
                        int optionFlags = options;
                        if (moreToLoad) {
                            optionFlags = optionFlags | 0x20000;
                        }
                        cacheAndNotify(issues, optionFlags, error);
                    }

                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                        // This form carries no paging hint, so the flags go out exactly as runWS
                        // received them.
                        cacheAndNotify(issues, options, error);
                    }
                });
            }

            @Override
            public void notifyCB(Callback<List<Issue>> cb, List<Issue> issues, int options, @NonNull ConnectionError connectionError) {
                cb.callback(issues, options, connectionError);
            }
        };

        _retrieveIssuesScheduler.schedule(jobId, options, retrieveJob, callback);

    }

    /**
     * Unpaged variant with its own scheduler. Its job id has no limit or offset, and the paged
     * overload uses a different scheduler, so the two never share a job.
     */
    @Override
    public void retrieveIssuesForTitle(@NonNull final String titleId, int options, @NonNull final Callback<List<Issue>> callback) {
        final String jobId = getTaskId("retrieveIssuesForTitle", titleId, getCryptedUserId());

        Scheduler<Callback<List<Issue>>, List<Issue>>.Job retrieveJob = Objects.requireNonNull(_retrieveIssuesForTitleScheduler).new Job(jobId, options) {
            @Override
            public void runDB(int options) {
                // The local read takes only the title id and reports NO_ERROR whatever it returns.
                List<Issue> result = _kkController.getIssueForTitleWithId(titleId);
                cacheAndNotify(result, options, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int options) {
                _kkController.requestIssuesForTitleWithId(titleId, new KioskKitIssuesPaginatedListener() {
                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, boolean moreToLoad, ConnectionError error) {
                        // Same paging rule as retrieveIssues: 0x20000 is added only when the
                        // controller says more issues remain for this title.
                        int optionFlags = options;
                        if (moreToLoad) {
                            optionFlags = optionFlags | 0x20000;
                        }
                        cacheAndNotify(issues, optionFlags, error);
                    }

                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                        cacheAndNotify(issues, options, error);
                    }
                }, false);
            }

            @Override
            public void notifyCB(Callback<List<Issue>> cb, List<Issue> issues, int options, @NonNull ConnectionError error) {
                cb.callback(issues, options, error);
            }
        };

        // schedule and add the callback
        _retrieveIssuesForTitleScheduler.schedule(jobId, options, retrieveJob, callback);
    }

    /**
     * Paged variant, keyed by title id, limit, offset and user on the shared scheduler. Its id
     * starts with the same method name as the unpaged overload but also carries limit and offset,
     * and it lives on a different scheduler.
     */
    @Override
    public void retrieveIssuesForTitle(@NonNull final String titleId, int options, final int limit, final int offset, @NonNull final Callback<List<Issue>> callback) {
        final String jobId = getTaskId("retrieveIssuesForTitle", titleId, limit, offset, getCryptedUserId());

        Scheduler<Callback<List<Issue>>, List<Issue>>.Job retrieveJob = Objects.requireNonNull(_retrieveIssuesWithIDAndLimitScheduler).new Job(jobId, options) {

            @Override
            public void runDB(int options) {
                List<Issue> result = _kkController.getIssueForTitleWithIdAndlimit(titleId, limit);
                cacheAndNotify(result, options, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int options) {
                // The two arguments after the title id are passed as null; limit and offset are
                // handed over last, after the listener and a false flag.
                _kkController.requestIssuesForTitleWithId(titleId, null, null, new KioskKitIssuesPaginatedListener() {
                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, boolean moreToLoad, ConnectionError error) {
                        int optionFlags = options;
                        if (moreToLoad) {
                            optionFlags = optionFlags | 0x20000;
                        }
                        cacheAndNotify(issues, optionFlags, error);
                    }

                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                        cacheAndNotify(issues, options, error);
                    }
                }, false, limit, offset);
            }

            @Override
            public void notifyCB(Callback<List<Issue>> cb, List<Issue> issues, int options, @NonNull ConnectionError error) {
                cb.callback(issues, options, error);
            }
        };

        // schedule and add the callback
        _retrieveIssuesWithIDAndLimitScheduler.schedule(jobId, options, retrieveJob, callback);
    }

    /**
     * Keyed by category id, limit, offset, query fields and user on the shared scheduler. In the
     * web branch, only onRequestIssuesAndCategoriesGot delivers issues, and onError and onNoItems
     * deliver failures. Every callback that brings titles or categories is turned into a
     * BadParameter error with a null list. The persisted-issues callback and the two metadata
     * callbacks do nothing.
     */
    @Override
    public void retrieveIssuesForCategory(@NonNull final String categoryId, final int options, final int limit, final int offset, @Nullable final Map<String, Object> queryFields, @NonNull final Callback<List<Issue>> callback) {
        final String jobId = getTaskId("retrieveIssuesForCategory", categoryId, limit, offset, queryFields, getCryptedUserId());

        Scheduler<Callback<List<Issue>>, List<Issue>>.Job retrieveJob = Objects.requireNonNull(_retrieveIssuesWithIDAndLimitScheduler).new Job(jobId, options) {
            @Override
            public void runDB(int options) {
                // The database read receives the category id and the limit and reports NO_ERROR
                // for whatever it returns.
                List<Issue> result = _kkController.getIssuesForCategoryFromDatabase(categoryId, limit);
                cacheAndNotify(result, options, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int options) {
                // The argument order differs from this method's own: offset comes before limit
                // here, followed by false and the ISSUE item type.
                _kkController.requestItemsForCategory(categoryId, queryFields, offset, limit, false, ConnectionGlobals.CategoryItemsType.ISSUE, new KioskKitCategoriesListener() {
                    @Override
                    public void onError(ConnectionError error) {
                        cacheAndNotify(null, options, error);

                    }

                    @Override
                    public void onNoItems(ConnectionError error) {
                        // A no-items answer with a success error would otherwise reach the caller
                        // as a successful null list, so it is replaced by a BadParameter error. A
                        // real failure is forwarded exactly as received.
                        if (ConnectionError.isSuccess(error)) {
                            ConnectionError errorToSend = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                    "retrieveIssuesForCategory : Expected IssueList but got no items");
                            cacheAndNotify(null, options, errorToSend);

                        } else {
                            cacheAndNotify(null, options, error);
                        }

                    }

                    @Override
                    public void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
                        // The categories that arrive with the issues are dropped; only the issue
                        // list reaches the caller.
                        cacheAndNotify(issues, options, ConnectionError.NO_ERROR);
                    }

                    // Left empty, so within this listener issues reach the caller only through the
                    // Got callback above.
                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {

                    }

                    // Titles or categories are the wrong payload for an issue request. Each such
                    // callback throws them away and reports a BadParameter error with a null list,
                    // and the same pattern repeats in the callbacks below.
                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
                        ConnectionError errorToSend = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveIssuesForCategory : Expected IssueList but got categories");
                        cacheAndNotify(null, options, errorToSend);

                    }

                    @Override
                    public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
                        ConnectionError errorToSend = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveIssuesForCategory : Expected IssueList but got categories");
                        cacheAndNotify(null, options, errorToSend);

                    }

                    @Override
                    public void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error) {
                        ConnectionError errorToSend = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveIssuesForCategory : Expected IssueList but got categories");
                        cacheAndNotify(null, options, errorToSend);

                    }

                    @Override
                    public void onRequestSubcategoriesGot(String categoryId, List<Category> categories, ConnectionError error) {
                        ConnectionError errorToSend = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveIssuesForCategory : Expected IssueList but got categories");
                        cacheAndNotify(null, options, errorToSend);

                    }

                    @Override
                    public void onRequestSubcategoriesPersisted(String categoryId, List<Category> categories, ConnectionError error) {
                        ConnectionError errorToSend = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveIssuesForCategory : Expected IssueList but got categories");
                        cacheAndNotify(null, options, errorToSend);

                    }

                    @Override
                    public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
                        ConnectionError errorToSend = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveIssuesForCategory : Expected IssueList but got categories");
                        cacheAndNotify(null, options, errorToSend);
                    }

                    // Metadata results are not part of this method's output and are dropped
                    // without notifying.
                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> metadataValues, ConnectionError error) {

                    }

                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> issuesMetadataValues, ConnectionError error) {

                    }
                });
            }

            @Override
            public void notifyCB(Callback<List<Issue>> cb, List<Issue> issues, int options, @NonNull ConnectionError error) {
                cb.callback(issues, options, error);
            }
        };

        // schedule and add the callback
        _retrieveIssuesWithIDAndLimitScheduler.schedule(jobId, options, retrieveJob, callback);
    }

    /**
     * Keyed by limit, offset, extra fields and user on the shared scheduler. The local branch
     * reads the in-library issues through a call that takes no limit, offset or fields.
     */
    @Override
    public void retrieveIssuesFromUserLibrary(final int options, final int limit, final int offset, @Nullable final Map<String, Object> additionalFields, @NonNull final Callback<List<Issue>> callback) {
        final String jobId = getTaskId("retrieveIssuesFromUserLibrary", limit, offset, additionalFields, getCryptedUserId());

        Scheduler<Callback<List<Issue>>, List<Issue>>.Job retrieveJob = Objects.requireNonNull(_retrieveIssuesWithIDAndLimitScheduler).new Job(jobId, options) {
            @Override
            public void runDB(int options) {
                List<Issue> issuesList = _kkController.getInLibraryIssues();
                // A null or empty library is still passed on, but together with a BadParameter
                // error. That lets callers tell an empty local library apart from a successful
                // read by looking at the error alone.
                if (issuesList == null || issuesList.isEmpty()) {
                    cacheAndNotify(issuesList, options, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                            "retrieveIssuesFromUserLibrary : Expected IssueList but got no items"));
                } else {
                    cacheAndNotify(issuesList, options, ConnectionError.NO_ERROR);
                }
            }

            @Override
            public void runWS(final int options) {
                // Limit, offset and the extra fields all go to the server request, and the same
                // 0x20000 paging rule applies to its answer.
                _kkController.requestUserLibrary(limit, offset, additionalFields, new KioskKitIssuesPaginatedListener() {
                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, boolean moreToLoad, ConnectionError error) {
                        int optionFlags = options;
                        if (moreToLoad) {
                            optionFlags = optionFlags | 0x20000;
                        }
                        cacheAndNotify(issues, optionFlags, error);
                    }

                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                        cacheAndNotify(issues, options, error);
                    }
                });

            }

            @Override
            public void notifyCB(Callback<List<Issue>> cb, List<Issue> results, int options, @NonNull ConnectionError error) {
                cb.callback(results, options, error);
            }
        };

        // schedule and add the callback
        _retrieveIssuesWithIDAndLimitScheduler.schedule(jobId, options, retrieveJob, callback);
    }

    /**
     * Convenience form that asks for everything: limit and offset are -1, and there is no filter
     * and no order. The wrapper callback forwards the result, flags and error unchanged to cb.
     */
    @Override
    public void retrieveIssuesPurchased(int callbackFlags, @Nullable Map<String, Object> additionalFields, @NonNull final Callback<List<Issue>> cb) {
        retrieveIssuesPurchased(callbackFlags, -1, -1, additionalFields, null, null, new Callback<List<Issue>>() {
            @Override
            public void callback(@Nullable List<Issue> result, int callbackFlags, @NonNull ConnectionError connectionError) {
           cb.callback(result, callbackFlags, connectionError);
            }
        }

        );
    }

    /**
     * The job id holds the hash codes of filter and order, or null when either is absent, along
     * with limit, offset, fields and user. Jobs are therefore told apart by those hash codes
     * rather than by the objects themselves.
     */
    @Override
    public void retrieveIssuesPurchased(int callbackFlags, final int limit, final int offset, @Nullable Map<String, Object> additionalFields, @Nullable final PurchasedIssueFilter filter, @Nullable final PurchasedIssueOrder order, @NonNull final Callback<List<Issue>> cb) {

        final String jobId = getTaskId("retrieveIssuesPurchased", limit, offset, additionalFields, filter != null ? filter.hashCode() : null, order != null ? order.hashCode() : null, getCryptedUserId());
        Scheduler<Callback<List<Issue>>, List<Issue>>.Job retrieveJob = Objects.requireNonNull(_retrieveIssuesWithIDAndLimitScheduler).new Job(jobId, callbackFlags) {

            @Override
            public void runDB(int options) {
                List<Issue> issuesList = _kkController.getPurchasedIssues(filter, order, (long) offset, (long) limit);
                // The more-pages bit is inferred from a full page. With limit 20, a list of 20
                // issues sets 0x20000, while 12 issues or an empty list do not. With limit -1 from
                // the convenience overload, no size equals the limit, so the bit is never set.
                int outputFlag = issuesList != null && !issuesList.isEmpty() && issuesList.size() == limit ? options | 0x20000 : options;
                cacheAndNotify(issuesList, outputFlag, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int options) {
                // The boolean argument comes from bit 0x400 of the callbackFlags given to this
                // method, not from the options passed to runWS. For example, 0x401 passes true and
                // 0x001 passes false.
                _kkController.requestPurchasedIssuesFiltered(limit, offset, additionalFields, filter, order, ((callbackFlags & 0x400) > 0), new OnKioskKitIssuesListRetrievedListener() {
                    @Override
                    public void onIssuesRetrieved(List<Issue> issuesList, HashMap<String, Object> requestAdditionalInfo, ConnectionError connectionError) {
                        boolean moreToLoad = false;
                        // The paging hint comes back in the additional-info map under MoreToLoad.
                        // A null map or a missing key counts as no more pages.
                        if (requestAdditionalInfo != null && requestAdditionalInfo.containsKey("MoreToLoad")) {
                            moreToLoad = (boolean) requestAdditionalInfo.get("MoreToLoad");
                        }
                        int outputFlag = moreToLoad ? options | 0x20000 : options;
                        cacheAndNotify(issuesList, outputFlag, connectionError);
                    }
                });
            }

            @Override
            public void notifyCB(Callback<List<Issue>> cb, List<Issue> issues, int callbackFlags, @NonNull ConnectionError error) {
                cb.callback(issues, callbackFlags, error);
            }
        };

        // schedule and add the callback
        _retrieveIssuesWithIDAndLimitScheduler.schedule(jobId, callbackFlags, retrieveJob, cb);
    }

    /**
     * Keyed by search term, extra fields and user. The local search uses only the term and reports
     * a null or empty result as a BadParameter error while still passing the list. The web branch
     * forwards the listener's error as it is.
     */
    @Override
    public void retrieveIssuesWithSearchTerm(final String searchTerm, final int callbackFlags, @Nullable final Map<String, Object> additionalFields, @NonNull final Callback<List<Issue>> callback) {
        final String jobId = getTaskId("retrieveIssuesWithSearchTerm", searchTerm, additionalFields, getCryptedUserId());
        Scheduler<Callback<List<Issue>>, List<Issue>>.Job retrieveJob = Objects.requireNonNull(_retrieveIssuesWithSearchTermScheduler).new Job(jobId, callbackFlags) {

            @Override
            public void runDB(int options) {
                List<Issue> _issueListSearched = _kkController.performLocalIssueSearchWithTerm(searchTerm);
                if (_issueListSearched == null || _issueListSearched.isEmpty()) {
                    cacheAndNotify(_issueListSearched, options,
                            new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesWithSearchTerm : Expected IssueList but got no items"));
                } else {
                    cacheAndNotify(_issueListSearched, options, ConnectionError.NO_ERROR);
                }
            }

            @Override
            public void runWS(final int options) {
                _kkController.requestIssuesWithSearchTerm(searchTerm, additionalFields, new KioskKitIssuesSearchListener() {
                    @Override
                    public void onIssuesWithSearchTermRetrieved(List<Issue> issues, String searchTerm, ConnectionError error) {
                        cacheAndNotify(issues, options, error);

                    }
                });

            }

            @Override
            public void notifyCB(Callback<List<Issue>> cb, List<Issue> issues, int callbackFlags, @NonNull ConnectionError error) {
                cb.callback(issues, callbackFlags, error);
            }
        };

        // schedule and add the callback
        _retrieveIssuesWithSearchTermScheduler.schedule(jobId, callbackFlags, retrieveJob, callback);
    }

    @Override
    public void retrieveLatestIssuesForTitleIDs(@NonNull final List<String> titleIds, final int limit, final int offset, @Nullable final Date date, boolean groupByTitle, int numberOfIssuesByTitle, int callbackFlags, @NonNull final Callback<List<Issue>> callback) {
        // The job id uses the original titleIds list together with limit, offset, date and the
        // grouping arguments.
        final String jobId = getTaskId("retrieveLatestIssuesForTitleIDs", titleIds, limit, offset, date, groupByTitle, numberOfIssuesByTitle);
        // Duplicate title ids are removed once, before the job is built. Both branches then get a
        // fresh ArrayList copy of this set, so the order sent to the controller follows the
        // HashSet, not titleIds.
        final Set<String> titleIdsWithoutOccurrence = new HashSet<>(titleIds);
        Scheduler<Callback<List<Issue>>, List<Issue>>.Job retrieveJob = Objects.requireNonNull(_retrieveLatestIssuesForTitleIDsScheduler).new Job(jobId, callbackFlags) {

            @Override
            public void runDB(int options) {
                List<Issue> results = _kkController.getLatestIssuesFromTitleIDsInDB(new ArrayList<>(titleIdsWithoutOccurrence), limit, offset, date, groupByTitle, numberOfIssuesByTitle);
                cacheAndNotify(results, options, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int options) {

                _kkController.requestLatestIssueForTitleIDs(new ArrayList<>(titleIdsWithoutOccurrence), limit, offset, date, groupByTitle, numberOfIssuesByTitle, new KioskKitTitleIssuesPaginatedListener() {
                    @Override
                    public void onTitlesLatestIssuesGot(List<Title> titles, List<Issue> issues, boolean moreToLoad, ConnectionError error) {
                        // The titles and the moreToLoad hint from the listener are dropped. Only
                        // the issues and the error reach the caller, and the flags stay as runWS
                        // received them.
                        cacheAndNotify(issues, options, error);

                    }
                }, false);

            }

            @Override
            public void notifyCB(Callback<List<Issue>> cb, List<Issue> issues, int callbackFlags, @NonNull ConnectionError error) {
                cb.callback(issues, callbackFlags, error);
            }
        };

        // schedule and add the callback
        _retrieveLatestIssuesForTitleIDsScheduler.schedule(jobId, callbackFlags, retrieveJob, callback);
    }

    /**
     * Follows the controller's user data to the account's crypted mail. It is read afresh each
     * time a job id is built, so a change of account changes the ids of later requests.
     */
    @VisibleForTesting
    public String getCryptedUserId(){
        return _kkController.getUserData().getAccount().getCryptedMail();
    }

    /**
     * Keyed by limit and offset. Both branches are asynchronous: each hands a listener to the
     * controller and notifies only once that listener fires.
     */
    @Override
    public void retrieveReadingHistory(final int callbackFlags, final int limit, final int offset, @NonNull final Callback<List<ReadingHistoryEntry>> callback) {

        final String jobId = getTaskId("retrieveReadingHistory", limit, offset);
        Scheduler<Callback<List<ReadingHistoryEntry>>, List<ReadingHistoryEntry>>.Job retrieveJob = Objects.requireNonNull(_retrieveReadingHistoryScheduler).new Job(jobId, callbackFlags) {

            @Override
            public void runDB(int options) {
                // The controller takes offset before limit, and its listener hands back the page,
                // which is forwarded with NO_ERROR even when resultList is null.
                _kkController.getAllReadingHistoryFromDatabase(offset, limit, new KioskKitReadingHistoryEntryListener() {
                    @Override
                    public void onUserDataRetrieved(int offset, int limit, @Nullable List<ReadingHistoryEntry> resultList) {
                        cacheAndNotify(resultList, options, ConnectionError.NO_ERROR);
                    }
                });
            }

            @Override
            public void runWS(final int options) {

                // Reading history is fetched as remote user data of the READING_HISTORY type,
                // again with offset before limit.
                _kkController.requestAllRemoteUserData(RemoteUserDataInfo.Types.READING_HISTORY, offset, limit, new KioskKitRemoteUserDataRetrievedListener() {
                    @Override
                    public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull ConnectionError error, @Nullable Collection<RemoteUserData> remoteUserData) {
                        // Only an error of type NoError counts as success; any other error is
                        // passed on with a null list. A successful answer with no data also yields
                        // null rather than an empty list.
                        if (error.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
                            if (remoteUserData == null) {
                                cacheAndNotify(null, options, ConnectionError.NO_ERROR);
                            } else {
                                // Each RemoteUserData is wrapped in a ReadingHistoryEntry in the
                                // collection's iteration order. The list is presized to the
                                // collection's size because exactly one entry is added per item.
                                List<ReadingHistoryEntry> readingHistoryEntries = new ArrayList<>(remoteUserData.size());
                                for (RemoteUserData history : remoteUserData) {
                                    ReadingHistoryEntry item = new ReadingHistoryEntry(history);
                                    readingHistoryEntries.add(item);
                                }
                                cacheAndNotify(readingHistoryEntries, options, ConnectionError.NO_ERROR);
                            }
                        } else {
                            cacheAndNotify(null, options, error);
                        }

                    }
                });

            }

            @Override
            public void notifyCB(Callback<List<ReadingHistoryEntry>> cb, List<ReadingHistoryEntry> readingHistoryEntries, int callbackFlags, @NonNull ConnectionError error) {
                cb.callback(readingHistoryEntries, callbackFlags, error);
            }
        };

        // schedule and add the callback
        _retrieveReadingHistoryScheduler.schedule(jobId, callbackFlags, retrieveJob, callback);
    }

    /**
     * Searches go straight to the SearchRequestManager without a scheduler or job id, so nothing
     * here caches or merges them. Every call in this group passes null as the second argument.
     */
    @Override
    public void retrieveSearchableFields(int options, Callback<List<String>> callback) {
        _searchRequestManager.getIssueSearchFields(options, null, callback);
    }

    /**
     * The search overloads differ only in which manager call they choose: plain fields, a point, a
     * point with a box, a point with a radius and unit, or free-text content.
     */
    @Override
    public void search(int options, List<SearchField> searchFields, int limit, int offset, Callback<SearchResponse> callback) {
        _searchRequestManager.searchIssues(options, null, searchFields, limit, offset, callback);

    }

    @Override
    public void search(int options, List<SearchField> searchFields, int limit, int offset, LatLng latLng, Callback<SearchResponse> callback) {
        _searchRequestManager.searchIssuesGeo(options, null, latLng, searchFields, limit, offset, callback);

    }

    @Override
    public void search(int options, List<SearchField> searchFields, int limit, int offset, LatLng latLng, GeoBox geoBox, Callback<SearchResponse> callback) {
        _searchRequestManager.searchIssuesGeoBox(options, null, latLng, geoBox, searchFields, limit, offset, callback);
    }

    @Override
    public void search(int options, List<SearchField> searchFields, int limit, int offset, LatLng latLng, double radius, SearchRequestManager.RadiusUnit unit, Callback<SearchResponse> callback) {
        _searchRequestManager.searchIssuesGeoRadius(options, null, latLng, radius, unit, searchFields, limit, offset, callback);

    }

    @Override
    public void search(int options, String searchTerm, int limit, int offset, Callback<SearchResponse> callback) {
        _searchRequestManager.searchIssuesContent(options, null, searchTerm, limit, offset, callback);
    }

    /**
     * Deletion goes through the controller's remote user data of the READING_HISTORY type.
     * Afterwards only the reading-history scheduler is cleared, and the issue schedulers are left
     * as they are.
     */
    @Override
    public void deleteReadingHistoryEntries(@NonNull List<String> ids) {
        _kkController.deleteRemoteUserDataByKeys(RemoteUserDataInfo.Types.READING_HISTORY, ids);
        _retrieveReadingHistoryScheduler.clearCache();

    }

    /**
     * Clears the request caches of all seven schedulers and leaves their query caches alone;
     * invalidateQueriesCache is the counterpart for query caches.
     */
    @Override
    public void invalidateRequestCache() {

        jobQueueRequestsClean();
    }

    @Override
    public void invalidateQueriesCache() {
        jobQueueQueriesClean();
    }

    /**
     * Uses clearCache, a separate operation from the request and query clears, and touches only
     * the reading-history scheduler.
     */
    @Override
    public void invalidateReadingHistoryCache() {
        _retrieveReadingHistoryScheduler.clearCache();

    }

    /**
     * Passes every parameter to StringUtils.join with a single space as separator. Callers put the
     * method name first so that ids from different methods sharing one scheduler start
     * differently.
     */
    private String getTaskId(Object... params) {
        return StringUtils.join(params, " ");
    }

    /**
     * Covers every scheduler field, including the one shared by four paginated methods, so a call
     * here affects all of them.
     */
    private void jobQueueRequestsClean() {
        _retrieveIssueScheduler.clearRequestsCache();
        _retrieveIssuesScheduler.clearRequestsCache();
        _retrieveIssuesForTitleScheduler.clearRequestsCache();
        _retrieveIssuesWithIDAndLimitScheduler.clearRequestsCache();
        _retrieveIssuesWithSearchTermScheduler.clearRequestsCache();
        _retrieveLatestIssuesForTitleIDsScheduler.clearRequestsCache();
        _retrieveReadingHistoryScheduler.clearRequestsCache();
    }

    /**
     * Same seven schedulers in the same order as the request clear, but calling clearQueriesCache
     * instead.
     */
    private void jobQueueQueriesClean() {
        _retrieveIssueScheduler.clearQueriesCache();
        _retrieveIssuesScheduler.clearQueriesCache();
        _retrieveIssuesForTitleScheduler.clearQueriesCache();
        _retrieveIssuesWithIDAndLimitScheduler.clearQueriesCache();
        _retrieveIssuesWithSearchTermScheduler.clearQueriesCache();
        _retrieveLatestIssuesForTitleIDsScheduler.clearQueriesCache();
        _retrieveReadingHistoryScheduler.clearQueriesCache();
    }


}
