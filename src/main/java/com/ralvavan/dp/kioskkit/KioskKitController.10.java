/*
 * Receives connection callbacks from ConnectionHelper, stores the issues, sources, products and
 * subscriptions they carry through KioskKitDataController, and passes the results on to registered
 * listeners. Callbacks that touch the database do that work in a BaseAsyncTask or AsyncTask and
 * report the outcome from the post-execute step. Every listener notification is wrapped in a
 * Runnable posted to the shared static sHandler, so listeners run on that handler rather than on
 * the caller's thread. After each issue save, the _issueRequest and _issueRequestDate fields
 * decide whether updateIssueInDate runs with Calendar.YEAR, with Calendar.MONTH, or not at all.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.ralvavan.dp.connection.ApplicationData;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.RestorePurchasesListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.framework.event.LogEvent;
import com.ralvavan.framework.utils.square.BusProvider;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.LocationUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.zave.ZavePart;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controller that handle all the API of the KDP Kiosk Kit
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener,
    DisplayInLibraryIssuesListener {

    /**
     * When true, counts of updated, deleted or cleaned rows and subscription errors are written to
     * the Android log. The field is static, so it applies to every controller instance at once.
     */
    public static boolean LOG_ENABLE = false;

    /**
     * When true, requestAllTitles is also called after a successful login (through
     * refreshSessionData) and after a successful account link.
     */
    @Deprecated
    public static boolean REQUEST_ALL_TITLES = false;

    /***
     * Handler used for update Ui
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();
    /**
     * Held until onAccountLinked arrives. Its mail is passed to listeners, and the field is
     * cleared whether linking succeeded or not.
     */
    private Account _tmpAccount;

    /**
     * Read by refreshSessionData to check network location access before sending a push location
     * update.
     */
    private Context _context;

    /**
     * Builds the NoIssuesError that is reported when an issue list comes back empty or a library
     * request fails.
     */
    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * Gives access to the issue and product DAOs used for the bulk updates, deletes and raw SQL in
     * this class.
     */
    private final KioskKitDataController _dataController;
    /**
     * Supplies the library mode and the user data whose subscribed product ids are edited when
     * subscriptions arrive.
     */
    private ConnectionHelper _connectionHelper;

    //listeners
    private CopyOnWriteArrayList<KioskKitControllerListener> _kioskKitControllerListeners;
    /**
     * These lists are copy-on-write, so the handler Runnables can iterate them while other threads
     * add or remove listeners without a ConcurrentModificationException. This list receives the
     * account created, found, linked and unlinked events.
     */
    private CopyOnWriteArrayList<KioskKitConnectionListener> _kioskKitConnectionListeners;
    /**
     * Receives onTitlesUpdated through performTitlesUpdated.
     */
    private CopyOnWriteArrayList<KioskKitTitlesListener> _kioskKitTitlesListeners;
    /**
     * Receives onSubscriptionsUpdated after subscribed products are deleted or subscription data
     * is saved.
     */
    private CopyOnWriteArrayList<KioskKitSubscriptionsListener> _kioskKitSubscriptionsListeners;

    //request
    private ControllerIssueRequestType _issueRequest;
    /**
     * Used together with _issueRequest after each issue save. Year and month requests pass this
     * date to updateIssueInDate, and any other request type skips that step.
     */
    private Date _issueRequestDate;

    /**
     * The null check sits inside the Runnable, so the post always happens and simply does nothing
     * for a null listener.
     */
    private void performAllTransactionsRestored(final KioskKitRestoreTransactionsListener restoreTransactionsListener,
        final ConnectionError connectionError) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (restoreTransactionsListener != null) {
                    restoreTransactionsListener.onAllTransactionsRestored(connectionError);
                }
            }
        });
    }

    /**
     * Reports progress for one transaction with its index and the total, so a listener can show,
     * for example, item 3 of 10.
     */
    private void performTransactionRestoring(final KioskKitRestoreTransactionsListener restoreTransactionsListener,
        final TransactionData transaction, final int transactionIndex, final int totalTransactions) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (restoreTransactionsListener != null) {
                    restoreTransactionsListener.onTransactionRestoring(transaction, transactionIndex, totalTransactions);
                }
            }
        });
    }

    /**
     * Only a listener that is a RestorePurchasesListener receives failure events. For any other
     * listener, or a null one, nothing is posted, unlike the two methods above, which always post.
     */
    private void performTransactionRestoringFailed(final KioskKitRestoreTransactionsListener restoreTransactionsListener,
        final TransactionData transaction, final int transactionIndex, final int totalTransactions, final ConnectionError error) {
        if (restoreTransactionsListener != null && restoreTransactionsListener instanceof RestorePurchasesListener) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((RestorePurchasesListener) restoreTransactionsListener).onTransactionRestoringFailed(transaction, transactionIndex, totalTransactions, error);
                }
            });
        }
    }

    /**
     * Called after a successful login or unlink. It optionally requests all titles, then sends a
     * push location update only when notifications are subscribed, device location is allowed and
     * network location is reachable. The result of that update is only logged.
     */
    private void refreshSessionData() {

        if (REQUEST_ALL_TITLES) {
            requestAllTitles();
        }

        if (isSubscribedToNotifications() && isDeviceLocationAllowed() && LocationUtils.isNetworkLocationAccessible(_context)) {
            requestPushLocationUpdate(new KioskKitPushNotificationsUpdateListener() {
                @Override
                public void onPushNotificationsUpdateFailed(ConnectionError error) {
                    Log.e("KioskKitController", "Update push location failed (" + error.getMessage() + ")");
                }

                @Override
                public void onPushNotificationsUpdateCompleted() {
                    Log.i("KioskKitController", "Update push location sent succesfully");
                }
            });
        }

    }

    /**
     * An existing session (SessionExistError) is treated like success. Listeners receive
     * onLoginCompleted, then session data is refreshed and remote user data synchronized; any
     * other error goes to onLoginFailed.
     */
    @Override
    public void onConnectionEtablished(ConnectionError error) {
        if (ConnectionError.isSuccess(error) || error.getType() == ConnectionError.ConnectionErrorType.SessionExistError) {

            performLoginCompleted();
            refreshSessionData();
            synchronizeRemoteUserData();
        } else {
            performLoginFailed(error);
        }

        // Reconnect a linked account after a bad login error
        if (error.getType() == ConnectionError.ConnectionErrorType.BadLoginError && isLinked()) {
            // A bad login on a linked account is logged on the event bus with the session tag, and
            // then connect() is called again. This happens after performLoginFailed has already
            // been posted.
            LogEvent event = new LogEvent.LogEventBuilder(LogEvent.INFO).addTag("session")
                .message("KioskKitController.onConnectionEtablished bad login error").build();
            BusProvider.getInstance().post(event);
            connect();
        }

    }

    @Override
    public void onAccountCreationFinished(ConnectionError error) {
        performAccountCreated(error);
    }

    /**
     * performAccountFounded turns a UserNotFoundError into NO_ERROR, so a lookup that finds nobody
     * is not reported as an error.
     */
    @Override
    public void onLookUpAccountFinished(ConnectionError error) {
        performAccountFounded(error);
    }

    /**
     * The mail is read before _tmpAccount is cleared, so listeners still receive it. On success
     * the login is announced and user data is cleared and resynchronized; on failure only the link
     * result is forwarded.
     */
    @Override
    public void onAccountLinked(ConnectionError error) {

        String email = (_tmpAccount != null) ? _tmpAccount.getMail() : null;

        if (ConnectionError.isSuccess(error)) {
            performLoginCompleted();
            if (REQUEST_ALL_TITLES) {
                requestAllTitles();
            }
            clearAndSynchronizeRemoteUserData();
        }

        _tmpAccount = null;

        performAccountLinked(email, error);
    }

    /**
     * After a successful unlink, the acquired-issue flags are cleared and subscribed products
     * deleted before session data is refreshed and user data resynchronized. Listeners are told of
     * the unlink in every case.
     */
    @Override
    public void onAccountUnlinked(ConnectionError error) {

        if (ConnectionError.isSuccess(error)) {

            resetAllAcquiredIssues();
            resetAllSubscribedProducts();
            refreshSessionData();
            clearAndSynchronizeRemoteUserData();
        }

        performAccountUnlinked(error);
    }

    /**
     * Clears all three ownership flags with one bulk update that matches an issue if any of the
     * three flags is true. For example, an issue that is only in the library also gets acquired
     * and acquirableViaSubscription set to false. Listeners are notified only if at least one row
     * changed.
     */
    private void resetAllAcquiredIssues() {
        new LogEvent.LogEventBuilder(LogEvent.INFO, "KioskKitController.resetAllAcquiredIssues", "data", "acquired").build().post();

        HashMap<String, Object> newValues = new HashMap<>();
        newValues.put("acquirableViaSubscription", false);
        newValues.put("acquired", false);
        newValues.put("inLibrary", false);

        // Update all issues that are acquired, acquirable via subscription or in library
        HashMap<String, Object> orCondEquals = new HashMap<>();
        orCondEquals.put("acquired", true);
        orCondEquals.put("acquirableViaSubscription", true);
        orCondEquals.put("inLibrary", true);

        int updatedIssues = _dataController.getIssueDao().updateAll(newValues, orCondEquals);
        if (LOG_ENABLE) {
            Log.i("KioskKitController", updatedIssues + " updated issues");
        }
        if (updatedIssues > 0) {
            performIssueListUpdated();
        }
    }

    /**
     * Deletes expired issue rows on an AsyncTask background thread and runs callback from
     * onPostExecute. Any exception from the delete is printed and swallowed, so the callback still
     * runs. callback must not be null, because run() is called on it directly.
     */
    public void cleanCacheAsync(final Runnable callback) {
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    cleanExpiredIssue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                callback.run();
            }
        };
        task.execute();
        // This is posted as soon as the task has been started, without waiting for the delete to
        // finish.
        performIssueListUpdated();
    }

    /**
     * Only in FullSync library mode, this removes issues whose endPublicationDate is set and
     * earlier than the bound. Source and CategoryIssue rows that point at those issues are deleted
     * first, because the EXISTS subqueries can only find them while the Issue rows still exist.
     */
    private void cleanExpiredIssue() throws SQLException {
        if (_connectionHelper.getLibraryMode() != null && _connectionHelper.getLibraryMode().equals(ApplicationData.LibraryMode.FullSync)) {

            // With the format arguments filled in, this deletes from Source every row whose Issue
            // (Issue.id = Source.issue_id) has a non-null endPublicationDate below the bound
            // parameter.
            String requestDeleteSource = String.format(
                "Delete From %1$s where exists ( select %3$s.%4$s from %3$s where %3$s.%4$s = %1$s.%2$s and %3$s.%5$s IS NOT NULL and %3$s.%5$s < ?)", "Source",
                "issue_id", "Issue", "id", "endPublicationDate");

            // Same pattern as the Source delete, but for CategoryIssue rows joined on issueId.
            String requestDeleteCategoryIssue = String
                .format("Delete From %1$s where exists ( select %3$s.%4$s from %3$s where %3$s.%4$s = %1$s.%2$s and %3$s.%5$s IS NOT NULL and %3$s.%5$s < ?)",
                    "CategoryIssue", "issueId", "Issue", "id", "endPublicationDate");

            // Deletes the expired Issue rows themselves. The NULL check keeps every issue that has
            // no end date.
            String requestDeleteIssue = String.format(
                "Delete From %1$s where %1$s.%2$s IS NOT NULL and %1$s.%2$s < ? ", "Issue", "endPublicationDate");

            // The bound is getRelativeUTC() multiplied by 1000 and passed as a string; a value of
            // 1700000000 gives "1700000000000". Each statement recomputes it, so the three bounds
            // can differ slightly.
            int nbSourceDeleted = _dataController.getIssueDao().getDao().executeRaw(requestDeleteSource, Long.toString(getRelativeUTC() * 1000));
            int nbCategoryIssuesdeleted = _dataController.getIssueDao().getDao()
                .executeRaw(requestDeleteCategoryIssue, Long.toString(getRelativeUTC() * 1000));
            int nbIssuesDeleted = _dataController.getIssueDao().getDao().executeRaw(requestDeleteIssue, Long.toString(getRelativeUTC() * 1000));

            if (LOG_ENABLE) {
                Log.d("debug", "resetAllExpiredIssues: " + nbCategoryIssuesdeleted + " " + nbIssuesDeleted + " " + nbSourceDeleted);
            }
        }

    }

    /**
     * Deletes every stored Product whose isSubscribed is true, and notifies subscription listeners
     * only when some row was removed.
     */
    private void resetAllSubscribedProducts() {
        int deletedProducts = _dataController.getProductDao().delete("isSubscribed", Boolean.valueOf(true));
        if (LOG_ENABLE) {
            Log.i("KioskKitController", deletedProducts + " deleted products");
        }
        if (deletedProducts > 0) {
            performSubscriptionsUpdated();
        }
    }

    /**
     * On success with a non-empty list, the issues for titleId are saved in the background, year
     * or month filtering is applied according to _issueRequest, and the list update is announced.
     * An empty list is reported as a NoIssuesError, and a failed request forwards its own error.
     */
    @Override
    public void onAllIssuesFinished(final String titleId, final List<IssueInfo> issueInfoList, ConnectionError error) {

        if (ConnectionError.isSuccess(error)) {
            if (issueInfoList.size() != 0) {
                // Save issue in background task
                BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The title is looked up on the background thread and passed directly to
                        // updateIssuesInDatabase.
                        Title title = getTitleWithId(titleId);
                        updateIssuesInDatabase(title, issueInfoList, true);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);

                        // _issueRequest and _issueRequestDate are read when the save finishes, not
                        // when the request was made.
                        switch (_issueRequest) {
                            case ControllerIssueRequestYear:
                                updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                                break;
                            case ControllerIssueRequestMonth:
                                updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                                break;
                            default:
                                break;
                        }

                        // Unlike onIssueInLibraryGot, the list update here is posted for every
                        // request type, including year and month.
                        performIssueListUpdated();
                    }
                };

                saveIssueAsyncTask.submit();
            } else {
                performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
            }

        } else {
            performError(error);
        }
    }

    @Override
    public void onGetUserLibraryIssuesFinished(List<IssueInfo> userLibraryIssues, ConnectionError error) {
        // This server callback has no caller-supplied listener, so null is passed.
        onIssueInLibraryGot(userLibraryIssues, error, null);
    }

    /**
     * Merges the server's library list with the local one. The transformer turns each IssueInfo
     * into Issue and Source objects, SKUs are fetched and attached, and everything is saved. Local
     * in-library issues missing from the server list are saved and then offered to listeners
     * through canRemoveDataForIssue. On failure the listener gets a null list, and controller
     * listeners get a NoIssuesError instead of the received error.
     */
    public void onIssueInLibraryGot(final List<IssueInfo> userLibraryIssues, final ConnectionError error,
        final KioskKitIssuesListener kioskKitIssuesListener) {

        if (ConnectionError.isSuccess(error)) {

            BaseAsyncTask<Void, Void, List<Issue>> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, List<Issue>>() {
                @Override
                protected List<Issue> doInBackground(final Void... params) {

                    // A snapshot of the local in-library issues, taken before saving and used
                    // later to find the issues the server no longer reports.
                    List<Issue> localUserLibraryIssues = getInLibraryIssues();

                    IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, userLibraryIssues);
                    issueInfosToIssuesTransformer.transform();

                    // Components to save
                    List<Issue> issuesToSave = issueInfosToIssuesTransformer.getIssuesToSave();
                    List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();

                    // Skus to request
                    List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
                    // SKU data is fetched on this background thread and copied onto the issues
                    // before they are saved.
                    updateSkusForIssues(skuList, issuesToSave);

                    saveIssuesAndSources(userLibraryIssues, true, issuesToSave, sourcesToSave);

                    // This relies on Issue equality. What remains are the local library issues
                    // absent from the server response; for example, local {A, B, C} minus saved
                    // {A, C} leaves {B}.
                    localUserLibraryIssues.removeAll(issuesToSave);

                    // The leftover issues are saved again and then offered to controller listeners
                    // as data that can be removed.
                    saveIssues(localUserLibraryIssues);
                    performRemoveListIssue(localUserLibraryIssues);

                    return issuesToSave;
                }

                @Override
                protected void onPostExecute(List<Issue> result) {
                    super.onPostExecute(result);
                    // For year and month requests, neither the listener nor
                    // performIssueListUpdated is called here; only the default branch reports the
                    // saved issues.
                    switch (_issueRequest) {
                        case ControllerIssueRequestYear:
                            updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                            break;
                        case ControllerIssueRequestMonth:
                            updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                            break;
                        default:
                            if (kioskKitIssuesListener != null) {
                                kioskKitIssuesListener.onIssuesUpdated(null, result, error);
                            }
                            performIssueListUpdated();
                            break;
                    }
                }
            };

            saveIssueAsyncTask.submit();
        } else {
            // The caller's listener receives the original error, while controller listeners
            // receive a generic NoIssuesError.
            if (kioskKitIssuesListener != null) {
                kioskKitIssuesListener.onIssuesUpdated(null, null, error);
            }
            performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
        }
    }

    /**
     * Whatever the error, adding or removing library issues triggers a new requestUserLibrary, so
     * the stored library is rebuilt from the server list.
     */
    @Override
    public void onAddInUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError error) {
        requestUserLibrary();
    }

    @Override
    public void onRemoveFromUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError error) {
        requestUserLibrary();
    }

    public void onMetadataValueFinished(HashMap<String, Object> metadataInfo, ConnectionError error) {

    }

    /**
     * The returned url is stored on the issue's first foreign source, and only when that source is
     * of CONTENT type. The hash, kind, error and parts are not used, and an issue without sources
     * is left unchanged.
     */
    @Override
    public void onIssueSourceFinished(String issueId, String url, String hashUBIH, String kind, ConnectionError error, List<ZavePart> parts) {
        Issue issue = getIssue(issueId);
        List<Source> sources = CollectionsUtils.collectionToList(issue.getForeignSources());
        // Only the first source is checked
        Iterator<Source> iterator = sources.iterator();
        if (iterator.hasNext()) {
            Source source = iterator.next();
            if (source.getType() == SourceInfo.SourceType.CONTENT) {
                source.setUrl(url);
                saveSource(source);
            }
        }
    }

    /**
     * Notification subscription results, like restored transactions and metadata results below,
     * are accepted but not acted on.
     */
    @Override
    public void onNotificationSubscribed(ConnectionError error) {

    }

    @Override
    public void onNotificationUnsubscribed(ConnectionError error) {

    }

    /**
     * In the background, this replaces the title's entries in the user's subscribed product ids
     * with the server list. The ids of all the title's stored products are removed, every returned
     * product id is added and its SKU collected, and the user data is saved. If the title is not
     * stored locally nothing changes, but subscription listeners are still notified.
     */
    @Override
    public void onUserSubscriptionsFinished(final String titleId, final List<ProductInfo> newUserSubscriptions, ConnectionError error) {

        if (ConnectionError.isSuccess(error)) {
            BaseAsyncTask<Void, Void, Void> saveSubscriptions = new BaseAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    final Title currentTitle = getTitleWithId(titleId);
                    if (currentTitle != null) {
                        List<Product> titleProductsList = getProductsFromTitle(currentTitle.getId());

                        List<String> skuProducts = new ArrayList<>();
                        List<Product> productList = new ArrayList<>();

                        // Remove the title's products from the subscribed products
                        for (Product titleProduct : titleProductsList) {
                            // Removing the title's ids first means subscriptions the server no
                            // longer returns for this title are dropped, while other titles'
                            // subscriptions stay.
                            _connectionHelper.getUserData().getSubscribedProducts().remove(titleProduct.getId());
                        }

                        // Update ProductList
                        for (ProductInfo newUserSubscriptiontitleInfo : newUserSubscriptions) {
                            _connectionHelper.getUserData().getSubscribedProducts().add(newUserSubscriptiontitleInfo.getProductId());
                            skuProducts.add(newUserSubscriptiontitleInfo.getSku());
                        }

                        // Save the user data
                        _connectionHelper.getUserData().save();

                        // Skus to request
                        List<Sku> skuList = requestSkusInternal(skuProducts);
                        updateSkusForProducts(skuList, productList);

                        updateProductsInDatabase(productList);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    performSubscriptionsUpdated();
                }
            };

            saveSubscriptions.submit();
        } else {
            performError(error);
            if (LOG_ENABLE) {
                Log.e("KioskKitController", "AllsubscriptionsDidFinish Error:" + error.getMessage());
            }
        }
    }

    @Override
    public void onTransactionRestored(ConnectionError error, String payload) {

    }

    @Override
    public void onIssuesMetadataFinished(HashMap<String, Object> metadataInfo, ConnectionError error) {

    }

    // /////////////////////////
    // Notifications
    // /////////////////////////

    private void performAccountCreated(final ConnectionError connectionError) {
        // As in every perform method below, the loop runs inside a Runnable posted to sHandler, so
        // listeners are called later on the handler's thread, not within the current callback.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener kioskKitConnectionListener : _kioskKitConnectionListeners) {
                    kioskKitConnectionListener.onAccountCreated(KioskKitController.this, connectionError);
                }
            }
        });
    }

    /**
     * success reflects the raw result, but a UserNotFoundError is passed on as NO_ERROR. A lookup
     * that finds nobody therefore reaches listeners as success false with no error. Each listener
     * receives both onAccountFounded overloads.
     */
    private void performAccountFounded(final ConnectionError connectionError) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                ConnectionError error = connectionError;
                boolean success = ConnectionError.isSuccess(connectionError);
                if (success || connectionError.getType() == ConnectionError.ConnectionErrorType.UserNotFoundError) {
                    error = ConnectionError.NO_ERROR;
                }
                for (KioskKitConnectionListener kioskKitConnectionListener : _kioskKitConnectionListeners) {
                    kioskKitConnectionListener.onAccountFounded(KioskKitController.this, success, error);
                    kioskKitConnectionListener.onAccountFounded(KioskKitController.this, success);
                }
            }
        });
    }

    /**
     * email is null when no temporary account was held at link time.
     */
    private void performAccountLinked(final String email, final ConnectionError connectionError) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener kioskKitConnectionListener : _kioskKitConnectionListeners) {
                    kioskKitConnectionListener.onAccountLinked(KioskKitController.this, email, connectionError);
                }
            }
        });
    }

    private void performAccountUnlinked(final ConnectionError connectionError) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener kioskKitConnectionListener : _kioskKitConnectionListeners) {
                    kioskKitConnectionListener.onAccountUnlinked(KioskKitController.this, connectionError);
                }
            }
        });
    }

    ///////////////////////
    // Notifications
    ///////////////////////


    private void performLoginCompleted() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener kioskKitControllerListener : _kioskKitControllerListeners) {
                    kioskKitControllerListener.onLoginCompleted(KioskKitController.this);
                }
            }
        });
    }

    private void performLoginFailed(final ConnectionError error) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener kioskKitControllerListener : _kioskKitControllerListeners) {
                    kioskKitControllerListener.onLoginFailed(KioskKitController.this, error);
                }
            }
        });
    }

    /**
     * Called after issue saves, flag resets and cache cleaning to tell controller listeners to
     * re-read the issues.
     */
    private void performIssueListUpdated() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener kioskKitControllerListener : _kioskKitControllerListeners) {
                    kioskKitControllerListener.onIssueListUpdated(KioskKitController.this);
                }
            }
        });
    }

    /**
     * Receives the local library issues that the server no longer lists, computed in
     * onIssueInLibraryGot.
     */
    private void performRemoveListIssue(final List<Issue> issues) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener kioskKitControllerListener : _kioskKitControllerListeners) {
                    kioskKitControllerListener.canRemoveDataForIssue(issues);
                }
            }
        });
    }

    private void performTitlesUpdated() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitTitlesListener kioskKitTitlesListener : _kioskKitTitlesListeners) {
                    kioskKitTitlesListener.onTitlesUpdated(KioskKitController.this);
                }
            }
        });
    }

    /**
     * Used for failed issue, library and subscription requests. Each controller listener receives
     * the error together with this controller.
     */
    private void performError(final ConnectionError error) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {

                for (KioskKitControllerListener kioskKitControllerListener : _kioskKitControllerListeners) {
                    kioskKitControllerListener.onError(KioskKitController.this, error);
                }
            }
        });
    }

    /**
     * Fired after subscribed products are deleted on unlink, or after subscription data from the
     * server is saved.
     */
    private void performSubscriptionsUpdated() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitSubscriptionsListener kioskKitSubscriptionsListener : _kioskKitSubscriptionsListeners) {
                    kioskKitSubscriptionsListener.onSubscriptionsUpdated();
                }
            }
        });
    }

}
