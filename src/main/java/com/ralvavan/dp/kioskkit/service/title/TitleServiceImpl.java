/*
 * Serves titles and their issues by routing each request through a Scheduler dedicated to that
 * request type. Each retrieve method builds a task id from its own name and arguments and creates
 * a Scheduler.Job bound to that scheduler. The job has three hooks: runDB reads through
 * KioskKitController from the local database, runWS asks the web service through the same
 * controller, and notifyCB forwards the result, output flags and a non-null ConnectionError to the
 * caller's Callback. Both data hooks end in the job's cacheAndNotify, and the job is handed to its
 * scheduler together with the callback. Favorites and field search call the controller or
 * SearchRequestManager directly and never pass through a scheduler.
 */
package com.ralvavan.dp.kioskkit.service.title;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.search.SearchField;
import com.ralvavan.dp.connection.model.search.SearchResponse;
import com.ralvavan.dp.connection.request.manager.SearchRequestManager;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesSearchListener;
import com.ralvavan.dp.kioskkit.listener.title.CallbackTitlesPaginated;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.Scheduler;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;
import com.ralvavan.dp.kioskkit.service.title.listener.TitleServiceListener;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Description: This implementation collects all the different requests to the KKController, provides template for the requests, and provides means to invalidate the cache between workers
 */

public class TitleServiceImpl implements TitleServiceInterface {

    /**
     * Constant tag string; nothing else in this class reads it.
     */
    private static final String TAG = "TitleServiceImpl";

    // schedulers
    Scheduler<Callback<List<Title>>, List<Title>> _retrieveTitlesForBundleIDScheduler = new Scheduler();
    /**
     * Each scheduler is typed by the callback it notifies and the result it carries, so a Job
     * built on it must deliver a List<Title>, a Title or a List<Issue> to match.
     */
    Scheduler<Callback<List<Title>>, List<Title>> _retrieveTitlesByBundleIDsScheduler = new Scheduler();
    /**
     * The only scheduler here whose result is a single Title rather than a list, used by
     * retrieveTitleByBundleID.
     */
    Scheduler<Callback<Title>, Title> _retrieveTitleByBundleIdscheduler = new Scheduler();
    /**
     * Receives clearRequestsCache and clearQueriesCache calls from the invalidate methods like
     * every other scheduler field, so the invalidation lists must name it.
     */
    Scheduler<Callback<List<Title>>, List<Title>> _retrieveTitlesByIDScheduler = new Scheduler();
    /**
     * Carries List<Issue> results even though the web service hands back a single Issue, which the
     * job wraps in a one-element list.
     */
    Scheduler<Callback<List<Issue>>, List<Issue>> _retrieveIssuesAndSourcesForTitleIDScheduler = new Scheduler();
    /**
     * Task ids on this scheduler include the fromDate, so the same title asked with two different
     * dates yields two separate tasks.
     */
    Scheduler<Callback<List<Issue>>, List<Issue>> _retrieveLatestIssuesForTitleIDScheduler = new Scheduler();
    /**
     * Shared by both retrieveTitlesInCategory overloads; their task ids differ in item count, so
     * an unpaged and a paged request for one category never share an id.
     */
    Scheduler<Callback<List<Title>>, List<Title>> _retrieveTitlesInCategoryScheduler = new Scheduler();
    /**
     * Task ids here embed the raw search term, so two terms that differ only in case or spacing
     * produce different tasks.
     */
    Scheduler<Callback<List<Title>>, List<Title>> _retrieveTitlesBySearchTermScheduler = new Scheduler();
    /**
     * Serves both retrieveTitles and retrieveTitlesWithPurchases through retrieveTitlesInternal.
     */
    Scheduler<Callback<List<Title>>, List<Title>> _retrieveTitlesScheduler = new Scheduler();

    /**
     * Every database read and web-service request in the jobs goes through this controller.
     */
    private KioskKitController _kkController;
    /**
     * Used only by retrieveSearchableFields and search, which return through their own callbacks
     * without a scheduler.
     */
    private SearchRequestManager _searchRequestManager;
    private Context _context;

    /**
     * CONSTRUCTOR
     *
     * @param context : Context
     */
    public TitleServiceImpl(Context context) {
        // Kept so both collaborators below are built from the same Context.
        _context = context;
        // The controller comes from KioskKitController.getInstance rather than being constructed
        // here.
        _kkController = KioskKitController.getInstance(_context);
        // A new SearchRequestManager is created for each TitleServiceImpl, wrapping the
        // ConnectionManager returned by getInstance.
        _searchRequestManager = new SearchRequestManager(ConnectionManager.getInstance(_context));
    }

    /**
     * Retrieves titles with purchases.
     */
    @Override
    public void retrieveTitlesWithPurchases(int inputFlags, int limit, int offset, @NonNull Callback<List<Title>> cb) {
        // Passing true selects getTitlesWithPurchases in the database path and withPurchases=true
        // in the web-service request.
        retrieveTitlesInternal(inputFlags, true, limit, offset, cb);
    }

    /**
     * Retrieves titles.
     */
    @Override
    public void retrieveTitles(int inputFlags, int limit, int offset, @NonNull Callback<List<Title>> cb) {
        // Passing false selects plain getTitles in the database path and withPurchases=false in
        // the web-service request.
        retrieveTitlesInternal(inputFlags, false, limit, offset, cb);
    }

    /**
     * Shared body of both public title listings; withPurchases is captured by the anonymous Job,
     * so it must be effectively final, as the parameter is.
     */
    private void retrieveTitlesInternal(int inputFlags, boolean withPurchases, int limit, int offset,@NonNull Callback<List<Title>> cb) {

        // The task id joins the arguments with spaces, e.g. limit 20 and offset 40 give
        // "retrieveTitlesLimited 20 40"; a different page therefore becomes a different task.
        String taskId = getTaskId("retrieveTitlesLimited", limit, offset);
        // Bit 0x400 of the input flags decides clearDifferences for the web-service call:
        // inputFlags 0x401 gives true, inputFlags 0x001 gives false.
        final boolean clearDifferences = (inputFlags & 0x400) > 0;
        // Job is an inner class of Scheduler, so the qualified new ties this job to
        // _retrieveTitlesScheduler; requireNonNull throws before the job is built if that field
        // were null.
        Scheduler<Callback<List<Title>>, List<Title>>.Job retrieveTitles
                = Objects.requireNonNull(_retrieveTitlesScheduler).new Job(taskId, inputFlags) {
            // Reads the page from the database and reports it with NO_ERROR, since a local read
            // has no connection error to carry.
            @Override
            public void runDB(int flagsToNotify) {
                // The int limit and offset are boxed with Long.valueOf because these controller
                // methods take Long arguments.
                cacheAndNotify(
                        withPurchases ? _kkController.getTitlesWithPurchases(Long.valueOf(limit), Long.valueOf(offset)) : _kkController.getTitles(Long.valueOf(limit), Long.valueOf(offset)),
                        flagsToNotify,

                        ConnectionError.NO_ERROR);
            }

            // Fetches the page from the web service; flagsToNotify is final so the listener below
            // can capture it.
            @Override
            public void runWS(final int flagsToNotify) {

                // The same limit, offset and clearDifferences computed above are sent along, so
                // the remote page matches the database page the task id describes.
                _kkController.requestAllTitlesFromService(withPurchases, limit, offset, clearDifferences, new TitleServiceListener() {
                    // This request only delivers through onRequestTitlesGot; a single-title answer
                    // is ignored.
                    @Override
                    public void onRequestTitleGot(@Nullable Title title, @Nullable ConnectionError error) {
                    }

                    // Only this callback feeds the job's result.
                    @Override
                    public void onRequestTitlesGot(@NonNull List<Title> titles, @Nullable ConnectionError error) {
                        // notifyCB requires a non-null error, so a null error from the service is
                        // turned into NO_ERROR here before it moves on.
                        cacheAndNotify(titles, flagsToNotify,
                                error == null ? ConnectionError.NO_ERROR : error);
                    }
                });
            }

            // Final delivery step: the result, output flags and error reach the caller's callback
            // unchanged.
            @Override
            public void notifyCB(Callback<List<Title>> cb, List<Title> result, int outputFlags,@NonNull ConnectionError error) {
                cb.callback(result, outputFlags, error);
            }
        };

        // The same task id and flags given to the Job are passed to schedule, together with the
        // callback to notify.
        _retrieveTitlesScheduler.schedule(taskId, inputFlags, retrieveTitles, cb);

    }

    /**
     * Retrieves the titles matching a search term.
     *
     * @param searchTerm Term to search for
     * @param inputFlags Behavior flags
     * @param cb         Request callback
     */
    @Override
    public void retrieveTitlesBySearchTerm(@NonNull final String searchTerm, final int inputFlags, @NonNull Callback<List<Title>> cb) {

        // A term like "news" gives the id "retrieveTitlesBySearchTerm news".
        String taskId = getTaskId("retrieveTitlesBySearchTerm", searchTerm);
        // Bound to the search-term scheduler, separate from the listing scheduler, so clearing one
        // does not touch the other's tasks.
        Scheduler<Callback<List<Title>>, List<Title>>.Job retrieveTitlesBySearchTerm
                = Objects.requireNonNull(_retrieveTitlesBySearchTermScheduler).new Job(taskId, inputFlags) {
            // The local path searches titles already stored in the database.
            @Override
            public void runDB(int flagsToNotify) {
                // The local search runs on the term alone; there is no paging on this path.
                List<Title> results = _kkController.performLocalTitleSearchWithTerm(searchTerm);
                // A local search reports NO_ERROR even when it finds nothing.
                cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
            }

            // The remote search passes null as its second argument and reports through a single
            // listener method.
            @Override
            public void runWS(final int flagsToNotify) {
                // The listener also receives the term back as aSearchTerm, but the captured
                // searchTerm is what this job is keyed on.
                _kkController.requestTitlesWithSearchTerm(searchTerm, null, new KioskKitTitlesSearchListener() {
                    @Override
                    public void onTitlesWithSearchTermRetrieved(List<Title> titles, String aSearchTerm, ConnectionError error) {
                        // The service error is forwarded as received, with no null-to-NO_ERROR
                        // mapping as in retrieveTitlesInternal.
                        cacheAndNotify(titles, flagsToNotify, error);
                    }
                });
            }

            // Same pass-through delivery as the other title jobs.
            @Override
            public void notifyCB(Callback<List<Title>> cb, List<Title> result, int outputFlags, @NonNull ConnectionError error) {
                // Output flags from the scheduler reach the caller untouched.
                cb.callback(result, outputFlags, error);
            }
        };

        // Scheduled under the id built above, so repeated calls with the same term share one task
        // id.
        _retrieveTitlesBySearchTermScheduler.schedule(taskId, inputFlags, retrieveTitlesBySearchTerm, cb);
    }

    /**
     * Retrieve a List of Title objects corresponding to the input Category ID.
     *
     * @param categoryID CategoryID to retrieve
     * @param inputFlags Behavior flags
     * @param cb         Request callback
     */
    @Override
    public void retrieveTitlesInCategory(@NonNull String categoryID, final int inputFlags, @NonNull Callback<List<Title>> cb) {

        // Only the category id goes into this id, e.g. "retrieveTitlesInCategory sports", which
        // the paged overload never produces because it appends limit and offset.
        String taskId = getTaskId("retrieveTitlesInCategory", categoryID);
        // Both category overloads build their jobs on this same scheduler.
        Scheduler<Callback<List<Title>>, List<Title>>.Job retrieveTitlesInCategory
                = Objects.requireNonNull(_retrieveTitlesInCategoryScheduler).new Job(taskId, inputFlags) {
            // Database path for a whole category.
            @Override
            public void runDB(int flagsToNotify) {
                // Passes -1 as the limit where the paged overload passes its limit argument.
                List<Title> results = _kkController.getTitlesForCategoryFromDatabase(categoryID, -1);
                // Local read result is reported with NO_ERROR.
                cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
            }

            // Asks the service for the category's items, restricted to titles.
            @Override
            public void runWS(final int flagsToNotify) {

                // Offset and limit are both -1 here, and requestItemsForCategory takes offset
                // before limit, as the paged overload below shows.
                _kkController.requestItemsForCategory(categoryID, null, -1, -1, false, ConnectionGlobals.CategoryItemsType.TITLE,
                            new KioskKitCategoriesListener() {
                        // Any answer shaped as something other than titles is treated as a
                        // failure: the received error is replaced by a BadParameter error and the
                        // result is null.
                        @Override
                        public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
                            // Overwriting the parameter discards whatever error the service sent,
                            // so the caller always sees the BadParameter message instead.
                            error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                    "requestTitlesForCategory : Expected Title category but got categories");

                            // A null result with an error ends the job for this request.
                            cacheAndNotify(null, flagsToNotify, error);
                        }

                        // The persisted variant of a categories answer gets the same BadParameter
                        // treatment as the received one.
                        @Override
                        public void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error) {
                            // Same message as above so the caller cannot tell received and
                            // persisted categories apart.
                            error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                    "requestTitlesForCategory : Expected Title category but got categories");

                            cacheAndNotify(null, flagsToNotify, error);
                        }

                        // The one success path: the titles and the service's error are forwarded,
                        // and the accompanying categories are dropped.
                        @Override
                        public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories,
                            ConnectionError error) {

                            cacheAndNotify(titles, flagsToNotify, error);
                        }

                        // The persisted counterpart of the titles answer delivers nothing, so the
                        // result comes only from onRequestTitlesAndCategoriesGot.
                        @Override
                        public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories,
                            ConnectionError error) { }

                        // A reported error is passed on with a null result.
                        @Override
                        public void onError(ConnectionError error) {
                            cacheAndNotify(null, flagsToNotify, error);
                        }

                        // An empty answer is only an error if the service says so: a successful
                        // no-items reply is rewritten as BadParameter, while a failing one keeps
                        // its own error.
                        @Override
                        public void onNoItems(ConnectionError error) {
                            // isSuccess decides which of the two branches runs; both end with a
                            // null result.
                            if (ConnectionError.isSuccess(error)) {
                                error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                        "requestTitlesForCategory : Expected Title category but got no items");
                                cacheAndNotify(null, flagsToNotify, error);
                            } else {
                                cacheAndNotify(null, flagsToNotify, error);
                            }
                        }

                        // Subcategories are not titles, so they are rejected the same way as
                        // categories.
                        @Override
                        public void onRequestSubcategoriesGot(String iCategoryId, List<Category> iSubCategories, ConnectionError error) {
                            error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                    "requestTitlesForCategory : Expected Title category but got subcategories");
                            cacheAndNotify(null, flagsToNotify, error);
                        }

                        // Persisted subcategories are rejected like received ones.
                        @Override
                        public void onRequestSubcategoriesPersisted(String iCategoryId, List<Category> iSubCategories,
                            ConnectionError error) {
                            error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                    "requestTitlesForCategory : Expected Title category but got subcategories");
                            cacheAndNotify(null, flagsToNotify, error);
                        }

                        // Issues mixed with categories also count as the wrong item type.
                        @Override
                        public void onRequestIssuesAndCategoriesGot(String iCategoryId, List<Issue> iIssues, List<Category> iSubCategories,
                            ConnectionError error) {
                            error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                    "requestTitlesForCategory : Expected Title category but got issues and categories");
                            cacheAndNotify(null, flagsToNotify, error);
                        }

                        // Same rejection for the persisted issues-and-categories answer.
                        @Override
                        public void onRequestIssuesAndCategoriesPersisted(String iCategoryId, List<Issue> iIssues,
                            List<Category> iSubCategories, ConnectionError error) {
                            error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                    "requestTitlesForCategory : Expected Title category but got issues and categories");
                            cacheAndNotify(null, flagsToNotify, error);
                        }

                        // Metadata callbacks produce no result for this job.
                        @Override
                        public void onIssuesMetadataGot(HashMap<String, Object> issuesInfos, ConnectionError connectionError) { }

                        // Ignored as well; title requests carry no metadata values.
                        @Override
                        public void onMetadataValuesGot(HashMap<String, Object> metadataValues, ConnectionError connectionError) { }
                    });
            }

            // Delivers whatever cacheAndNotify produced, including the null results above.
            @Override
            public void notifyCB(Callback<List<Title>> cb, List<Title> result, int outputFlags, @NonNull ConnectionError error) {
                cb.callback(result, outputFlags, error);
            }
        };

        // The unpaged category task is scheduled on the shared category scheduler.
        _retrieveTitlesInCategoryScheduler.schedule(taskId, inputFlags, retrieveTitlesInCategory, cb);
    }

    /**
     * Paged form of the category lookup; limit and offset join the task id, so
     * "retrieveTitlesInCategory sports 20 0" and "retrieveTitlesInCategory sports 20 20" are
     * separate tasks.
     */
    @Override
    public void retrieveTitlesInCategory(@NonNull final String categoryID, final int inputFlags, final int limit, final int offset,
            @NonNull Callback<List<Title>> cb) {

        // Four items are joined here versus two in the unpaged overload, keeping the two id shapes
        // apart on the shared scheduler.
        String taskId = getTaskId("retrieveTitlesInCategory", categoryID, limit, offset);
        Scheduler<Callback<List<Title>>, List<Title>>.Job retrieveTitlesInCategory
                = Objects.requireNonNull(_retrieveTitlesInCategoryScheduler).new Job(taskId, inputFlags) {
            // Database path for the paged lookup.
            @Override
            public void runDB(int flagsToNotify) {
                // The limit is forwarded to the database query as given.
                List<Title> results = _kkController.getTitlesForCategoryFromDatabase(categoryID, limit);
                cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
            }

            // Same listener handling as the unpaged overload; only the paging arguments differ.
            @Override
            public void runWS(final int flagsToNotify) {
                // Offset comes before limit in this call; swapping them would request the wrong
                // page.
                _kkController.requestItemsForCategory(categoryID, null, offset, limit, false, ConnectionGlobals.CategoryItemsType.TITLE,
                        new KioskKitCategoriesListener() {
                    // Categories in place of titles become a BadParameter error with a null
                    // result.
                    @Override
                    public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
                        // The service error is replaced, not combined.
                        error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "requestTitlesForCategory : Expected Title category but got categories");

                        cacheAndNotify(null, flagsToNotify, error);
                    }

                    // Persisted categories are rejected like received ones.
                    @Override
                    public void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error) {
                        error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "requestTitlesForCategory : Expected Title category but got categories");

                        cacheAndNotify(null, flagsToNotify, error);
                    }

                    // Only this answer supplies titles to the caller.
                    @Override
                    public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories,
                                                                ConnectionError error) {

                        cacheAndNotify(titles, flagsToNotify, error);
                    }

                    // Delivers nothing; the result comes from the received-titles callback.
                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories,
                        ConnectionError error) { }

                    // Failure is forwarded with a null result.
                    @Override
                    public void onError(ConnectionError error) {
                        cacheAndNotify(null, flagsToNotify, error);
                    }

                    // A successful empty reply is turned into BadParameter; a failing one keeps
                    // the service error.
                    @Override
                    public void onNoItems(ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                    "requestTitlesForCategory : Expected Title category but got no items");
                            cacheAndNotify(null, flagsToNotify, error);
                        } else {
                            cacheAndNotify(null, flagsToNotify, error);
                        }
                    }

                    // Subcategories in place of titles are rejected.
                    @Override
                    public void onRequestSubcategoriesGot(String iCategoryId, List<Category> iSubCategories, ConnectionError error) {
                        error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "requestTitlesForCategory : Expected Title category but got subcategories");
                        cacheAndNotify(null, flagsToNotify, error);
                    }

                    // Persisted subcategories are rejected the same way.
                    @Override
                    public void onRequestSubcategoriesPersisted(String iCategoryId, List<Category> iSubCategories,
                        ConnectionError error) {
                        error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "requestTitlesForCategory : Expected Title category but got subcategories");
                        cacheAndNotify(null, flagsToNotify, error);
                    }

                    // Issues with categories are rejected as the wrong item type.
                    @Override
                    public void onRequestIssuesAndCategoriesGot(String iCategoryId, List<Issue> iIssues, List<Category> iSubCategories,
                        ConnectionError error) {
                        error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "requestTitlesForCategory : Expected Title category but got issues and categories");
                        cacheAndNotify(null, flagsToNotify, error);
                    }

                    // Persisted issues with categories are rejected likewise.
                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String iCategoryId, List<Issue> iIssues,
                        List<Category> iSubCategories, ConnectionError error) {
                        error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "requestTitlesForCategory : Expected Title category but got issues and categories");
                        cacheAndNotify(null, flagsToNotify, error);
                    }

                    // Metadata results are not used for title lists.
                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> issuesInfos, ConnectionError connectionError) {

                    }

                    // Metadata values are likewise not used.
                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> metadataValues, ConnectionError connectionError) {

                    }
                });

            }

            // Pass-through delivery to the caller.
            @Override
            public void notifyCB(Callback<List<Title>> cb, List<Title> result, int outputFlags, @NonNull ConnectionError error) {
                cb.callback(result, outputFlags, error);
            }
        };

        // Scheduled on the same category scheduler as the unpaged overload.
        _retrieveTitlesInCategoryScheduler.schedule(taskId, inputFlags, retrieveTitlesInCategory, cb);
    }

    /**
     * Retrieves the latest issues for a specified Title ID.
     *
     * @param titleID  a Title ID.
     * @param fromDate Nullable fromDate (Filters by publishing date)
     * @param inputFlags  Behavior flags
     * @param cb       Request callback
     */
    @Override
    public void retrieveLatestIssuesForTitleID(@NonNull final String titleID, @Nullable final Date fromDate,
            final int inputFlags, @NonNull Callback<List<Issue>> cb) {

        // fromDate is part of the task id, so requests for one title with different dates are
        // distinct tasks.
        String taskId = getTaskId("retrieveLatestIssuesForTitleID", titleID, fromDate);
        // A single-element list of the requested title id.
        final List<String> titleIDs = new ArrayList<>(1);
        titleIDs.add(titleID);

        // Issue results run on their own scheduler, separate from the title schedulers.
        Scheduler<Callback<List<Issue>>, List<Issue>>.Job retrieveLatestIssuesForTitleID
                = Objects.requireNonNull(_retrieveLatestIssuesForTitleIDScheduler).new Job(taskId, inputFlags) {
            // Reads the latest issues for the title from the database, filtered by fromDate.
            @Override
            public void runDB(int flagsToNotify) {
                // The same nullable fromDate reaches both the database and the web-service path.
                List<Issue> results = _kkController.getLatestIssueForTitleWithIdFromDatabase(titleID, fromDate);
                cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
            }

            // Remote path; the final boolean argument to the controller is fixed at false.
            @Override
            public void runWS(final int flagsToNotify) {
                // The listener reports through onIssuesUpdated only.
                _kkController.requestLatestIssueForTitleWithId(titleID, fromDate, new KioskKitIssuesListener() {
                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                        cacheAndNotify(issues, flagsToNotify, error);
                    }
                }, false);
            }

            // Pass-through delivery of the issue list.
            @Override
            public void notifyCB(Callback<List<Issue>> cb, List<Issue> result, int outputFlags, @NonNull ConnectionError error) {
                cb.callback(result, outputFlags, error);
            }
        };

        // Scheduled under the title-and-date id built above.
        _retrieveLatestIssuesForTitleIDScheduler.schedule(taskId, inputFlags, retrieveLatestIssuesForTitleID, cb);
    }

    /**
     * Retrieves the issue and its source for a specified Title ID.
     *
     * @param titleID a Title ID.
     * @param inputFlags Behavior flags
     * @param cb       Request callback
     */
    @Override
    public void retrieveIssueAndSourcesForTitleID(@NonNull final String titleID, final int inputFlags, @NonNull Callback<List<Issue>> cb) {

        // Keyed on the title id alone, e.g. "retrieveIssuesAndSourcesForTitleID T1".
        String taskId = getTaskId("retrieveIssuesAndSourcesForTitleID", titleID);
        // Another single-element list of the title id.
        final List<String> titleIDs = new ArrayList<>(1);
        titleIDs.add(titleID);

        // Result type is List<Issue> even though each path yields at most one issue.
        Scheduler<Callback<List<Issue>>, List<Issue>>.Job retrieveIssuesAndSourcesForTitleID
                = Objects.requireNonNull(_retrieveIssuesAndSourcesForTitleIDScheduler).new Job(taskId, inputFlags) {
            // The database path asks for at most one issue of the title, matching the single issue
            // the service returns.
            @Override
            public void runDB(int flagsToNotify) {
                // A limit of 1 keeps the local result the same size as the remote one.
                List<Issue> results = _kkController.getIssueForTitleWithIdAndlimit(titleID, 1);
                cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
            }

            // The service answers with one issue plus its SourceInfo.
            @Override
            public void runWS(final int flagsToNotify) {
                _kkController.requestIssueAndSourceForTitle(titleID, new KioskKitIssueAndSourceListener() {

                    // The SourceInfo is not passed on; only the issue reaches the caller.
                    @Override
                    public void onIssueAndSourceRetrieved(Issue issue, SourceInfo sourceInfo, ConnectionError error) {
                        // The single issue is wrapped in a new list to fit the List<Issue> result
                        // type; ArrayList.add accepts null, so a null issue becomes a one-element
                        // list holding null.
                        final List<Issue> results = new ArrayList<>();
                        results.add(issue);
                        cacheAndNotify(results, flagsToNotify, error);
                    }
                });
            }

            // Pass-through delivery.
            @Override
            public void notifyCB(Callback<List<Issue>> cb, List<Issue> result, int outputFlags, @NonNull ConnectionError error) {
                cb.callback(result, outputFlags, error);
            }
        };

        // Scheduled on the issue-and-source scheduler.
        _retrieveIssuesAndSourcesForTitleIDScheduler.schedule(taskId, inputFlags, retrieveIssuesAndSourcesForTitleID, cb);
    }

    /**
     * Retrieves the Title corresponding to a bundle ID.
     *
     * @param bundleID a bundle ID.
     * @param inputFlags Behavior flags
     * @param cb       Request callback
     */
    @Override
    public void retrieveTitleByBundleID(@NonNull final String bundleID, final int inputFlags, @NonNull Callback<Title> cb) {

        // Keyed on the bundle id, e.g. "retrieveTitleByBundleID b1".
        String taskId = getTaskId("retrieveTitleByBundleID", bundleID);

        // The only job here whose result is a single Title.
        Scheduler<Callback<Title>, Title>.Job retrieveTitleByID
                = Objects.requireNonNull(_retrieveTitleByBundleIdscheduler).new Job(taskId, inputFlags) {
            // The database path looks the bundle id up with getTitleWithId.
            @Override
            public void runDB(int flagsToNotify) {
                // A local lookup reports NO_ERROR whether or not a title was found.
                cacheAndNotify(_kkController.getTitleWithId(bundleID), flagsToNotify, ConnectionError.NO_ERROR);
            }

            // Remote lookup by bundle id.
            @Override
            public void runWS(final int flagsToNotify) {

                // Only the single-title callback produces a result.
                _kkController.requestTitleByBundleId(bundleID, new KioskKitTitleListener() {
                    // Forwards the title and the service error directly.
                    @Override
                    public void onTitleUpdated(Title title, ConnectionError error) {
                        cacheAndNotify(title, flagsToNotify, error);
                    }

                    // A list answer is ignored for this single-title request.
                    @Override
                    public void onTitlesUpdated(List<Title> titles, ConnectionError error) { }
                });
            }

            // Pass-through delivery of the single Title.
            @Override
            public void notifyCB(Callback<Title> cb, Title result, int outputFlags, @NonNull ConnectionError error) {
                cb.callback(result, outputFlags, error);
            }
        };

        // Scheduled on the single-title scheduler.
        _retrieveTitleByBundleIdscheduler.schedule(taskId, inputFlags, retrieveTitleByID, cb);
    }

    /**
     * Retrieves a List of Title corresponding to an input List of bundleIDs.
     *
     * @param bundleIDs       : List of Bundle IDs.
     * @param withPurchases   : Whether purchases are included
     * @param limit           : Maximum number of titles
     * @param offset          : Offset of the first title
     * @param inputFlags         : Behavior flags
     * @param cb              : Callback result
     */
    @Override
    public void retrieveTitlesByBundleIDs(@NonNull final List<String> bundleIDs, final boolean withPurchases,
            final int limit, final int offset, int inputFlags, @NonNull Callback<List<Title>> cb) {

        // Only the bundle id list goes into the id; withPurchases, limit and offset are not part
        // of it.
        String taskId = getTaskId("retrieveTitlesByBundleIDs", bundleIDs);
        // Same 0x400 test as in retrieveTitlesInternal: inputFlags 0x400 gives true, inputFlags 0
        // gives false.
        final boolean clearDifferences = (inputFlags & 0x400) > 0;
        // Bound to the bundle-ids scheduler.
        Scheduler<Callback<List<Title>>, List<Title>>.Job retrieveTitlesByBundleIDs
                = Objects.requireNonNull(_retrieveTitlesByBundleIDsScheduler).new Job(taskId, inputFlags) {
            // Database path applies purchases, limit and offset locally.
            @Override
            public void runDB(int flagsToNotify) {
                // All four selection arguments reach the database query.
                final List<Title> results = _kkController.getTitlesByBundleIDsFromDatabase(bundleIDs, withPurchases, limit, offset);
                cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
            }

            // Remote path with the same selection arguments plus clearDifferences.
            @Override
            public void runWS(final int flagsToNotify) {
                // The paginated callback also reports whether more pages remain.
                _kkController.requestTitlesByBundleIDs(bundleIDs, withPurchases, limit, offset, clearDifferences, new CallbackTitlesPaginated() {
                    @Override
    public void callback(List<Title> titlesPaginated, boolean moreToLoad, ConnectionError iConnectionError) {
                        // flag telling the caller that more pages are available
                        int flagsWithMoreToLoad = moreToLoad ? flagsToNotify | 0x20000 : flagsToNotify;
                        // With flagsToNotify 0x2 and moreToLoad true the caller gets 0x20002; with
                        // moreToLoad false it gets 0x2 unchanged.
                        cacheAndNotify(titlesPaginated, flagsWithMoreToLoad, iConnectionError);
                    }
                });
            }

            // Pass-through delivery; the more-pages bit arrives in outputFlags.
            @Override
            public void notifyCB(Callback<List<Title>> cb, List<Title> result, int outputFlags, @NonNull ConnectionError error) {
                cb.callback(result, outputFlags, error);
            }
        };

        // Scheduled under the bundle-ids id built above.
        _retrieveTitlesByBundleIDsScheduler.schedule(taskId, inputFlags, retrieveTitlesByBundleIDs, cb);
    }


    /**************************************************************************/
    /**************************   CHECK AND MANAGE STATUS   *************************/
    /**************************************************************************/

    @Override
    public boolean isFavorite(@NonNull String titleID){
        // Synchronous database check with no scheduler, caching or callback involved.
        return _kkController.checkFavoriteTitleFromDatabase(titleID);
    }

    /**
     * Switches between activate and deactivate on the flag; no result is returned and no scheduler
     * is involved.
     */
    @Override
    public void setFavorite(@NonNull String titleID, boolean favorite){
        if(favorite){
            _kkController.activateFavoriteTitleByID(titleID);
        } else {
            _kkController.deactivateFavoriteTitleByID(titleID);
        }
    }

    /**
     * Delegated straight to SearchRequestManager with null as the second argument, so no scheduler
     * cache applies and the invalidate methods do not affect it.
     */
    @Override
    public void retrieveSearchableFields(int inputFlags, Callback<List<String>> callback) {
        _searchRequestManager.getTitleSearchFields(inputFlags, null, callback);
    }

    /**
     * Field search is also delegated directly, passing the field list and paging values unchanged.
     */
    @Override
    public void search(int inputFlags, List<SearchField> searchFieldList, final int limit, int offset, Callback<SearchResponse> callback) {

        _searchRequestManager.searchTitles(inputFlags, null, searchFieldList, limit, offset, callback);

    }


    /**
     * Clears the request cache on all nine schedulers, the ones without a retrieve method here
     * included.
     */
    @Override
    public void invalidateRequestCache() {
        // The nine calls run in sequence, one per scheduler field.
        _retrieveTitleByBundleIdscheduler.clearRequestsCache();
        _retrieveTitlesByBundleIDsScheduler.clearRequestsCache();
        _retrieveTitlesForBundleIDScheduler.clearRequestsCache();
        _retrieveTitlesByIDScheduler.clearRequestsCache();
        _retrieveIssuesAndSourcesForTitleIDScheduler.clearRequestsCache();
        _retrieveLatestIssuesForTitleIDScheduler.clearRequestsCache();
        _retrieveTitlesInCategoryScheduler.clearRequestsCache();
        _retrieveTitlesBySearchTermScheduler.clearRequestsCache();
        _retrieveTitlesScheduler.clearRequestsCache();
    }

    /**
     * Clears the query cache on the same nine schedulers, in the same order as
     * invalidateRequestCache.
     */
    @Override
    public void invalidateQueriesCache() {
        _retrieveTitleByBundleIdscheduler.clearQueriesCache();
        _retrieveTitlesByBundleIDsScheduler.clearQueriesCache();
        _retrieveTitlesForBundleIDScheduler.clearQueriesCache();
        _retrieveTitlesByIDScheduler.clearQueriesCache();
        _retrieveIssuesAndSourcesForTitleIDScheduler.clearQueriesCache();
        _retrieveLatestIssuesForTitleIDScheduler.clearQueriesCache();
        _retrieveTitlesInCategoryScheduler.clearQueriesCache();
        _retrieveTitlesBySearchTermScheduler.clearQueriesCache();
        _retrieveTitlesScheduler.clearQueriesCache();
    }

    /**
     * Clears query caches first and request caches second, on every scheduler.
     */
    @Override
    public void invalidateCaches(){
        invalidateQueriesCache();
        invalidateRequestCache();
    }

    /**
     * Generates a task id by joining the given items with spaces.
     * @param objItems items identifying the task
     * @return the task id
     */
    private String getTaskId(Object... objItems) {
        // StringUtils.join with a space, e.g. items "retrieveTitlesInCategory", "sports", 20, 0
        // give "retrieveTitlesInCategory sports 20 0".
        return StringUtils.join(objItems, " ");
    }

    /**
     * Reads the value through the controller's user data and its account on each call; nothing is
     * stored in this service.
     */
    public String getCryptedUserId() {
        return _kkController.getUserData().getAccount().getCryptedMail();
    }
}
