/*
 * Fronts the connection helper for a kiosk client. Image URL lookups pass straight through to it.
 * Subscription and issue requests are wrapped in Runnables and handed to executeDPConnectionTask,
 * and their server callbacks turn ProductInfo or IssueInfo records into Product, Sku and Issue
 * models. Those models are written to local storage in a BaseAsyncTask's doInBackground, and
 * onPostExecute reports the result to the caller's listener and, when asked, to the global hooks
 * performIssueListUpdated or performSubscriptionsUpdated. Local reads of stored issues use ORMLite
 * query builders from _dataController, and every request path dereferences _connectionHelper, so
 * it must be set before any of them runs.
 */
package com.ralvavan.dp.kioskkit;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.AllTitlesIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.subscription.AllUserSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.subscription.TitleSubscriptionsListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorCriteria;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorUtil;
import com.ralvavan.dp.kioskkit.model.comparator.IssueComparator;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.j256.ormlite.stmt.QueryBuilder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements the connection listener interfaces so it can pass itself as the callback, as
 * requestUserSubscriptionsForTitleId does with KioskKitController.this.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Supplies the issue DAO used by the local database queries below; being final, it is fixed
     * for the controller's lifetime.
     */
    private final KioskKitDataController _dataController;

    /**
     * Every remote request and image URL lookup goes through this helper; it also holds the user
     * data whose subscribed product list is rewritten on each application-wide subscription
     * refresh.
     */
    private ConnectionHelper _connectionHelper;
    /**
     * Builds the NoIssuesError reported when a successful issue request returns an empty list.
     */
    private ConnectionErrorFactory _connectionErrorFactory;
    /**
     * Availability filter sent with every title issue request, both the latest-issue and the
     * paginated ones.
     */
    private ConnectionGlobals.IssueAvailability _issueAvailability;

    /**
     * Uses only id and size; the overloads below add an optional scale type and format, either of
     * which may be null.
     */
    public String getImageUrl(String imageId, Point size) {
        return _connectionHelper.getImageUrl(imageId, size);
    }

    public String getImageUrl(final String imageId, final Point size, @Nullable final Kyashu.ScaleType scaleType) {
        // Delegates with a null format, so it differs from the two-argument form only by the scale
        // type.
        return getImageUrl(imageId, size, scaleType, null);
    }

    public String getImageUrl(final String imageId, final Point size, @Nullable final Kyashu.ScaleType scaleType, @Nullable final Kyashu.Format format) {
        return _connectionHelper.getImageUrl(imageId, size, scaleType, format);
    }

    /**
     * Title images are looked up by title id through a separate helper call rather than by image
     * id.
     */
    public String getUrlForImageTitleWithId(final String titleId, final Point size) {
        return _connectionHelper.getImageUrlForTitle(titleId, size);
    }

    public String getUrlForImageTitleWithId(final String titleId, final Point size, @Nullable final Kyashu.ScaleType scaleType) {
        return _connectionHelper.getImageUrlForTitle(titleId, size, scaleType);
    }

    public String getUrlForImageTitleWithId(final String titleId) {
        return _connectionHelper.getImageUrlForTitle(titleId);
    }

    /**
     * No caller listener here: the controller itself is passed as the callback. An empty or null
     * id makes the task do nothing, with no callback at all.
     */
    public void requestUserSubscriptionsForTitleId(final String titleId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(titleId)) {
                    _connectionHelper.getUserSubscriptionsForTitle(titleId, KioskKitController.this);
                }
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Fetches the user's subscriptions for one title, turns each ProductInfo into a Product,
     * attaches Skus fetched for their sku strings, then records them in user data and the database
     * against the stored Title. The listener is called on every path: with the products on
     * success, an empty list and the original error on failure, or a NoTitleFoundError when the
     * title is not stored locally.
     */
    public void requestUserSubscriptionsForTitleID(@NonNull final String titleID, final TitleSubscriptionsListener listener) {

        Runnable task = new Runnable() {
            // Collected list handed to the listener; it is a field of the Runnable, so it stays
            // empty when the request fails or the title is missing.
            List<Product> userTitleSubscriptions = new ArrayList<Product>();

            @Override
            public void run() {
                _connectionHelper.getUserSubscriptionsForTitle(titleID, new UserSubscriptionsListener() {
                    @Override
                    public void onUserSubscriptionsFinished(String titleID, List<ProductInfo> userSubscriptionsTitlesInfo, ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {

                            List<String> skuProducts = new ArrayList<String>();

                            // The title must already be stored locally, since the products are
                            // saved against it; otherwise the success error is replaced below.
                            Title titleAssociated = getTitleWithId(titleID);
                            if (titleAssociated != null) {
                                List<Product> titleSubscriptions = getProductsFromTitle(titleID);

                                // A null or empty server list still runs the updates below, just
                                // with empty lists.
                                if (userSubscriptionsTitlesInfo != null && !userSubscriptionsTitlesInfo.isEmpty()) {
                                    for (ProductInfo userSubscriptionsInfo : userSubscriptionsTitlesInfo) {
                                        skuProducts.add(userSubscriptionsInfo.getSku());
                                        userTitleSubscriptions.add(Product.getProductFromProductInfo(userSubscriptionsInfo));
                                    }
                                }
                                // Order matters: Skus are fetched and set on the products before
                                // those products are compared with the title's stored products in
                                // user data and then saved under the title.
                                List<Sku> skuList = requestSkusInternal(skuProducts);
                                updateSkusForProducts(skuList, userTitleSubscriptions);
                                updateUserProductsInUserData(titleSubscriptions, userTitleSubscriptions);
                                updateProductsInDatabase(userTitleSubscriptions, titleAssociated, true);
                            } else {
                                // Overwrites the success value so the listener sees a failure even
                                // though the server call succeeded.
                                error = new ConnectionError(ConnectionError.ConnectionErrorType.NoTitleFoundError, "");
                            }
                        }
                        listener.callback(titleID, userTitleSubscriptions, error);
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * With no listener, completion calls performSubscriptionsUpdated instead.
     */
    public void requestApplicationUserSubscriptions() {
        requestApplicationUserSubscriptions(null);
    }

    /**
     * Two hops: the network call runs inside executeDPConnectionTask, then its callback starts a
     * BaseAsyncTask so the storage update in doInBackground is kept apart from the listener call
     * in onPostExecute.
     */
    public void requestApplicationUserSubscriptions(@Nullable final AllUserSubscriptionsListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getApplicationUserSubscriptions(new OnApplicationUserSubscriptionsFinishedListener() {
                    @Override
                    public void onApplicationUserSubscriptionsFinished(final List<ProductInfo> newUserSubscriptions, final ConnectionError error) {
                        new BaseAsyncTask<Void, Void, List<Product>>() {
                            @Override
                            protected List<Product> doInBackground(Void... params) {
                                List<Product> result = null;
                                // On a null server list the stored subscriptions are left
                                // untouched and the listener gets a null result together with the
                                // error.
                                if (newUserSubscriptions != null) {
                                    result = updateApplicationUserSubscriptions(newUserSubscriptions);
                                }
                                return result;
                            }

                            @Override
                            protected void onPostExecute(List<Product> result) {
                                super.onPostExecute(result);

                                // A listener replaces the global notification; exactly one of the
                                // two is called.
                                if (listener != null) {
                                    listener.callback(result, error);
                                } else {
                                    performSubscriptionsUpdated();
                                }
                            }
                        }.execute();
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Replaces rather than merges the user's subscribed products, because the list is cleared
     * first: stored ids A and B with a response holding B and C leave B and C.
     */
    private List<Product> updateApplicationUserSubscriptions(@NonNull List<ProductInfo> userSubscriptions) {
        List<String> skuProducts = new ArrayList<String>();
        List<Product> productList = new ArrayList<Product>();

        _connectionHelper.getUserData().getSubscribedProducts().clear();

        for (ProductInfo newUserSubscriptiontitleInfo : userSubscriptions) {
            _connectionHelper.getUserData().getSubscribedProducts().add(newUserSubscriptiontitleInfo.getProductId());
            skuProducts.add(newUserSubscriptiontitleInfo.getSku());
            productList.add(Product.getProductFromProductInfo(newUserSubscriptiontitleInfo));
        }

        // User data is saved with the new product ids before the Sku lookup starts.
        _connectionHelper.getUserData().save();
        List<Sku> skuList = requestSkusInternal(skuProducts);
        updateSkusForProducts(skuList, productList);

        // A null title is passed because these subscriptions cover the whole application, not one
        // title; the returned list is what the listener receives.
        return updateProductsInDatabase(productList, null, true);
    }

    // LATEST ISSUE
    public void requestLatestIssueForTitleWithId(final String titleId, Date fromDate, final KioskKitIssuesListener kioskKitIssuesListener, final boolean callGlobalListener) {
        //convert fromDate into next day
        final Date nextDay = getNextDay(fromDate);
        // nextDay is computed on the caller's thread before the task is queued; for example 14:30
        // on any day becomes 00:00 at the start of the following day.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // With an empty or null title id nothing is requested and neither listener is
                // called.
                if (!TextUtils.isEmpty(titleId)) {
                    _connectionHelper.getLatestIssueForTitle(titleId, nextDay, _issueAvailability, new AllIssuesListener() {
                        @Override
                        public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final ConnectionError error) {
                            // Results are kept in fields because doInBackground computes them and
                            // onPostExecute reports them.
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private ConnectionError _connectionError;
                                private List<Issue> _issuesFromTitle;
                                private Title _currentTitle;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    _connectionError = error;
                                    _issuesFromTitle = new ArrayList<Issue>();

                                    // Looked up even when the request failed, and null when the
                                    // title is not stored locally.
                                    _currentTitle = getTitleWithId(titleId);
                                    // A successful but empty response becomes NoIssuesError, so
                                    // callers can tell no issues from a failed request; a failed
                                    // request keeps its own error and an empty issue list.
                                    if (ConnectionError.isSuccess(error)) {
                                        if (!allIssues.isEmpty()) {
                                            //update database
                                            _issuesFromTitle.addAll(updateIssuesInDatabase(_currentTitle, allIssues, true));
                                        } else {
                                            _connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    // The global update fires before the caller's listener.
                                    if (callGlobalListener) {
                                        performIssueListUpdated();
                                    }

                                    if (kioskKitIssuesListener != null) {
                                        kioskKitIssuesListener.onIssuesUpdated(_currentTitle, _issuesFromTitle, _connectionError);
                                    }
                                }
                            };
                            saveIssueAsyncTask.submit();
                        }
                    });
                }
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Asks for the latest issues of several titles in one paginated request; the results are
     * transformed into Issue and Source models, linked to their stored titles, given Skus and
     * saved, then reported with the server's moreToLoad flag.
     */
    public void requestLatestIssueForTitleIDs(final List<String> titleIDs, final int limit, final int offset,
                                              @Nullable final Date beforeDate, final boolean groupByTitles, final int issuesCountByTitle,
                                              final KioskKitTitleIssuesPaginatedListener kioskKitTitleIssuesListener, final boolean callGlobalListener) {

        // Built first and captured by the Runnable below, which uses it only when titleIDs is
        // non-null.
        final AllTitlesIssuesPaginatedListener titleIssuesListener = new AllTitlesIssuesPaginatedListener() {
            @Override
            public void onAllIssuesFinished(final List<String> titleIDs, final List<IssueInfo> allIssuesInfo, final boolean moreToLoad, final ConnectionError error) {
                BaseAsyncTask<Void, Void, TitleIssueItem> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, TitleIssueItem>() {
                    @Override
                    protected TitleIssueItem doInBackground(Void... params) {
                        // Titles come from local storage, so an id not stored yet yields no Title
                        // and its issues get no title link.
                        List<Title> titlesFromIDs = getTitlesWithIDs(titleIDs);
                        List<String> productIdList = new ArrayList<String>();

                        List<Issue> issuesToSave = new ArrayList<Issue>();
                        List<Source> sourcesToSave = new ArrayList<Source>();

                        try {

                            // null is passed in place of a single title because the issues span
                            // several titles; the title link is set by hand below.
                            IssueInfosToIssuesTransformer transformer = new IssueInfosToIssuesTransformer(null, allIssuesInfo);
                            transformer.transform();

                            issuesToSave.addAll(transformer.getIssuesToSave());
                            // Matches each issue's titleBundleId against each title id, so the
                            // cost is titles times issues; issues with a null bundle id are left
                            // unlinked.
                            for (Title title : titlesFromIDs) {
                                for (Issue issue : issuesToSave) {
                                    if (issue.getTitleBundleId() != null
                                            && issue.getTitleBundleId().equals(title.getId())) {
                                        issue.setTitle(title);
                                    }
                                }
                            }

                            sourcesToSave.addAll(transformer.getSourcesToSave());
                            // Skus are requested for the transformer's sku list and set on the
                            // issues before saving, so the saved issues carry them.
                            productIdList.addAll(transformer.getSkusToUpdate());
                            List<Sku> skuList = requestSkusInternal(productIdList);
                            updateSkusForIssues(skuList, issuesToSave);
                            saveIssuesAndSources(allIssuesInfo, true, issuesToSave, sourcesToSave);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // titlesFromIDs is returned even when the save step failed.
                        return new TitleIssueItem(titlesFromIDs, issuesToSave);
                    }

                    @Override
                    protected void onPostExecute(TitleIssueItem result) {
                        super.onPostExecute(result);

                        if (callGlobalListener) {
                            performIssueListUpdated();
                        }

                        if (kioskKitTitleIssuesListener != null) {
                            // moreToLoad and error come straight from the server callback, not
                            // from the local save.
                            kioskKitTitleIssuesListener.onTitlesLatestIssuesGot(result.titleListToSave, result.issueListToSave, moreToLoad, error);
                        }
                    }
                };

                saveIssueAsyncTask.submit();
            }

            // Carries both lists from doInBackground to onPostExecute, which accept only a single
            // result value.
            class TitleIssueItem {
                List<Title> titleListToSave;
                List<Issue> issueListToSave;

                public TitleIssueItem(List<Title> titleListToSave, List<Issue> issueListToSave) {
                    this.titleListToSave = titleListToSave;
                    this.issueListToSave = issueListToSave;
                }
            }
        };

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A null id list means no request and no callback.
                if (titleIDs != null) {
                    _connectionHelper.getLatestIssuesForTitles(titleIDs, limit, offset, beforeDate, groupByTitles, issuesCountByTitle, titleIssuesListener);
                }
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Truncates to midnight and adds one day: 23:59 becomes 00:00 one minute later, while 00:00
     * itself moves a full day ahead. With a null fromDate it returns the current time unchanged,
     * not the next day.
     */
    private Date getNextDay(Date fromDate) {
        Calendar c = Calendar.getInstance();
        if(fromDate != null) {
            c.setTime(fromDate);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.DATE, 1);
        }
        return c.getTime();
    }

    @Nullable
    public List<Issue> getLatestIssueForTitleWithIdFromDatabase(String titleId, Date fromDate) {
        // Stays null when the query throws, so null means an error and an empty list means no
        // match.
        List<Issue> list = null;
        try {
            QueryBuilder<Issue, String> builder = _dataController.getIssueDao().queryBuilder();
            // Strictly later than fromDate, newest first; an issue published exactly at fromDate
            // is left out.
            builder.where().eq("titleBundleId", titleId).and().gt("publicationDate", fromDate);
            builder.orderBy("publicationDate", false);
            list = builder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Nullable
    public List<Issue> getLatestIssuesFromTitleIDsInDB(List<String> titleIDs, int limit, int offset,
                                                       @Nullable Date beforeDate, boolean groupByTitles, int issuesCountByTitle) {

        // Never null: empty when titleIDs is empty, and in grouped mode a failing query keeps the
        // issues gathered before it.
        List<Issue> latestIssues = new ArrayList<Issue>();
        // A null beforeDate means now, so issues dated in the future are left out.
        if (beforeDate == null) {
            beforeDate = new Date();
        }

        if (!titleIDs.isEmpty()) {
            try {
                // Grouped mode limits per title in SQL, then pages in memory: three titles with
                // issuesCountByTitle 2 give up to 6 issues sorted newest first, and offset 2 with
                // limit 3 then keeps the third to fifth of them.
                if (groupByTitles) {
                    for (String titleID : titleIDs) {
                        QueryBuilder<Issue, String> builder = _dataController.getIssueDao().queryBuilder();
                        builder.where().eq("titleBundleId", titleID).and().le("publicationDate", beforeDate);
                        builder.orderBy("publicationDate", false);
                        builder.limit((long) issuesCountByTitle);
                        latestIssues.addAll(builder.query());
                    }

                    // The sort is needed because each title's issues were appended as a separate
                    // block.
                    Collections.sort(latestIssues, ComparatorUtil.getComparator(new ComparatorCriteria(IssueComparator.PUBLICATION_DATE_SORT, false)));

                    if (offset > 0) {
                        // An offset at or past the end empties the list instead of letting subList
                        // throw.
                        if (offset < latestIssues.size()) {
                            // subList returns a view backed by the earlier list, not a new
                            // ArrayList.
                            latestIssues = latestIssues.subList(offset, latestIssues.size());
                        } else {
                            latestIssues.clear();
                        }
                    }

                    // A limit of 0 or below means no limit.
                    if (limit > 0 && !latestIssues.isEmpty() && limit < latestIssues.size()) {
                        latestIssues = latestIssues.subList(0, limit);
                    }
                } else {
                    // Ungrouped mode leaves ordering and paging across all titles to the database,
                    // so one prolific title may fill the whole page.
                    QueryBuilder<Issue, String> builder = _dataController.getIssueDao().queryBuilder();
                    builder.where().in("titleBundleId", titleIDs).and().le("publicationDate", beforeDate);
                    builder.orderBy("publicationDate", false);

                    if (offset > 0) {
                        builder.offset((long) offset);
                    }

                    if (limit > 0) {
                        builder.limit((long) limit);
                    }
                    latestIssues.addAll(builder.query());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return latestIssues;
    }

    // ALL ISSUES
    public void requestIssuesForTitleWithId(final String titleId, final Date date, final Map<String,Object> issueFields, final KioskKitIssuesListener kioskKitIssuesListener, final boolean callGlobalListener, final int limit, final int offset) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(titleId)) {
                    // A null date becomes new Date(0), the same value the shorter overload passes.
                    _connectionHelper.getIssuesForTitle(titleId, date != null ? date : new Date(0), _issueAvailability, issueFields, new AllIssuesPaginatedListener() {
                        @Override
                        public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final ConnectionError error) {
                        }

                        @Override
                        public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final boolean moreToLoad, final ConnectionError error) {
                            // On failure no save task starts; the listener is called directly with
                            // null title and issues, and moreToLoad false for a paginated
                            // listener, and the global hook is not called.
                            if (ConnectionError.isSuccess(error)) {
                                BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                    private ConnectionError _connectionError;
                                    private List<Issue> _issuesFromTitle;
                                    private Title _currentTitle;

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        _connectionError = error;
                                        _issuesFromTitle = new ArrayList<Issue>();

                                        _currentTitle = getTitleWithId(titleId);
                                        // Repeats the success check made before the task was
                                        // created, so it always holds here.
                                        if (ConnectionError.isSuccess(error)) {
                                            if (!allIssues.isEmpty()) {
                                                //update database
                                                _issuesFromTitle.addAll(updateIssuesInDatabase(_currentTitle, allIssues, true));
                                                // Filtering by isIssueAvailable happens after the
                                                // database update, so issues that fail it are still
                                                // passed to the update but not reported to the
                                                // listener.
                                                _issuesFromTitle = (List<Issue>) CollectionsUtils.filter(_issuesFromTitle, new CollectionsUtils.Predicate<Issue>() {
                                                    @Override
                                                    public boolean apply(Issue issue) {
                                                        return isIssueAvailable(issue);
                                                    }
                                                });
                                            } else {
                                                _connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                            }
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);
                                        if (callGlobalListener) {
                                            performIssueListUpdated();
                                        }

                                        if (kioskKitIssuesListener != null) {
                                            // A paginated listener also gets moreToLoad; a plain
                                            // one gets the three-argument callback.
                                            if (kioskKitIssuesListener instanceof KioskKitIssuesPaginatedListener) {
                                                ((KioskKitIssuesPaginatedListener) kioskKitIssuesListener).onIssuesUpdated(_currentTitle, _issuesFromTitle, moreToLoad, _connectionError);
                                            } else {
                                                kioskKitIssuesListener.onIssuesUpdated(_currentTitle, _issuesFromTitle, _connectionError);
                                            }
                                        }
                                    }
                                };
                                saveIssueAsyncTask.submit();
                            } else {
                                if (kioskKitIssuesListener != null) {
                                    if (kioskKitIssuesListener instanceof KioskKitIssuesPaginatedListener) {
                                        ((KioskKitIssuesPaginatedListener) kioskKitIssuesListener).onIssuesUpdated(null, null, false, error);
                                    } else {
                                        kioskKitIssuesListener.onIssuesUpdated(null, null, error);
                                    }
                                }
                            }
                        }
                    }, limit, offset);
                }
            }
        };
        executeDPConnectionTask(task);

    }

    /**
     * Requests from new Date(0) with no extra fields and no paging, limit and offset both 0.
     */
    public void requestIssuesForTitleWithId(final String titleId, final KioskKitIssuesListener kioskKitIssuesListener, final boolean callGlobalListener) {
        requestIssuesForTitleWithId(titleId, new Date(0), null, kioskKitIssuesListener, callGlobalListener, 0, 0);
    }

    /**
     * Same as the three-argument form with callGlobalListener set to true.
     */
    @Deprecated
    public void requestIssuesForTitleWithId(final String titleId, final KioskKitIssuesListener kioskKitIssuesListener){
        requestIssuesForTitleWithId(titleId, kioskKitIssuesListener, true);
    }

}
