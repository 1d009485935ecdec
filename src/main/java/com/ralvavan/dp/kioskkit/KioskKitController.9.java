/*
 * Keeps a kiosk's local data and its store purchases working together. Featured items are stored,
 * queried and deleted through the featured item DAO of a shared data controller, and titles and
 * sources go through their own DAOs. A purchase of an issue or subscription picks a path from
 * connectivity, the presence of a store product id, subscription eligibility and tester status. It
 * then either registers the item directly with the connection helper or goes to the in-app manager
 * with a developer payload and a validator. A transaction restore runs on a background task that
 * restores receipts one at a time, blocking on a lock until each callback arrives, and reports its
 * progress to a listener.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.kiosk.R;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.SafeHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The class is the listener for connection, demo, helper initialization and library display
 * events, and also the entry point for featured item, title, purchase and restore operations.
 * Several methods lock on the data controller so that DAO calls made from background tasks do not
 * interleave.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * To enable logs on the {@link KioskKitController}.
     * <p>
     * Default: false.
     */
    public static boolean LOG_ENABLE = false;

    /**
     * When true, all titles are requested again once the in-app transactions have been restored.
     * <p>
     * Default: false.
     */
    @Deprecated
    public static boolean REQUEST_ALL_TITLES = false;

    /**
     * Prefix of the preference keys used by the deprecated featured item cache, for example key
     * "home" and locale "en" give "featured-V2-home_en". It is a mutable static, so changing it at
     * runtime makes entries saved under the old prefix unreachable.
     */
    public static String FEATURED_ITEM_CACHE_FOLDER_NAME = "featured-V2";

    /**
     * Gives access to the featured item, title and source DAOs, and is also the monitor that the
     * featured item read and write methods synchronize on.
     */
    private final KioskKitDataController _dataController;
    /**
     * One handler shared by all instances. performAllTransactionsRetrieved posts its listener call
     * here instead of calling the listener inline.
     */
    private final static Handler sHandler = SafeHandler.getInstance().createHandler();

    /**
     * Used to read string resources and to open the "KioskKitPreferences" preferences of the
     * deprecated featured item cache.
     */
    private Context _context;

    /**
     * Registers free, tester-bypassed and subscription-acquired issues directly with the current
     * account, without going through the store.
     */
    private ConnectionHelper _connectionHelper;

    /**
     * Store access for purchases and restores. When it is null, every store path reports an
     * ActionFailedError carrying the store configuration message.
     */
    private InAppManager _inAppManager;

    /**
     * Builds the typed ConnectionError values that are returned to callers or passed to listeners.
     */
    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * Monitor for the deprecated sync counters below. Reads and writes of the index, the total and
     * the last error happen only while it is held.
     */
    private Object _restoreInProgressLock = new Object();
    /**
     * Set to true when a restore starts. Every completion path sets it back to false before the
     * listener's final callback runs.
     */
    private AtomicBoolean _isTransactionsRestoring = new AtomicBoolean(false);
    private int _restoreTransactionIndex = 0;
    private int _restoreTransactionTotal = 0;
    private ConnectionError _restoreConnectiontError = null;

    /**
     * Queues the id of every source of every given issue into one deleter and commits them
     * together. A null or empty list returns before any database work. Exceptions are caught and
     * printed, so callers carry on even if the deletion fails.
     */
    private void clearDifferencesForSources(@Nullable List<IssueInfo> issueInfoList) {
        if (issueInfoList == null || issueInfoList.isEmpty()) return;

        final long before = SystemClock.uptimeMillis();

        SuperDao<Source, String>.Deleter deleter = _dataController.getSourceDao().buildDeleter("id", true);
        try {
            if (deleter == null) {
                throw new RuntimeException("Couldn't create the deleter, :(");
            }

            for (IssueInfo ii : issueInfoList) {
                for (SourceInfo si : ii.getSourceInfos()) {
                    deleter.delete(si.getId());
                }
            }

            // A single commit after the loop, so all source deletions take effect as one batch
            // rather than one per source.
            deleter.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Logs how many ids were queued and the elapsed milliseconds since the start, measured
        // with uptimeMillis so wall clock changes do not skew it.
        if (LOG_ENABLE) Log.d("KioskKitController", "Deleting " + deleter.getIds().size() + " sources took " + (SystemClock.uptimeMillis() - before));
    }

    /**
     * Writes new items and updates existing ones in one call. A null or empty list is skipped so
     * the lock is never taken for nothing.
     */
    private void saveFeaturedItems(@Nullable List<FeaturedItem> featuredItemsList) {
        if (featuredItemsList == null || featuredItemsList.isEmpty()) return;

        synchronized (_dataController) {
            _dataController.getFeaturedItemDao().createOrUpdate(featuredItemsList);
        }
    }

    /**
     * @param key Optional key to specify the collection of featured items. If it is empty, the
     *            default featured item key is used.
     * @return Returns the FeaturedItem's list of a collection.
     */
    public @NonNull
    List<FeaturedItem> getFeaturedItems(@Nullable String key) {
        // A null or empty key falls back to the default key. For example "" queries the default
        // collection, while "home" queries the items whose key column equals "home".
        String featuredItemKey = TextUtils.isEmpty(key) ? this.getDefaultFeaturedItemKey() : key;

        HashMap<String, Object> equalsCond = new HashMap<>();
        equalsCond.put("key", featuredItemKey);

        List<FeaturedItem> featuredItems;
        synchronized (_dataController) {
            // Filters on the key column and sorts on the index column, so items come back in their
            // stored display order.
            featuredItems = _dataController.getFeaturedItemDao().query(equalsCond, "index", true, Long.valueOf(-1), Long.valueOf(-1));
        }
        return featuredItems;
    }

    /**
     * Null and empty ids are dropped first. For example {"a", "", null} becomes ["a"], so only
     * real ids reach the query on the id column.
     */
    public List<FeaturedItem> getFeaturedItemsWithIds(Set<String> ids) {
        List<Object> idsTmp = new ArrayList<>();
        for(String id : ids){
            if(id != null && id.length() > 0){
                idsTmp.add(id);
            }
        }

        // Results are sorted on the index column, with the false flag passed as the sort
        // direction.
        List<FeaturedItem> featuredItems = _dataController.getFeaturedItemDao().query("id", idsTmp, "index", false, null);

        return featuredItems;
    }
    /**
     * Same id filtering as the overload above, but the caller supplies the ordering as a map from
     * column name to a Boolean direction.
     */
    public List<FeaturedItem> getFeaturedItemsWithIds(Set<String> ids, HashMap<String, Boolean> orderByWithColumnNameAndAscending) {
        List<Object> idsTmp = new ArrayList<>();
        for(String id : ids){
            if(id != null && id.length() > 0){
                idsTmp.add(id);
            }
        }

        List<FeaturedItem> featuredItems = _dataController.getFeaturedItemDao().query("id", idsTmp, orderByWithColumnNameAndAscending, null);

        return featuredItems;
    }

    public @NonNull
    List<FeaturedItem> getAllFeaturedItem() {
        List<FeaturedItem> allFeaturedItems;

        synchronized (_dataController) {
            // A null condition means no filter: every featured item is returned, sorted on id.
            allFeaturedItems = _dataController.getFeaturedItemDao().query(null, "id", true, Long.valueOf(-1), Long.valueOf(-1));
        }

        return allFeaturedItems;
    }

    /**
     * Removes every featured item whose key column matches. The empty-key fallback is the same as
     * in getFeaturedItems, so both methods address the same collection.
     */
    private void deleteFeaturedItems(@Nullable String key) {
        String featuredItemKey = TextUtils.isEmpty(key) ? this.getDefaultFeaturedItemKey() : key;

        ArrayList<Object> orCond = new ArrayList<>();
        // The delete call takes a list of accepted values for the column. Here it holds just one
        // key.
        orCond.add(featuredItemKey);

        synchronized (_dataController) {
            _dataController.getFeaturedItemDao().delete("key", orCond, null, null);
        }
    }

    /**
     * Serializes the list to JSON with Gson and stores it in the private "KioskKitPreferences"
     * file under the prefixed key plus locale name.
     */
    @Deprecated
    public void saveFeaturedItems(String key, String locale, List<com.ralvavan.dp.connection.model.FeaturedItem> featuredItems) {
        Gson gson = new Gson();
        String featuredItemsString = gson.toJson(featuredItems);

        // String concatenation turns a null key or locale into the text "null", so null arguments
        // still produce a usable, distinct name.
        String featuredItemsName = key + "_" + locale;

        final SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + featuredItemsName, featuredItemsString);
        // commit writes synchronously and returns whether it succeeded. That result is not checked
        // here.
        editor.commit();
    }

    /**
     * Reads back what the deprecated saveFeaturedItems stored for the same key and locale. A
     * missing or empty entry yields an empty list, never null.
     */
    @Deprecated
    public List<com.ralvavan.dp.connection.model.FeaturedItem> getFeaturedItemsForKey(String key, String locale) {
        List<com.ralvavan.dp.connection.model.FeaturedItem> featuredItems = new ArrayList<com.ralvavan.dp.connection.model.FeaturedItem>();

        String featuredItemsName = key + "_" + locale;

        final SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        String featuredItemsString = prefs.getString(FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + featuredItemsName, null);
        if (!TextUtils.isEmpty(featuredItemsString)) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // FeaturedItem objects instead of generic maps.
            featuredItems = gson.fromJson(featuredItemsString, new TypeToken<List<com.ralvavan.dp.connection.model.FeaturedItem>>() {
            }.getType());
        }
        return featuredItems;

    }

    /**
     * @return Returns true if the in-app manager exists and supports item data.
     */
    public boolean canRetrievePrices() {
        // False whenever there is no in-app manager, so callers can hide prices when no store is
        // configured.
        boolean canRetrievePrices = false;
        if (_inAppManager != null) {
            canRetrievePrices = _inAppManager.isItemDataSupported();
        }
        return canRetrievePrices;
    }

    public boolean canRestoreInAppTransactions() {
        // False without an in-app manager. Otherwise the manager decides whether its market place
        // supports restores.
        boolean canRestoreInAppTransactions = false;
        if (_inAppManager != null) {
            canRestoreInAppTransactions = _inAppManager.isRestoreTransactionsEnabled();
        }
        return canRestoreInAppTransactions;
    }

    /**
     * The outcome is delivered through the listener. The returned error only reflects failures
     * known right away: no connection, or a store request that could not be sent. The tester
     * dialog path always returns NO_ERROR, because the choice is made later.
     */
    public ConnectionError buyIssue(Context c, final Issue issue, final Map<String, Object> issueFields, final KioskKitPurchaseListener purchaseListener) {
        ConnectionError result = ConnectionError.NO_ERROR;
        // Free issues get a null sku, which sends them down the direct registration branch below.
        final Sku sku = !issue.isFree() ? issue.getSku() : null;
        // Connectivity is checked before anything else, so even free issues fail while offline.
        if (!Internet.checkInternetConnection(c)) {
            result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
            // A final copy is needed so the anonymous Runnable can capture the error.
            final ConnectionError resultWhenNoInternetConnection = result;
            Runnable task = new Runnable() {
                public void run() {
                    purchaseListener.onPurchaseFailed(null, resultWhenNoInternetConnection, true);
                }
            };
            // The failure is posted to a UI handler, so the listener runs after buyIssue has
            // already returned the same error.
            Handler uiHandler = SafeHandler.getInstance().createUIHandler();
            uiHandler.post(task);
        } else if (sku == null || TextUtils.isEmpty(sku.getProductId())) {
            Runnable task = new Runnable() {
                public void run() {
                    _connectionHelper.addIssueToCurrentAccount(issue.getId(),
                            "",
                            "",
                            "",
                            false,
                            createOnIssueAddedListener(null, purchaseListener, true));
                }
            };
            executeDPConnectionTask(task);
        } else if (issue.isAcquirableViaSubscription()) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    _connectionHelper.addSelectedIssueToCurrentAccount(issue.getId(), issueFields, createOnIssueAddedListener(null, purchaseListener, true));
                }
            };
            executeDPConnectionTask(task);
        } else {
            // Testers get a yes/no dialog. Yes adds the issue directly, bypassing the store. No
            // sends the normal store request. Cancelling reports UserCancelNoError to the
            // listener.
            if (isTester()) {
                DialogUtils.showSimpleQuestionDial(c, R.style.ThemeLightAlertDialog, 0, _context.getString(R.string.afdpkk_buy_test_issue),
                        _context.getString(R.string.afdpkk_you_are_about_to_buy_a_test_issue__do_you_want_to_bypass_the_appstore__), _context.getString(R.string.yes), _context.getString(R.string.no), new DialogUtils.SimpleQuestionListener() {

                            @Override
                            public void dialogResponse(boolean positive, Object result) {
                                if (positive) {
                                    _connectionHelper.addIssueToCurrentAccount(issue.getId(),
                                            null,
                                            null,
                                            null,
                                            false,
                                            createOnIssueAddedListener(null, purchaseListener, true));
                                } else {
                                    sendRequestToInAppBillingInterface(issue, purchaseListener);
                                }
                            }

                            @Override
                            public void dialogCancelled(Object result) {
                                // The cancel error comes from the factory's shared instance rather
                                // than the field, and it is reported with a false flag, unlike the
                                // other failures.
                                final ConnectionError userCancelError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
                                Runnable task = new Runnable() {
                                    @Override
                                    public void run() {
                                        purchaseListener.onPurchaseFailed(null, userCancelError, false);
                                    }
                                };
                                Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                uiHandler.post(task);
                            }
                        }, null);
            } else {
                // Non-testers go straight to the store, and the request's immediate error becomes
                // buyIssue's result.
                result = sendRequestToInAppBillingInterface(issue, purchaseListener);
            }
        }
        return result;
    }

    /**
     * Convenience overload with no issue fields. It matters only for issues acquired through a
     * subscription.
     */
    public ConnectionError buyIssue(Context c, final Issue issue, final KioskKitPurchaseListener purchaseListener) {
        return buyIssue(c, issue, null, purchaseListener);
    }

    /**
     * Sends a store purchase only when a manager and a non-empty product id exist. Otherwise it
     * posts an ActionFailedError with the configuration message to the listener and also returns
     * it.
     */
    private ConnectionError sendRequestToInAppBillingInterface(final Issue issue, final KioskKitPurchaseListener purchaseListener) {
        ConnectionError result = ConnectionError.NO_ERROR;

        final String issueId = issue.getId();

        final HashMap<String, String> developerPayload = new HashMap<>();
        developerPayload.put("issueId", issueId);
        // The title id falls back to the issue's title bundle id when no Title object is attached,
        // so the payload always carries some title reference.
        developerPayload.put("titleId", issue.getTitle() != null ? issue.getTitle().getId() : issue.getTitleBundleId());

        // The validator gets the issue id and the purchase listener, so the store result can be
        // reported against this issue.
        final InnAppIssueValidator validator = new InnAppIssueValidator(issueId, purchaseListener);
        if (_inAppManager != null && issue.getSku() != null && !TextUtils.isEmpty(issue.getSku().getProductId())) {
            // The issue is marked as buying and saved before the request goes out, so the stored
            // state shows the purchase in progress while the store flow runs.
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    issue.setBuying(true);
                    saveIssue(issue);

                    _inAppManager.requestPurchase(issue.getSku().getProductId(), InAppManager.InAppItemType.inapp, developerPayload, validator);
                    return null;
                }
            }.execute();

        } else {
            result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            result.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));

            final ConnectionError resultWhenAppManagerNull = result;
            Runnable task = new Runnable() {
                public void run() {
                    purchaseListener.onPurchaseFailed(null, resultWhenAppManagerNull, true);
                }
            };
            Handler uiHandler = SafeHandler.getInstance().createUIHandler();
            uiHandler.post(task);
        }
        // NO_ERROR here only means the request was queued, not that the purchase succeeded.
        return result;
    }

    /**
     * Drops null and empty ids, like getFeaturedItemsWithIds, then loads matching titles sorted on
     * creationDate with the false flag as direction.
     */
    public List<Title> getTitlesWithIds(Set<String> ids) {
        List<String> idsTmp = new ArrayList<>();
        for(String id : ids){
            if(id != null && id.length() > 0){
                idsTmp.add(id);
            }
        }

        List<Title> titles = _dataController.getTitleDao().query("id", idsTmp, "creationDate", false, null);

        return titles;
    }
    /**
     * Same filtering, with the ordering taken from the caller's column-to-direction map.
     */
    public List<Title> getTitlesWithIds(Set<String> ids, HashMap<String, Boolean> orderByWithColumnNameAndAscending) {
        List<String> idsTmp = new ArrayList<>();
        for(String id : ids){
            if(id != null && id.length() > 0){
                idsTmp.add(id);
            }
        }

        List<Title> titles = _dataController.getTitleDao().query("id", idsTmp, orderByWithColumnNameAndAscending, null);

        return titles;
    }

    /**
     * Delegates with a null title id, so the first stored title is used.
     */
    public ConnectionError subscribeForProduct(Product product, KioskKitPurchaseListener purchaseListener) {
        return subscribeForProduct(product, null, purchaseListener);
    }

    public ConnectionError subscribeForProduct(Product product, String titleId, KioskKitPurchaseListener purchaseListener) {
        ConnectionError result = ConnectionError.NO_ERROR;

        final Sku sku = product.getSku();
        final String productId = product.getId();
        // without a title id, the first stored title is used
        final String finalTitleId = (titleId == null) ? getTitles().get(0).getId() : titleId;

        // A product without a store product id is registered directly through addSubscription.
        // This branch comes before the connectivity check, so it runs even offline.
        if (sku == null || TextUtils.isEmpty(sku.getProductId())) {
            addSubscription(productId, finalTitleId, "", "", "", false, purchaseListener);
        } else if (Internet.checkInternetConnection(_context)) {
            // The payload ties the store purchase to the subscription id and title id, and the
            // validator receives the same pair.
            final HashMap<String, String> developerPayload = new HashMap<>();
            developerPayload.put("subscriptionId", product.getId());
            developerPayload.put("titleId", finalTitleId);


            final InnAppSubscriptionValidator subscribeValidator = new InnAppSubscriptionValidator(productId, finalTitleId, purchaseListener);
            if (_inAppManager != null) {
                // Requested as a subs item, whereas issues use the inapp type.
                _inAppManager.requestPurchase(sku.getProductId(), InAppManager.InAppItemType.subs, developerPayload, subscribeValidator);
            } else {
                result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                result.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
                // Unlike buyIssue, failures here call the listener directly on the calling thread,
                // before the method returns.
                purchaseListener.onPurchaseFailed(null, result, true);
            }
        } else {
            result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
            purchaseListener.onPurchaseFailed(null, result, true);
        }


        return result;
    }

    public boolean isTransactionsRestoring() {
        return _isTransactionsRestoring.get();
    }

    /**
     * Marks a restore as running, then ends in one of four ways: no manager, restores disabled,
     * store failure, or a background restore of each transaction. Each ending clears the flag and
     * calls performAllTransactionsRestored.
     */
    public void restoreInAppTransactions(final KioskKitRestoreTransactionsListener restoreTransactionsListener) {
        _isTransactionsRestoring.set(true);

        if (_inAppManager != null) {
            if (_inAppManager.isRestoreTransactionsEnabled()) {
                _inAppManager.requestRestoreTransactions(new InAppManager.InAppBillingRestoreListener() {
                    @Override
                    public void onTransactionsRestored(final List<TransactionData> transactions) {
                        // The task keeps its own error, counters and lock, so each restore
                        // callback coordinates only with its own loop.
                        BaseAsyncTask<Void, Void, Void> restoreAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                            private ConnectionError restoreError;
                            private int transactionNumber;
                            private int transactionIndex;

                            private Object restoreLock = new Object();

                            @Override
                            protected Void doInBackground(Void... params) {
                                // Starts as NoError. The same value is passed to the "all
                                // retrieved" notification before any transaction is processed.
                                restoreError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
                                transactionNumber = transactions.size();
                                transactionIndex = 0;
                                //tell the listener the restore has started
                                performAllTransactionsRetrieved(restoreTransactionsListener, transactions, restoreError);
                                // An empty list ends the loop at once, and NoTransactionsToRestore
                                // becomes the final result.
                                if (transactionNumber == 0) {
                                    //no reason to wait any longer ;)
                                    restoreError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoTransactionsToRestore);
                                } else {
                                    // Each restore is started and then waited on, so receipts are
                                    // processed one after another. With three transactions the
                                    // listener sees indexes 0, 1 and 2, each with a total of 3.
                                    for (final TransactionData transaction : transactions) {
                                        //restore one transaction at a time !
                                        restoreTransaction(transaction.getReceipJson(), transaction.getSignature(), transaction.getApiVersion(), transaction.isSandboxMode(), new OnTransactionRestoredListener() {
                                            @Override
                                            public void onTransactionRestored(ConnectionError error, String payload) {
                                                // Only successes replace restoreError.
                                                // Per-transaction failures are reported one by one,
                                                // so the final result stays NoError unless the list
                                                // was empty.
                                                if (ConnectionError.ConnectionErrorType.NoError.equals(error.getType())) {
                                                    restoreError = error;
                                                    performTransactionRestoring(restoreTransactionsListener, transaction, transactionIndex, transactionNumber);
                                                } else {
                                                    performTransactionRestoringFailed(restoreTransactionsListener, transaction, transactionIndex, transactionNumber, error);
                                                }
                                                // Runs after both branches, so the loop waiting in
                                                // waitLastTransaction is released whatever the
                                                // outcome.
                                                unlockWaitingTransaction();
                                            }
                                        });
                                        waitLastTransaction();
                                        // The index is advanced only after the wait returns, so
                                        // progress callbacks report the position of the
                                        // transaction just finished.
                                        transactionIndex++;
                                    }
                                }
                                return null;

                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                // Re-requests all titles when the deprecated REQUEST_ALL_TITLES
                                // switch is on.
                                if (REQUEST_ALL_TITLES) {
                                    requestAllTitles();
                                }
                                // Cleared before the final callback, so a listener that checks
                                // isTransactionsRestoring already sees false.
                                _isTransactionsRestoring.set(false);
                                performAllTransactionsRestored(restoreTransactionsListener, restoreError);
                            }

                            // Blocks on restoreLock while transactions remain. An interrupt is
                            // logged and makes it return false.
                            private boolean waitLastTransaction() {
                                boolean notInterrupted = true;
                                try {
                                    synchronized (restoreLock) {
                                        if (transactionIndex < transactionNumber) {
                                            restoreLock.wait();
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    Log.w("KioskKitController", "waitLastTransaction interrupted : " + e.toString());
                                    notInterrupted = false;
                                }
                                return notInterrupted;
                            }

                            // Wakes the background loop that is blocked in waitLastTransaction.
                            private void unlockWaitingTransaction() {
                                synchronized (restoreLock) {
                                    restoreLock.notify();
                                }
                            }
                        };

                        // Starts the task. The store callback itself returns immediately.
                        restoreAsyncTask.submit();


                    }

                    // The store's error code and message are not forwarded. The listener receives
                    // a generic ActionFailedError.
                    @Override
                    public void onTransactionsFailed(int error, String message) {
                        ConnectionError transactionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                        _isTransactionsRestoring.set(false);
                        performAllTransactionsRestored(restoreTransactionsListener, transactionError);
                    }
                });
            } else {
                // The manager exists but its market place cannot restore, so a fixed explanatory
                // message is attached.
                ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                connectionError.setAditionalMessage("Can't restore transactions from this market place.");
                _isTransactionsRestoring.set(false);
                performAllTransactionsRestored(restoreTransactionsListener, connectionError);
            }
        } else {
            ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            connectionError.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
            _isTransactionsRestoring.set(false);
            performAllTransactionsRestored(restoreTransactionsListener, connectionError);
        }
    }

    @Deprecated
    public void incrTransactionRestoredSync(ConnectionError transactionConnectionError) {
        synchronized (_restoreInProgressLock) {
            _restoreTransactionIndex++;
            _restoreConnectiontError = transactionConnectionError;
            _restoreInProgressLock.notify();
        }
    }

    @Deprecated
    public boolean waitRestoreTransactionSync() {
        boolean notInterrupted = true;
        try {
            synchronized (_restoreInProgressLock) {
                if (_restoreTransactionIndex < _restoreTransactionTotal) {
                    _restoreInProgressLock.wait();
                }
            }
        } catch (InterruptedException e) {
            Log.w("KioskKitController", "waitRestoreTransactionSync interrupted : " + e.toString());
            notInterrupted = false;
        }
        return notInterrupted;
    }

    @Deprecated
    private void initRestoreSync(int totalTransactions) {
        synchronized (_restoreInProgressLock) {
            _restoreTransactionIndex = 0;
            _restoreTransactionTotal = totalTransactions;
            _restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError);

        }
    }

    /**
     * Posts the "all retrieved" callback to the shared handler. A null listener is skipped, so
     * restores can run without anyone observing them.
     */
    private void performAllTransactionsRetrieved(final KioskKitRestoreTransactionsListener restoreTransactionsListener, final List<TransactionData> transactions, final ConnectionError connectionError) {
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                if (restoreTransactionsListener != null) {
                    restoreTransactionsListener.onAllTransactionsRetrieved(transactions, connectionError);
                }
            }
        });
    }
}
