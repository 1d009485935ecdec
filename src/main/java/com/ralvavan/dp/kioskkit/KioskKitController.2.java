/*
 * Links a ConnectionHelper, which fetches titles, issues and products from the server, with the
 * DAOs of KioskKitDataController, which store and query them locally. Each request method builds a
 * Runnable and hands it to executeDPConnectionTask. That Runnable calls the connection helper,
 * whose callback starts a BaseAsyncTask: doInBackground converts and saves the results, and
 * onPostExecute notifies the caller. Results made in the background reach onPostExecute through
 * the task's own fields or its return value. The FromDatabase and getProducts methods skip the
 * network and query the DAOs directly on the calling thread. Most overloads only fill in defaults
 * and pass the call on to one full-argument method.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.product.ProductsInfoListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesPaginatedListener;
import com.ralvavan.dp.connection.listener.title.TitleListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesMapRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.product.ProductsBySku;
import com.ralvavan.dp.kioskkit.listener.title.CallbackTitlesPaginated;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.title.listener.TitleServiceListener;
import com.ralvavan.utils.BaseAsyncTask;
import com.j256.ormlite.stmt.QueryBuilder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * KioskKitController root class.<br>
 * Request connection to the DPConnection, get the related dtos, and register them using KioskKitDataController.<br>
 *
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Global switch checked before the error logs written when a request returns no titles. It is
     * public, static and mutable, so any caller can turn it on for every instance at once.
     */
    public static boolean LOG_ENABLE = false;

    // Data Controller
    private final KioskKitDataController _dataController;
    // Context
    private Context _context;
    // Connection
    private ConnectionHelper _connectionHelper;

    /**
     * Listeners notified after every simple-query issue request, before the per-call listener. The
     * copy-on-write list lets listeners be added or removed while onPostExecute iterates it,
     * without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<KioskKitIssuesWithSimpleQueryListener> _kioskKitIssuesWithSimpleQueryListeners;

    /**
     * requestAllTitles resets this pair at the start of every title request, setting
     * ControllerIssueRequestLast and a null date.
     */
    private ControllerIssueRequestType _issueRequest;
    private Date _issueRequestDate;

    /**
     * Request the titles, save them in the database, then notify the given listener on the UI thread.<br>
     * If the listener is an {@link AllTitlesPaginatedListener}, its paginated callback is called,
     * otherwise {@link AllTitlesListener#onAllTitlesFinished(List, ConnectionError)} is called.
     */
    public void requestAllTitles(final boolean titlesWithPurchasesOnly, final int limit, final int offset, final boolean clearDifferences, @Nullable final AllTitlesListener allTitlesListener) {

        // The whole connection call is wrapped in a Runnable, so nothing is sent until
        // executeDPConnectionTask runs the task.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _issueRequest = ControllerIssueRequestType.ControllerIssueRequestLast;
                _issueRequestDate = null;
                // Request the titles
                _connectionHelper.getAllTitles(titlesWithPurchasesOnly, limit, offset, new AllTitlesPaginatedListener() {
                    // The paginated listener is used even when the caller's listener is a plain
                    // AllTitlesListener. Results therefore arrive only through
                    // onPaginatedTitlesGot, and this callback stays empty.
                    @Override
                    public void onAllTitlesFinished(final List<TitleInfo> allTitles, final ConnectionError error) {
                        // Results are handled in onPaginatedTitlesGot
                    }

                    @Override
                    public void onPaginatedTitlesGot(final List<TitleInfo> allTitles, final ConnectionError error, final boolean moreToLoad) {

                        // Saving runs in doInBackground, off the thread that delivers the
                        // connection callback. The caller is notified in onPostExecute only after
                        // the save has finished.
                        BaseAsyncTask<Void, Void, Void> asyncTask = new BaseAsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                // Diagnostic only: an empty or null page is logged when logging is
                                // enabled, and processing goes on regardless.
                                if ((allTitles == null || allTitles.size() == 0) && LOG_ENABLE)
                                    Log.e("KioskKitController", "allTitles.size() == 0");
                                // On failure nothing is written, but onPostExecute still runs and
                                // passes the error to the listener. clearDifferences chooses
                                // clearDifferencesForTitles instead of updateTitles, and in both
                                // cases updateTitlesInDatabase then runs on the same list.
                                if (ConnectionError.isSuccess(error)) {
                                    if (clearDifferences) {
                                        clearDifferencesForTitles(allTitles);
                                    } else {
                                        updateTitles(allTitles);
                                    }
                                    // Save all the titles in the database
                                    updateTitlesInDatabase(allTitles);

                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                // A paginated listener also receives moreToLoad. A plain listener
                                // gets the same page through onAllTitlesFinished and cannot tell
                                // whether more pages exist. A null listener is skipped.
                                if (allTitlesListener != null && allTitlesListener instanceof AllTitlesPaginatedListener) {
                                    ((AllTitlesPaginatedListener) allTitlesListener).onPaginatedTitlesGot(allTitles, error, moreToLoad);
                                } else if (allTitlesListener != null) {
                                    allTitlesListener.onAllTitlesFinished(allTitles, error);
                                }
                            }
                        };
                        asyncTask.submit();
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Request all the titles and pass them as {@link Title} models to the given listener.
     */
    public void requestAllTitlesFromService(final TitleServiceListener listener) {
        // Defaults are all titles rather than purchased ones only, -1 for both limit and offset,
        // and clearDifferences set to true.
        requestAllTitlesFromService(false, -1, -1, true, listener);
    }

    /**
     * Request the titles and pass them as {@link Title} models to the given listener.<br>
     * On failure the listener gets an empty list with the error.
     */
    public void requestAllTitlesFromService(final boolean titlesWithPurchasesOnly, final int limit, final int offset, final boolean clearDifferences, final TitleServiceListener listener) {

        // This listener is a plain AllTitlesListener, so requestAllTitles calls its
        // onAllTitlesFinished after the titles have been saved.
        requestAllTitles(titlesWithPurchasesOnly, limit, offset, clearDifferences, new AllTitlesListener() {

            @Override
            public void onAllTitlesFinished(List<TitleInfo> titles, ConnectionError error) {
                // Starts empty so the listener never receives null. On an error, or when the
                // server list is null, it gets an empty list along with the error. For example, a
                // successful reply with three TitleInfo gives three Title models in the same
                // order.
                List<Title> allTitles = new ArrayList<>();

                if (ConnectionError.isSuccess(error) && titles != null) {
                    for (TitleInfo title : titles) {
                        allTitles.add(Title.getTitleFromTitleInfo(title));
                    }
                }

                if (listener != null) {
                    listener.onRequestTitlesGot(allTitles, error);
                }
            }
        });
    }

    /**
     * Request the title and replace the local title if present
     *
     * @param titleBundleId          the titleBundleId
     * @param kioskKitTitleListener  the listener
     */
    public void requestTitleByBundleId(@NonNull final String titleBundleId, final KioskKitTitleListener kioskKitTitleListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The single result goes through the same list-based save path that full title
                // requests use.
                _connectionHelper.getTitleById(titleBundleId, new TitleListener() {
                    @Override
                    public void onTitleFinished(final TitleInfo titleInfo, final ConnectionError error) {
                        BaseAsyncTask<Void, Void, Void> asyncTask = new BaseAsyncTask<Void, Void, Void>() {
                            // Written by doInBackground and read by onPostExecute. It stays null
                            // when the request fails, so the listener then gets a null title
                            // together with the error.
                            private Title title;

                            @Override
                            protected Void doInBackground(Void... params) {
                                if (titleInfo == null && LOG_ENABLE)
                                    Log.e("KioskKitController", "title == null");
                                if (ConnectionError.isSuccess(error)) {
                                    // updateTitlesInDatabase takes a list, so the one title is
                                    // wrapped in a one-element list. The first element of the
                                    // returned list is taken as the stored Title.
                                    List<TitleInfo> titlesInfo = new ArrayList<>();
                                    titlesInfo.add(titleInfo);
                                    title = updateTitlesInDatabase(titlesInfo).get(0);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                if (kioskKitTitleListener != null) {
                                    kioskKitTitleListener.onTitleUpdated(title, error);
                                }
                            }
                        };
                        asyncTask.submit();
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Get all the titles from database when the bundle id is the application's package name<br>

     * @param bundleID the title's bundle id.
     * @return all the titles, or null if the bundle id doesn't match the package name
     * @deprecated In favor of {@link KioskKitController#getTitlesByBundleIDsFromDatabase(List, boolean, int, int)}
     */
    @Deprecated
    @Nullable
    public List<Title> getTitlesByBundleIDFromDatabase(@NonNull final String bundleID) {
        // Only the application's own package name is accepted, and then every stored title is
        // returned with no filtering by bundle id. Any other value returns null.
        if (_context.getPackageName().equals(bundleID)) {
            return _dataController.getTitleDao().fetchAll();
        }
        return null;
    }

    /**
     * Request the list of {@link Title} for the given bundle ids
     * in association with {@link CallbackTitlesPaginated}.
     * <p>
     *
     * @param titleIDs                the Id's of title
     * @param titlesWithPurchasesOnly if true, only titles with purchases are requested
     * @param limit                   the limit
     * @param offset                  the offset
     * @param listener                result callback called in <code>onPostExecute</code>
     */
    public void requestTitlesByBundleIDs(@NonNull final List<String> titleIDs, final boolean titlesWithPurchasesOnly, final int limit, final int offset, final boolean clearDifferences,
                                         @NonNull final CallbackTitlesPaginated listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Same Runnable and async-save pattern as requestAllTitles, but limited to the
                // given bundle ids.
                _connectionHelper.getTitlesByBundleIDs(titleIDs, titlesWithPurchasesOnly, limit, offset, new AllTitlesPaginatedListener() {
                    @Override
                    public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error) {
                        //Nothing to do here
                    }

                    @Override
                    public void onPaginatedTitlesGot(final List<TitleInfo> allTitles, final ConnectionError error, final boolean moreToLoad) {
                        // The task returns the saved titles as its result, so onPostExecute
                        // receives them as a parameter rather than through a field.
                        BaseAsyncTask<List<Title>, Void, List<Title>> asyncTask = new BaseAsyncTask<List<Title>, Void, List<Title>>() {
                            @Override
                            protected List<Title> doInBackground(List<Title>... params) {
                                List<Title> titlesByBundleIDs = new ArrayList<>();
                                // A failed request and a null or empty page both produce an empty
                                // list, and nothing is saved in those cases. listener.callback
                                // still runs with the error and the server's moreToLoad flag.
                                if (ConnectionError.isSuccess(error) && allTitles != null && !allTitles.isEmpty()) {
                                    if (clearDifferences) {
                                        clearDifferencesForTitles(allTitles);
                                    } else {
                                        updateTitles(allTitles);
                                    }
                                    titlesByBundleIDs = updateTitlesInDatabase(allTitles);
                                }
                                return titlesByBundleIDs;
                            }

                            @Override
                            protected void onPostExecute(List<Title> titles) {
                                super.onPostExecute(titles);
                                if (listener != null) {
                                    listener.callback(titles, moreToLoad, error);
                                }
                            }
                        };
                        asyncTask.submit();
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Get all the titles in database by given bundle ids.
     *  @param titleIDs                 list of title bundle ids.
     * @param titlesWithPurchasesOnly if true, will only retrieve the titles where there's at least one purchase inside it.
     * @param limit                    the limit
     * @param offset                   the offset
     * @return the titles found
     */
    public List<Title> getTitlesByBundleIDsFromDatabase(@NonNull List<String> titleIDs, boolean titlesWithPurchasesOnly, int limit, int offset) {
        List<Title> allTitles = new ArrayList<>();
        // A null or empty titleIDs returns the empty list without running any query.
        if (titleIDs != null && !titleIDs.isEmpty()) {

            List<String> IDsToRetrieved;

            // With titlesWithPurchasesOnly, the issue table supplies the distinct titleBundleId
            // values among issues whose acquired is true and whose titleBundleId is in titleIDs.
            // For example, titleIDs [A, B, C] with acquired issues only under A and C gives [A,
            // C], so B is dropped before the title query.
            if (titlesWithPurchasesOnly) {
                HashMap<String, Object> equalCond = new HashMap<>();
                equalCond.put("acquired", true);

                IDsToRetrieved = _dataController.getIssueDao().querySelectDistinctRawAndAndIn("titleBundleId", equalCond, "titleBundleId", titleIDs, null, true);
            } else {
                IDsToRetrieved = titleIDs;
            }

            // If no requested title has an acquired issue, the title query is skipped and the
            // empty list is returned.
            if (IDsToRetrieved != null && !IDsToRetrieved.isEmpty()) {

                HashMap<String, Boolean> orderByWithColumnNameAndAscending = new HashMap<>();
                // false means not ascending, so titles come back sorted by periodicity in
                // descending order. The query matches the id column against the retrieved ids, and
                // limit and offset are boxed to Long for the DAO.
                orderByWithColumnNameAndAscending.put("periodicity", false);
                allTitles = _dataController.getTitleDao().query("id", IDsToRetrieved, orderByWithColumnNameAndAscending, Long.valueOf(limit), Long.valueOf(offset));
            }

        }
        return allTitles;
    }

    /**
     * Request the Products from a list of SKUs and save them in the database.
     *
     * @param skuList
     */
    public void requestProductsFromSku(final List<String> skuList, final ProductType productType, final ProductsBySku cb) {
        // A null productType becomes an empty type list rather than a list holding null.
        List<ProductType> products = new ArrayList<>();
        if (productType != null) {
            products.add(productType);
        }
        requestProductsFromSku(skuList, products, cb);
    }

    /**
     * Request the Products from a list of SKUs and save them in the database.
     *
     * @param skuList
     */
    public void requestProductsFromSku(final List<String> skuList, final List<ProductType> productTypeList, final ProductsBySku cb) {

        // The public overloads always pass -1 for both limit and offset.
        requestProductsFromSku(skuList, productTypeList, -1, -1, cb);
    }

    /**
     * Request the Products from a list of SKUs and save them in the database.
     *
     * @param skuList
     * @param limit
     * @param offset
     */
    private void requestProductsFromSku(final List<String> skuList, final List<ProductType> productTypeList, final int limit, final int offset, final ProductsBySku cb) {

        Runnable task = new Runnable() {

            @Override
            public void run() {
                // Results are converted in the background, linked to their SKUs, saved, and then
                // handed to cb.
                _connectionHelper.getProductsFromSku(skuList, productTypeList, new ProductsInfoListener() {

                    @Override
                    public void callback(final List<ProductInfo> productInfos, final boolean moreToLoad, final ConnectionError error) {
                        BaseAsyncTask<Void, Void, Void> asyncTask = new BaseAsyncTask<Void, Void, Void>() {
                            // Filled in doInBackground and read in onPostExecute. It stays empty
                            // when the request fails.
                            private List<Product> products = new ArrayList<>();

                            @Override
                            protected Void doInBackground(Void... params) {
                                // Products are built only from a successful, non-empty response.
                                // Even after a failure, the SKU lookup, updateSkusForProducts and
                                // saveProducts still run, using the empty product list.
                                if (ConnectionError.isSuccess(error) && productInfos != null && !productInfos.isEmpty()) {
                                    for (ProductInfo info : productInfos)
                                        products.add(Product.getProductFromProductInfo(info));

                                }
                                // build the skus against the products
                                List<Sku> fullSkuList = requestSkusInternal(skuList);
                                updateSkusForProducts(fullSkuList, products);

                                saveProducts(products, true);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                if (cb != null) {
                                    // moreToLoad is always reported as false here, whatever value
                                    // the connection callback passed.
                                    cb.callback(products, false, error);
                                }
                            }
                        };

                        asyncTask.submit();
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Get all the products for the SKU list from the database.<br>
     * This method will crash if the datacontroller is not initialized
     *
     * @param skuList the SKUId list to get the products.
     * @return list of products relative to the sku list
     */
    public List<Product> getProductsFromSku(final List<String> skuList) {
        // Initialised empty so that the exception path below returns an empty list, not null.
        List<Product> products = new ArrayList<>();

        // get all the products if null
        if (skuList == null)
            products = _dataController.getProductDao().fetchAll();

            // else try to get the selected skuList's products
        else {
            // A non-null list selects products by joining with the Sku table where the Sku's
            // productId column is in skuList. Any exception from building or running the query is
            // printed, and the empty list is returned.
            try {
                QueryBuilder<Sku, String> skuQueryBuilder = _dataController.getSkuDao().queryBuilder();
                QueryBuilder<Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
                skuQueryBuilder.where().in("productId", skuList);
                products = productQueryBuilder.join(skuQueryBuilder).query();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return products;
    }

    /**
     * Returns products whose internalPriceObject column matches any of the given values. A null or
     * empty input skips the query, and a null query result is replaced, so the result is never
     * null.
     */
    public List<Product> getProductsFromInternalPriceObjects(List<String> internalPriceObjectList) {
        List<Product> products = null;
        if (internalPriceObjectList != null && !internalPriceObjectList.isEmpty())
            products = _dataController.getProductDao().queryIn("internalPriceObject", internalPriceObjectList);

        // if the product are null, create an array the return
        if (products == null)
            products = new ArrayList<>();

        return products;
    }

    /**
     * Basic request
     *
     * @param queries
     */
    public void requestIssuesWithSimpleQuery(@NonNull final List<TitleQuery> queries) {
        // No per-call listener is given, so results reach only the registered simple-query
        // listeners.
        requestIssuesWithSimpleQuery(queries, null);
    }

    /**
     * Request the issues for the given queries; the callback gets a {@code Map} of all
     * {@link Issue} ordered with the given title ids.
     *
     * @param queries                 the queries
     * @param onIssuesRetrievedListener callback
     */
    public void requestIssuesWithSimpleQuery(@NonNull final List<TitleQuery> queries, @Nullable final OnKioskKitIssuesMapRetrievedListener onIssuesRetrievedListener) {
        // Passes null issueFields on to the connection helper.
        requestIssuesWithSimpleQuery(queries, null, onIssuesRetrievedListener);
    }

    /**
     * Basic request
     *
     * @param queries
     */
    public void requestIssuesWithSimpleQuery(@NonNull final List<TitleQuery> queries, final Map<String, Object> issueFields, @Nullable final OnKioskKitIssuesMapRetrievedListener onIssuesRetrievedListener) {
        // The server answers with a map from title id to its issues. Each title's issues are saved
        // against the local Title, and the saved Issue lists are reported under the same ids.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getIssuesWithSimpleQuery(queries, issueFields, new AllIssuesWithSimpleQueryListener() {

                    @Override
                    public void onAllIssuesWithSimpleQueryFinished(final Map<String, List<IssueInfo>> titleIssuesInfoMap, final ConnectionError error) {
                        // Only a successful response goes through the background save. A failure
                        // notifies all listeners immediately, on the thread running the connection
                        // callback, with a null map.
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private HashMap<String, List<Issue>> _result = new HashMap<>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Titles are indexed by id once so each response entry can
                                    // find its local Title. An id with no stored title gives null,
                                    // which is passed to updateIssuesInDatabase as it is.
                                    HashMap<String, Title> titlesMap = titleListToHashmap(getTitles());
                                    for (String titleId : titleIssuesInfoMap.keySet()) {
                                        Title currentTitle = titlesMap.get(titleId);
                                        List<IssueInfo> currentIssuesInfo = titleIssuesInfoMap.get(titleId);
                                        // Cleanup is flagged for a title only if some query for it
                                        // has filter TitleQueryIssueFilterNone, a limit of 0 or
                                        // less, and start index 0. For example, a query with limit
                                        // 20, or with start index 10, leaves the flag false, while
                                        // limit 0 with start 0 sets it. With several queries for
                                        // one title, one match is enough.
                                        boolean shouldCleanupIssuesInTitle = false;

                                        // cleanup only when an unfiltered, unpaginated query targets this title
                                        for (TitleQuery query : queries) {
                                            if (query.getTitleId().contentEquals(titleId) &&
                                                    query.getIssueFilter() == TitleQuery.TitleQueryIssueFilter.TitleQueryIssueFilterNone &&
                                                    query.getLimit() <= 0 &&
                                                    query.getStartIndex() == 0) {
                                                shouldCleanupIssuesInTitle = true;
                                            }
                                        }

                                        List<Issue> updatedIssues = updateIssuesInDatabase(currentTitle, currentIssuesInfo, shouldCleanupIssuesInTitle);
                                        // The result map is keyed by the title ids of the
                                        // response, not those of the queries, so a queried title
                                        // missing from the response gets no entry.
                                        _result.put(titleId, updatedIssues);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    // for each listener
                                    for (KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
                                        // call the callback
                                        listener.onIssuesWithSimpleQueryRetrieved(
                                                _result,
                                                error
                                        );
                                    }
                                    // Registered listeners are called first, then the per-call
                                    // listener with the same map. Its middle argument is always
                                    // null.
                                    if (onIssuesRetrievedListener != null) {
                                        onIssuesRetrievedListener.onIssuesRetrieved(_result, null, error);
                                    }
                                }
                            };
                            saveIssueAsyncTask.submit();
                        } else {
                            // for each listener
                            for (KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
                                // call the callback
                                listener.onIssuesWithSimpleQueryRetrieved(
                                        null,
                                        error
                                );
                            }
                            if (onIssuesRetrievedListener != null) {
                                onIssuesRetrievedListener.onIssuesRetrieved(null, null, error);
                            }
                        }
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Forwards with a listener that ignores the result, so the request runs only for its side
     * effects.
     */
    @Deprecated
    public void requestPurchasedIssues(Map<String, Object> issueFields) {

        requestPurchasedIssues(issueFields, new KioskKitIssuesListener() {

            @Override
            public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {

            }

        });
    }

    @Deprecated
    public void requestPurchasedIssues() {
        // The cast selects the Map overload. A bare null would be ambiguous among the one-argument
        // overloads taking a Map, a KioskKitIssuesListener or an
        // OnKioskKitIssuesListRetrievedListener.
        requestPurchasedIssues((Map<String, Object>) null);
    }

    @Deprecated
    public void requestPurchasedIssues(Map<String, Object> issueFields, final KioskKitIssuesListener kioskKitIssuesListener) {
        // Adapts the list-based listener to the older KioskKitIssuesListener, using limit -1 and
        // offset 0. The title argument is always null because the result is not tied to one title.
        requestPurchasedIssues(-1, 0, new OnKioskKitIssuesListRetrievedListener() {

            @Override
            public void onIssuesRetrieved(List<Issue> issues, HashMap<String, Object> infosDataMap, ConnectionError error) {
                if (kioskKitIssuesListener != null) {
                    kioskKitIssuesListener.onIssuesUpdated(null, issues, error);
                }
            }
        });
    }

    @Deprecated
    public void requestPurchasedIssues(KioskKitIssuesListener kioskKitIssuesListener) {
        // The listener's declared type makes null bind to the Map parameter of the two-argument
        // KioskKitIssuesListener overload.
        requestPurchasedIssues(null, kioskKitIssuesListener);
    }

    /**
     * Forwards with limit -1 and offset 0.
     */
    public void requestPurchasedIssues(Map<String, Object> issueFields, OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
        requestPurchasedIssues(-1, 0, onIssuesRetrievedListener);
    }

    public void requestPurchasedIssues(OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
        // null together with this listener type selects the Map overload just above.
        requestPurchasedIssues(null, onIssuesRetrievedListener);
    }

    /**
     * Requests the purchased issues.<br>
     *
     * @param limit                   Number of issues to load.
     * @param offset                  Offset of the paginated request.
     * @param onIssuesRetrievedListener callback
     */
    public void requestPurchasedIssues(final int limit, final int offset, Map<String, Object> issueFields, final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
        // Passes limit, offset, fields and listener on unchanged, with null for the next two
        // arguments and true for the one after.
        requestPurchasedIssuesFiltered(limit, offset, issueFields, null, null, true, onIssuesRetrievedListener);
    }

}
