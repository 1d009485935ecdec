/*
 * Routes in-app purchase results to the user's account through a connection helper, keeps pending
 * subscription purchases on disk, and reads categories from the local database.
 * addProductToCurrentAccount inspects a PurchaseData and picks one of three paths: add an issue,
 * add a subscription, or restore a transaction. Each path hands the connection call to a handler,
 * and the answer returns through a listener that updates the stored issue or subscription state
 * and then tells the KioskKitPurchaseListener. A pending subscription is written to shared
 * preferences before its request is queued and removed only on a successful answer. Category
 * lookups map join rows (category–issue or category–title) to category ids, then query the
 * category DAO with that id list.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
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
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.SafeHandler;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connection, demo, initialization and library-display listener interfaces.
 * Instance state is the context, the connection helper and the data controller, which the methods
 * below read without synchronizing.
 */
public final class KioskKitController implements ConnectionListener, DemoListener,
        OnConnectionHelperInitializedListener,DisplayInLibraryIssuesListener {
    /**
     * Public, static and mutable, so it is shared by every instance. It gates only the Log.i and
     * Log.d calls; the Log.w result logs in onProductAdded and logProductRestored are written
     * whether it is set or not.
     */
    public static boolean LOG_ENABLE = false;
    /**
     * Source of the category, category–issue and category–title DAOs used by the lookups at the
     * end of the class.
     */
    private final KioskKitDataController _dataController;
    private Context _context;
    /**
     * Used directly by addSubscription and the subscription callback, while addIssue and
     * restoreTransaction fetch ConnectionHelper.getInstance(_context) each time instead.
     */
    private ConnectionHelper _connectionHelper;

    /**
     * Static, so one handler serves all instances; restoreTransaction posts its connection call
     * here rather than running it on the caller's thread.
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    /**
     * Create a {@link OnIssueAddedListener} which call issue saving and call kioskKitPurchaseListener
     *
     * @param requestId           requestId which will be return in kioskKitPurchaseListener
     * @param purchaseListener    purchase listener
     * @param errorMessageAlreadyShown should display error dialog or not
     * @return a onIssueAdded listener
     */
    private OnIssueAddedListener createOnIssueAddedListener(final String requestId,
                                                            final KioskKitPurchaseListener purchaseListener, final boolean errorMessageAlreadyShown) {

        // A new listener is built per request so that the requestId, purchase listener and dialog
        // flag are captured. The idRequest passed back by the connection layer is ignored here,
        // and the captured requestId is reported instead.
        return new OnIssueAddedListener() {

            @Override
            public void onIssueAdded(final String issueId, final ConnectionError error, String idRequest) {

                // The stored issue is read and written in doInBackground, and the purchase
                // listener is only called in onPostExecute, so listeners see the issue already
                // saved.
                BaseAsyncTask<Void, Void, Issue> issueAddedAsyncTask = new BaseAsyncTask<Void, Void, Issue>() {

                    @Override
                    protected Issue doInBackground(Void... params) {
                        // If the issue is not in the local store nothing is saved, but the
                        // purchase listener is still notified below, since that branch depends
                        // only on error.
                        Issue issue = getIssue(issueId);
                        if (issue != null) {
                            if (ConnectionError.isSuccess(error)) {
                                // Acquired is set only on success, while the buying flag is
                                // cleared on both outcomes, so a failed purchase leaves the issue
                                // not acquired and not buying.
                                issue.setAcquired(true);
                            }
                            issue.setBuying(false);
                            saveIssue(issue);
                        }

                        return issue;
                    }

                    @Override
                    protected void onPostExecute(Issue result) {
                        super.onPostExecute(result);

                        // Success is judged from the captured error, not from result; a null issue
                        // (not found locally) still yields onPurchaseCompleted and a list refresh.
                        if (ConnectionError.isSuccess(error)) {
                            if (purchaseListener != null) {
                                purchaseListener.onPurchaseCompleted(requestId, issueId);
                            }
                            // The issue list is refreshed only after a success, and after the
                            // purchase listener has been called.
                            performIssueListUpdated();
                        } else {
                            if (purchaseListener != null) {
                                purchaseListener.onPurchaseFailed(requestId, error, errorMessageAlreadyShown);
                            }
                        }
                    }
                };
                issueAddedAsyncTask.submit();
            }
        };
    }

    /**
     * Create a {@link OnSubscriptionAddedListener} which marks the subscription as valid, requests the
     * issues of its {@link Title}, clears the pending subscription and notifies the purchase listener
     *
     * @param purchaseListener purchase listener
     * @return An onSubscriptionAdded callback
     */
    private OnSubscriptionAddedListener createOnSubscriptionAddedListener(
            final KioskKitPurchaseListener purchaseListener) {

        // Unlike the issue listener, this one does its work directly on the callback thread, with
        // no background task, and reports the idRequest given by the connection layer.
        return new OnSubscriptionAddedListener() {

            @Override
            public void onSubscriptionAdded(final String titleId, final String subscriptionId,
                    final ConnectionError error, String idRequest) {

                // On success the order is: mark the subscription valid in user data, request the
                // title's issues (the list refresh comes later through that callback), drop the
                // pending record, announce subscriptions updated, then tell the purchase listener.
                if (ConnectionError.isSuccess(error)) {
                    _connectionHelper.getUserData().setSubscriptionValid(subscriptionId, true);
                    requestIssuesForTitleWithId(titleId, new KioskKitIssuesListener() {

                        @Override public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError connectionError) {
                            performIssueListUpdated();
                        }
                    });
                    // Removes the record written by saveSubscriptionPurchasing; on failure this is
                    // skipped, so the pending record stays in preferences.
                    clearSubscriptionPurchasing(subscriptionId);
                    performSubscriptionsUpdated();
                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseCompleted(idRequest, subscriptionId);
                    }
                } else {
                    if (purchaseListener != null) {
                        // The dialog flag is always true for subscription failures.
                        purchaseListener.onPurchaseFailed(idRequest, error, true);
                    }
                }
            }
        };
    }

    /**
     * Returns the context this controller was built with.
     */
    public Context getContex() {
        return _context;
    }


    /**
     * Call the right function of {@link KioskKitController}
     *
     * @param purchaseData purchase data data contains the purchased product
     * @param purchaseListener purchase listener
     * @return true if a request was launched
     */
    protected boolean addProductToCurrentAccount(PurchaseData purchaseData, KioskKitPurchaseListener purchaseListener) {
        // Stays false on the first branch even when addIssue is called, so a caller sees false for
        // the receipt-less test path. Example: receipt and signature both null with issueId "i1"
        // starts an issue add yet returns false; with issueId null nothing is started and false is
        // returned.
        boolean requestlaunch = false;
        String requestId = purchaseData.getRequestId();

        // The checks run in this order, so data holding subscriptionId, issueId and titleId goes
        // to the subscription path. Data with a receipt but lacking titleId, or lacking both
        // subscriptionId and issueId, falls through to a restore.
        if (purchaseData.getReceipJson() == null && purchaseData.getSignature() == null) {
            if (LOG_ENABLE) {
                Log.i("KioskKitController", "inapp google test");
            }
            if (purchaseData.getIssueId() != null) {
                // The test path sends null receipt and signature to the account call.
                addIssue(purchaseData.getIssueId(), null, null,
                         purchaseData.getApiVersion(), purchaseData.isSandboxMode(),
                         createOnIssueAddedListener(requestId, purchaseListener, true));
            }
        } else if (purchaseData.getSubscriptionId() != null && purchaseData.getTitleId() != null) {
            if (LOG_ENABLE) {
                Log.i("KioskKitController", "inapp addsubscripion");
            }
            addSubscription(purchaseData.getSubscriptionId(), purchaseData.getTitleId(),
                            purchaseData.getReceipJson(), purchaseData.getSignature(),
                            purchaseData.getApiVersion(), purchaseData.isSandboxMode(), purchaseListener);
            requestlaunch = true;
        } else if (purchaseData.getIssueId() != null && purchaseData.getTitleId() != null) {
            if (LOG_ENABLE) {
                Log.i("KioskKitController", "inapp addissue");
            }
            addIssue(purchaseData.getIssueId(),
                     purchaseData.getReceipJson(),
                     purchaseData.getSignature(),
                     purchaseData.getApiVersion(), purchaseData.isSandboxMode(),
                     createOnIssueAddedListener(requestId, purchaseListener, true));
            requestlaunch = true;
        } else {
            if (LOG_ENABLE) {
                Log.i("KioskKitController", "inapp restore receipt : " + purchaseData.getReceipJson() + "\nsignature : " + purchaseData.getSignature());
            }
            // Uses the overload without a listener, so the outcome is only logged and the purchase
            // listener is never called on this path.
            restoreTransaction(purchaseData.getReceipJson(), purchaseData.getSignature(),
                               purchaseData.getApiVersion(), purchaseData.isSandboxMode());
            requestlaunch = true;
        }

        return requestlaunch;
    }

    /**
     * Add an issue to the current account
     *
     * @param issueID                ID of the issue
     * @param receipJson             purchase receipt
     * @param signature              purchase signature
     * @param onIssueAddedListener    a onIssueAddedListener
     */
    private void addIssue(
            final String issueID,
            final String receipJson,
            final String signature,
            final String apiVersion,
            final boolean isSandboxMode,
            final OnIssueAddedListener onIssueAddedListener) {

        if (LOG_ENABLE) {
            Log.d("KioskKitController", "addIssue =>");
            Log.d("KioskKitController", "issueID = " + issueID);
            Log.d("KioskKitController", "receipJson = " + receipJson);
            Log.d("KioskKitController", "signature = " + signature);
        }


        // The connection call is wrapped so that executeDPConnectionTask decides where it runs;
        // onIssueAddedListener is invoked by the helper when the server answers.
        Runnable task = new Runnable() {

            @Override
            public void run() {
                ConnectionHelper.getInstance(_context).addIssueToCurrentAccount(issueID,
                        receipJson,
                        signature,
                        apiVersion, isSandboxMode, onIssueAddedListener);
            }
        };

        executeDPConnectionTask(task);
    }

    public void addSubscription(final String productId, final String titleId,
                                    final String receipJson,
                                    final String signature,
                                    final String apiVersion,
                                    final boolean isSandboxMode,
                                    final KioskKitPurchaseListener purchaseListener) {
        if (LOG_ENABLE) {
            Log.d("KioskKitController", "addSubscription =>");
            Log.d("KioskKitController", "productID = " + productId);
            Log.d("KioskKitController", "titleId = " + titleId);
            Log.d("KioskKitController", "receipJson = " + receipJson);
            Log.d("KioskKitController", "signature = " + signature);
        }

        // The pending record is written before the request is queued, so it is already on disk
        // before any answer can arrive; a failed answer leaves it in place.
        saveSubscriptionPurchasing(productId, titleId, receipJson, signature, apiVersion, isSandboxMode);

        Runnable task = new Runnable() {

            @Override
            public void run() {
                // The callback is created inside run, so each queued call gets its own listener
                // bound to purchaseListener.
                _connectionHelper.addSubscriptionToCurrentAccount(productId,
                                                                  titleId,
                                                                  receipJson,
                                                                  signature, apiVersion, isSandboxMode,
                        createOnSubscriptionAddedListener(purchaseListener));
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Reads the whole pending list, drops any entry with the same subscriptionId and appends the
     * new one, so each subscription appears at most once. Example: stored [A, B], saving B gives
     * [A, B] with B now last and holding the new receipt. Only the fields set below are stored.
     */
    public void saveSubscriptionPurchasing(String productId, String titleId, String receiptJson, String signature,
                                           String apiVersion, boolean isSandboxMode) {
        try {
            PurchaseData currentPurchaseData = new PurchaseData();
            currentPurchaseData.setSubscriptionId(productId);
            currentPurchaseData.setTitleId(titleId);
            currentPurchaseData.setReceipJson(receiptJson);
            currentPurchaseData.setSignature(signature);
            currentPurchaseData.setApiVersion(apiVersion);
            currentPurchaseData.setIsSandboxMode(isSandboxMode);

            List<PurchaseData> listPurchasesData = new ArrayList<PurchaseData>();
            // loadSubscriptionsPurchasing never returns null, so addAll is safe even when nothing
            // is stored or parsing failed.
            listPurchasesData.addAll(loadSubscriptionsPurchasing());

            // remove a purchase data with the same subscriptionId
            Iterator<PurchaseData> i = listPurchasesData.iterator();
            while (i.hasNext()) {
                PurchaseData purchaseSaved =  i.next();
                if (purchaseSaved.getSubscriptionId().equals(currentPurchaseData.getSubscriptionId())) {
                    i.remove();
                }
            }

            listPurchasesData.add(currentPurchaseData);

            // Stored as a JSON object whose "SubscriptionsPendingMapKey" holds the list, under key
            // "SubscriptionsPendingKey" of the private preference file "SubscriptionsPendingPref";
            // loadSubscriptionsPurchasing reads the same keys.
            SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor subscriptionsEditorPref = subscriptionsPref.edit();
            HashMap<String,Object> mapSubscriptions = new HashMap<String,Object>();
            mapSubscriptions.put("SubscriptionsPendingMapKey", listPurchasesData);
            Gson gson = new Gson();
            String subscriptionsJSON = gson.toJson(mapSubscriptions);
            subscriptionsEditorPref.putString("SubscriptionsPendingKey", subscriptionsJSON);
            // commit writes synchronously, so a following load sees the new list;
            // clearSubscriptionPurchasing depends on this when it re-saves entries one by one.
            subscriptionsEditorPref.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the pending subscriptions, or an empty list when none are stored or parsing fails;
     * it never returns null.
     */
    public List<PurchaseData> loadSubscriptionsPurchasing() {
        List<PurchaseData> resultSubscriptions = new ArrayList<PurchaseData>();
        try {
            SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
            // The default "{}" parses to a map without the list key, which yields an empty result.
            String subscriptionsJSONSaved = subscriptionsPref.getString("SubscriptionsPendingKey", "{}");
            HashMap<String,Object> subscriptionsSavedHM =  JSONUtils.dictionaryWithJSONString(subscriptionsJSONSaved);
            List<HashMap<String,Object>> listSubscriptionsData = null;
            if (subscriptionsSavedHM.containsKey("SubscriptionsPendingMapKey")) {
                // Unchecked cast of the parsed value; if the stored JSON has another shape, the
                // resulting exception is caught below and the entries already added are returned.
                listSubscriptionsData = (List<HashMap<String,Object>>) subscriptionsSavedHM.get("SubscriptionsPendingMapKey");
            }
            if (listSubscriptionsData != null) {
                PurchaseData purchaseData;
                for (HashMap<String,Object> subscriptionData : listSubscriptionsData) {
                    // Null or empty entries give null and are skipped.
                    purchaseData = transformToTransactionData(subscriptionData);
                    if (purchaseData != null) {
                        resultSubscriptions.add(purchaseData);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultSubscriptions;
    }

    /**
     * Rebuilds a PurchaseData from one parsed map entry; a missing key leaves that field null, and
     * every value is cast to String. Returns null for a null or empty map.
     */
    public PurchaseData transformToTransactionData(HashMap<String,Object> hmPurchaseData) {
        if (hmPurchaseData == null || hmPurchaseData.isEmpty()) {
            return null;
        }
        PurchaseData purchaseData = new PurchaseData();

        purchaseData.setApiVersion((String) hmPurchaseData.get("_apiVersion"));
        purchaseData.setIssueId((String) hmPurchaseData.get("_issueId"));
        purchaseData.setPayload((String) hmPurchaseData.get("_payload"));
        purchaseData.setReceipJson((String) hmPurchaseData.get("_receipJson"));
        purchaseData.setRequestId((String) hmPurchaseData.get("_requestId"));
        purchaseData.setSignature((String) hmPurchaseData.get("_signature"));
        purchaseData.setSubscriptionId((String) hmPurchaseData.get("_subscriptionId"));
        purchaseData.setTitleId((String) hmPurchaseData.get("_titleId"));

        return purchaseData;
    }

    /**
     * Overwrites the stored list with an empty string rather than removing the key.
     */
    public void clearSuscriptionsPurchasing() {
        try {
            SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor subscriptionsEditorPref = subscriptionsPref.edit();
            subscriptionsEditorPref.putString("SubscriptionsPendingKey", "");
            subscriptionsEditorPref.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the list, wipes it, then re-saves every entry except the one matching subscriptionId,
     * each save re-reading the list. Example: [A, B, C] with id B gives [A] after A, then [A, C]
     * after C. Entries without an id are always kept, and an empty subscriptionId removes nothing.
     */
    public void clearSubscriptionPurchasing(String subscriptionId) {
        List<PurchaseData> listSubscriptions = loadSubscriptionsPurchasing();
        clearSuscriptionsPurchasing();
        for (PurchaseData purchaseData : listSubscriptions) {
            if (!TextUtils.isEmpty(purchaseData.getSubscriptionId()) &&
                !TextUtils.isEmpty(subscriptionId) &&
                purchaseData.getSubscriptionId().equals(subscriptionId)) {
                continue;
            }
            saveSubscriptionPurchasing(purchaseData.getSubscriptionId(),
                    purchaseData.getTitleId(),
                    purchaseData.getReceipJson(),
                    purchaseData.getSignature(),
                    purchaseData.getApiVersion(),
                    purchaseData.isSandboxMode());
        }
    }

    /**
     * Only logs: success, a service-unavailable case for connection or timeout errors, or not-ok
     * otherwise; a null error counts as not-ok.
     */
    public void onProductAdded(String receipJson, String signature, ConnectionError error) {
        if (error != null && ConnectionError.isSuccess(error)) {
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_OK");
        } else if (error != null && (error.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError
                                      || error.getType() == ConnectionError.ConnectionErrorType.TimeOutError)) {
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
        } else {
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_NOT_OK " + (error != null ? error.getMessage() : null));
        }
    }

    /**
     * Restores without a caller listener; the result is only logged.
     */
    public void restoreTransaction(final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode) {
        restoreTransaction(receipJson, signature, apiVersion, isSandboxMode, null);
    }

    public void restoreTransaction(final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode, final OnTransactionRestoredListener onTransactionRestoredListener) {
        // The payload is the receipt's "purchaseToken" field; if the receipt cannot be parsed or
        // lacks that key, payload stays empty and the restore still proceeds.
        String payload = "";
        try {
            JSONObject nJSONObject = new JSONObject(receipJson);
            payload = nJSONObject.getString("purchaseToken");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A final copy is needed so the anonymous Runnable can capture the value.
        final String finalPayload = payload;


        // Posted to the shared handler; the result is logged first, then forwarded to the optional
        // listener.
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                ConnectionHelper.getInstance(_context).restoreTransaction(receipJson, signature, finalPayload, apiVersion, isSandboxMode,
                        new OnTransactionRestoredListener() {

                            @Override public void onTransactionRestored(ConnectionError error, String requestId) {
                                logProductRestored(receipJson, signature, error);
                                if (onTransactionRestoredListener != null) {
                                    onTransactionRestoredListener.onTransactionRestored(error, requestId);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Same three-way logging as onProductAdded, for restore results; a null error counts as
     * not-ok.
     */
    public void logProductRestored(String receipJson, String signature, ConnectionError error) {
        if (error != null && ConnectionError.isSuccess(error)) {
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_OK");
        } else if (error != null && (error.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError
                                      || error.getType() == ConnectionError.ConnectionErrorType.TimeOutError)) {
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
        } else {
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_NOT_OK : " + (error != null ? error.getMessage() : null));
        }
    }

    /**
     * Maps codes 1 to 5 to push error types through separate if checks; since the codes differ at
     * most one matches, and any other code keeps PushServiceError. The ConnectionError itself is
     * built by the factory.
     */
    private ConnectionError getPushError(int errorCode) {
        ConnectionError.ConnectionErrorType type = ConnectionError.ConnectionErrorType.PushServiceError;

        if (errorCode == 1) {
            type = ConnectionError.ConnectionErrorType.PushServiceError;
        }
        if (errorCode == 2) {
            type = ConnectionError.ConnectionErrorType.PushServiceMissing;
        }
        if (errorCode == 3) {
            type = ConnectionError.ConnectionErrorType.PushServiceUpdateRequired;
        }
        if (errorCode == 4) {
            type = ConnectionError.ConnectionErrorType.PushServiceDisabled;
        }
        if (errorCode == 5) {
            type = ConnectionError.ConnectionErrorType.PushServiceInvalid;
        }

        return ConnectionErrorFactory.getInstance(_context).getError(type);
    }

    /**
     * Saved the Push Registration ID
     *
     * @param registrationId the ID to save
     */
    private void savePushRegistrationId(final String registrationId) {

        // The registration id is stored together with the current app version code, so
        // loadPushRegistrationId can reject an id saved by another build.
        final SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences",
                Context.MODE_PRIVATE);
        final int appVersion = getApplicationVersion(_context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PushRegistrationIdKey", registrationId);
        editor.putInt("PushApplicationIdKey", appVersion);
        editor.commit();
    }

    /**
     * @return a registrationId saved, empty String "" if the key was not found
     */
    private String loadPushRegistrationId() {

        final SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences",
                Context.MODE_PRIVATE);
        // An empty stored id returns at once, without the version check.
        String registrationId = prefs.getString("PushRegistrationIdKey", "");

        if (registrationId.length() == 0) {
            return "";
        }

        // Integer.MIN_VALUE as default means a missing version never matches, not even the 0
        // getApplicationVersion returns on failure. Example: id saved at version 12 and app now at
        // 13 returns "".
        int registeredVersion = prefs.getInt("PushApplicationIdKey", Integer.MIN_VALUE);
        int currentVersion = getApplicationVersion(_context);
        if (registeredVersion != currentVersion) {
            registrationId = "";
        }

        return registrationId;
    }

    /**
     * Converts a HashMap to a more usable HashMap containing only requestInfos data
     *
     * @param map the HashMap to convert
     * @return the converted HashMap
     */
    private static HashMap<String, Object> parseRequestInfos(final HashMap<String, Object> map) {
        // Only "moreToLoad" is copied, renamed to "MoreToLoad" and read as a boolean defaulting to
        // false; a null map or a map without the key gives an empty map.
        final HashMap<String, Object> res = new HashMap<String, Object>();
        if (map != null) {
            if (map.containsKey("moreToLoad")) {
                res.put("MoreToLoad", CollectionsUtils.optBooleanFromMap(map, "moreToLoad", false));
            }
        }

        return res;
    }

    /**
     * Converts a list of title to an HashMap of titles (key = title id)
     *
     * @param list the list to convert
     * @return the converted HashMap
     */
    private static HashMap<String, Title> titleListToHashmap(final List<Title> list) {
        // The list must not be null; titles sharing an id collapse, the later one winning.
        final HashMap<String, Title> res = new HashMap<String, Title>();
        for (final Title title : list) {
            res.put(title.getId(), title);
        }

        return res;
    }

    /**
     * Converts a list of issues to an HashMap of issues (key = issue id)
     *
     * @param list the list to convert
     * @return the converted HashMap
     */
    private static HashMap<String, Issue> issuesListToHashMap(final List<Issue> list) {
        // The list must not be null; issues sharing an id collapse, the later one winning.
        final HashMap<String, Issue> res = new HashMap<String, Issue>();
        for (final Issue issue : list) {
            res.put(issue.getId(), issue);
        }

        return res;
    }

    /**
     * get the current application version
     *
     * @param context the context to access package information
     * @return the current application version
     */
    private static int getApplicationVersion(final Context context) {

        // Stays 0 if the package lookup throws.
        int result = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            result = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @NonNull
    public String getDefaultFeaturedItemKey() {
        // Only a phone device type gives "phone"; every other type gives "tablet".
        String featuredItemKey = DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.PHONE ? "phone" : "tablet";
        return featuredItemKey;
    }

    public List<Category> getCategoriesForIssue(Issue issue) {
        List<Category> categories = new ArrayList<Category>();
        if (issue != null && issue.getId() != null) {
            // Two steps: find the category–issue join rows for the issue, collect their category
            // ids, then fetch the categories by that id list. A null issue or id returns an empty
            // list without querying.
            List<CategoryIssue> categoryIssueList = _dataController.getCategoryIssueDao().queryEqual("issueId", issue.getId());
            List<String> categoryIds = new ArrayList<String>();
            for (CategoryIssue ci : categoryIssueList) {
                categoryIds.add(ci.getCategory().getId());
            }
            categories = _dataController.getCategoryDao().query("id", categoryIds, null, null);
        }
        return categories;
    }


    public List<Category> getCategoriesWithIssueIds(Set<String> issueIds) {
        List<Category> categories = new ArrayList<Category>();
        List<String> categoryIds = new ArrayList<String>();

        // Empty ids are skipped; a category shared by several issues is added to the id list once
        // per issue. A null or empty set returns an empty list without querying.
        if (issueIds != null && issueIds.size() > 0) {
            for (String currentId : issueIds) {
                if (!TextUtils.isEmpty(currentId)) {
                    List<CategoryIssue> categoryIssueList = _dataController.getCategoryIssueDao().queryEqual("issueId", currentId);
                    for (CategoryIssue catIss : categoryIssueList) {
                        categoryIds.add(catIss.getCategory().getId());
                    }
                }
            }

            categories = _dataController.getCategoryDao().query("id", categoryIds, null, null);
        }

        return categories;
    }

    public List<Category> getCategoriesForTitle(Title title) {
        List<Category> categories = new ArrayList<Category>();
        if (title != null && title.getId() != null) {
            // Same two-step lookup as getCategoriesForIssue, through category–title join rows.
            List<CategoryTitle> categoryTitleList = _dataController.getCategoryTitleDao().queryEqual("titleId", title.getId());
            List<Object> categoryIds = new ArrayList<Object>();
            for (CategoryTitle ct : categoryTitleList) {
                categoryIds.add(ct.getCategory().getId());
            }
            categories = _dataController.getCategoryDao().query("id", categoryIds, null, null);
        }
        return categories;
    }

    /**
     * Get a {@link Category} within the database
     * @param categoryId the id of the {@link Category} to look for
     * @return the {@link Category} found, or null if there is none
     */
    public Category getCategoryWithIdFromDatabase(@NonNull final String categoryId) {
        Category category = null;

        // An empty id returns null without querying; when several rows match, the first one is
        // returned.
        if (!TextUtils.isEmpty(categoryId)) {
            List<Category> categories = _dataController.getCategoryDao().queryEqual("id", categoryId);
            if (categories.size() > 0) {
                category = categories.get(0);
            }

        }
        return category;
    }

    public List<Category> getCategoriesWithIds(Collection<String> ids) {
        // ids must not be null; null and empty entries are dropped before the query.
        List<String> idsTmp = new ArrayList<String>();
        for (String id : ids) {
            if (id != null && id.length() > 0) {
                idsTmp.add(id);
            }
        }
        List<Category> categories = _dataController.getCategoryDao().query("id", idsTmp, null, null);
        return categories;
    }
}
