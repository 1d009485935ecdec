/*
 * Acts as the kiosk's entry point for server requests about issues, featured items, category and
 * title searches, and push notifications. Each public request wraps its ConnectionHelper call in a
 * Runnable and passes it to executeDPConnectionTask. The helper's callback then either reports
 * straight to the caller's optional listener with the ConnectionError, or first converts or stores
 * the results in a BaseAsyncTask and reports from its onPostExecute step. Push subscribe and
 * unsubscribe share the _isPushNotificationSubscribing flag and a one-shot "progressing" listener.
 * Every path of those two calls performPushNotificationRequestProgressingCompleted, which notifies
 * that listener and clears the flag.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.category.CategorySearchListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.title.TitleSearchListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesSearchListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.LocationUtils;
import com.ralvavan.utils.firebase.FirebaseUtils;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The class is final, so it cannot be subclassed. The connection-side listener interfaces it
 * implements let it be handed to the connection layer as a callback target.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener,
        DisplayInLibraryIssuesListener {

    /**
     * Static, so it is shared by every instance; it only gates the Log.d and Log.e calls in the
     * push methods and defaults to false, so nothing is logged unless it is switched on.
     */
    public static boolean LOG_ENABLE = false;

    /**
     * A copy-on-write list, so the loop in the deprecated featured-items callback iterates over a
     * snapshot and is not disturbed if listeners are added or removed at the same time.
     */
    private CopyOnWriteArrayList<KioskKitFeaturedItemsListener> _kioskKitFeaturedItemsListeners;

    /**
     * Holds at most one waiter. It is set by isPushNotificationRequestProgressing and cleared
     * after being notified once, and a second registration replaces the first.
     */
    private KioskKitPushNotificationsRequestProgressingListener _kioskKitPushNotificationsRequestProgressingListener;

    /**
     * Used for Firebase registration, the tester token file in the external cache directory, the
     * location lookup and the error factory.
     */
    private Context _context;

    /**
     * True from the start of a push subscribe or unsubscribe until
     * performPushNotificationRequestProgressingCompleted resets it. The atomic wrapper makes reads
     * and writes from callback threads visible to each other.
     */
    private AtomicBoolean _isPushNotificationSubscribing;

    /**
     * Every server request in this class goes through this helper, always from inside a Runnable
     * handed to executeDPConnectionTask.
     */
    private ConnectionHelper _connectionHelper;

    /**
     * Builds errors for conditions detected locally, such as a successful response that contains
     * no issues.
     */
    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * Request issues for each issue ids.
     *
     * @param issueIds                   Id list of the issues to request
     * @param currentTitle               Title : issue's parent
     * @param issueFields                Fields to retrieve into {@link IssueInfo}
     * @param kioskKitIssuesListener     Listener for the request methods
     */
    public void requestIssuesById(final List<String> issueIds, final Title currentTitle, final Map<String, Object> issueFields,
            final KioskKitIssuesListener kioskKitIssuesListener) {
        // The method returns before any result exists; the listener is only reached later through
        // the nested helper and async-task callbacks.
        Runnable task = new Runnable () {
            @Override
            public void run() {
                // With an empty id list nothing is requested and the listener is never called, so
                // callers must not wait for a callback in that case.
                if (!issueIds.isEmpty()) {
                    // issueFields may be null; the three-argument overload always passes null
                    // here.
                    _connectionHelper.getIssuesById(issueIds, issueFields, new IssuesByIdListener() {
                        @Override
                        public void onIssuesByIdFinished(final List<IssueInfo> issueInfoList, final ConnectionError error) {
                            // Database writes and filtering happen in the background step, and the
                            // listener is only called from onPostExecute with the list returned
                            // from doInBackground.
                            BaseAsyncTask<Void, Void, List<Issue>> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, List<Issue>>() {

                                // A field because both doInBackground and onPostExecute need it.
                                // It starts as the server's error and may be replaced by
                                // NoIssuesError.
                                private ConnectionError _connectionError;

                                @Override
                                protected List<Issue> doInBackground(Void... params) {
                                    List<Issue> issuesRetrieved = new ArrayList<>();
                                    _connectionError = error;
                                    // On a server failure nothing is written, and the listener
                                    // gets an empty list together with the server's error.
                                    if (ConnectionError.isSuccess(error)) {
                                        // A successful but empty response is turned into a
                                        // NoIssuesError. For example, ids ["a","b"] that return no
                                        // IssueInfo reach the listener as an empty list plus that
                                        // error.
                                        if (issueInfoList.size() != 0) {
                                            // The stored issues returned by updateIssuesInDatabase
                                            // replace the empty list; the third argument is passed
                                            // as true on this path.
                                            issuesRetrieved = updateIssuesInDatabase(currentTitle, issueInfoList, true);
                                            // Keeps only issues for which isIssueAvailable is
                                            // true. For example, 5 stored issues with 2
                                            // unavailable reach the listener as 3.
                                            issuesRetrieved = (List<Issue>) CollectionsUtils.filter(issuesRetrieved, new CollectionsUtils.Predicate<Issue>() {
                                                @Override
                                                public boolean apply(Issue input) {
                                                    return isIssueAvailable(input);
                                                }
                                            });
                                        } else {
                                            _connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                        }
                                    }

                                    // The result is never null: it is an empty list on failure or
                                    // on an empty response.
                                    return issuesRetrieved;
                                }

                                @Override
                                protected void onPostExecute(List<Issue> issuesRetrieved) {
                                    super.onPostExecute(issuesRetrieved);
                                    // The listener is optional; with null, the database update
                                    // still happens but nobody is told.
                                    if (kioskKitIssuesListener != null) {
                                        kioskKitIssuesListener.onIssuesUpdated(currentTitle, issuesRetrieved, _connectionError);
                                    }
                                }
                            };
                            // Without submit the task never runs, so nothing would be saved and
                            // the listener would never fire.
                            saveIssueAsyncTask.submit();
                        }
                    });
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Request issues for each issue ids.
     *
     * @param issueIds                   Id list of the issues to request
     * @param currentTitle               Title : issue's parent
     * @param kioskKitIssuesListener     Listener for the request methods
     */
    public void requestIssuesById(final List<String> issueIds, final Title currentTitle, final KioskKitIssuesListener kioskKitIssuesListener) {
        // Same request, but without field selection.
        requestIssuesById(issueIds, currentTitle, null, kioskKitIssuesListener);
    }

    /**
     * Request push subscription.
     *
     * @param kioskKitPushNotificationSubscriptionListener Listener for the request methods
     */
    public void requestPushSubscribe(final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener) {

        // Subscribes without adding any title ids.
        requestPushSubscribe(null, kioskKitPushNotificationSubscriptionListener);
    }

    /**
     * Request push subscription.
     *
     * @param titlesIds List of title ids to add to subscription
     * @param kioskKitPushNotificationSubscriptionListener Listener for the request methods
     */
    public void requestPushSubscribe(final List<String> titlesIds, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener) {
        // Set before Firebase registration starts, so an isPushNotificationRequestProgressing call
        // made while the token or server call is pending waits instead of completing at once.
        _isPushNotificationSubscribing.set(true);

        // The token arrives asynchronously in onTokenReceived. Both branches below end by
        // completing the progressing state.
        FirebaseUtils.registerToPush(_context, new FirebaseUtils.FirebaseListener() {
            @Override
            public void onTokenReceived(final String token, FirebaseApp firebaseApp) {
                // A null or empty token is treated as a registration failure and goes to the else
                // branch; the server is not contacted.
                if (!TextUtils.isEmpty(token)) {
                    if (LOG_ENABLE) {
                        Log.d("KioskKitController", "Push register completed with register id : " + token);
                    }
                    // Write the push token in a file, only for testers
                    if (isTester()) {
                        FileUtils.createSimpleLogFile(_context, _context.getExternalCacheDir() + File.separator
                                + "push_token.txt", "\nToken : " + token);
                    }

                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            // Sends the token and the optional title ids; the server's answer
                            // decides whether the token is kept.
                            _connectionHelper.subscribeToNotifications(token, titlesIds, new OnNotificationSubscribedListener() {
                                @Override
                                public void onNotificationSubscribed(ConnectionError error) {
                                    if (ConnectionError.isSuccess(error)) {
                                        // The token is persisted only after the server accepts it.
                                        // requestPushUnsubscribe reads it back to decide whether a
                                        // server call is needed at all.
                                        savePushRegistrationId(token);
                                        if (kioskKitPushNotificationSubscriptionListener != null) {
                                            kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionCompleted();
                                        }
                                    } else {
                                        if (kioskKitPushNotificationSubscriptionListener != null) {
                                            kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
                                        }
                                    }
                                    // Runs on both success and failure, so the progressing
                                    // listener always fires and the flag is always reset.
                                    performPushNotificationRequestProgressingCompleted();
                                }
                            });
                        }
                    };

                    executeDPConnectionTask(task);
                } else {
                    if (LOG_ENABLE) {
                        Log.e("KioskKitController", "Push register failed : " + 1);
                    }
                    // Delete the push token file
                    if (isTester()) {
                        new File(_context.getExternalCacheDir() + File.separator
                                + "push_token.txt").delete();
                    }
                    if (kioskKitPushNotificationSubscriptionListener != null) {
                        // The failure is built locally with getPushError, because no server error
                        // exists on this path.
                        ConnectionError error = getPushError(1);
                        kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
                    }

                    // Without this call, a waiting progressing listener would never be notified
                    // after a failed registration.
                    performPushNotificationRequestProgressingCompleted();
                }
            }
        });
    }

    /**
     * Request API update for device channel.
     *
     * @param channels                                     list of channels
     * @param kioskKitPushNotificationSubscriptionListener Listener for the request methods
     */
    public void requestPushChannelUpdate(final List<String> channels, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener) {
        // Unlike subscribe and unsubscribe, this never touches _isPushNotificationSubscribing or
        // the progressing listener, so isPushNotificationRequestProgressing does not wait for it.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Success and failure are reported through the same subscription listener type
                // that requestPushSubscribe uses.
                _connectionHelper.updateNotificationsChannels(channels, new OnNotificationSubscribedListener() {
                    @Override
                    public void onNotificationSubscribed(ConnectionError error) {

                        if (ConnectionError.isSuccess(error)) {
                            if (kioskKitPushNotificationSubscriptionListener != null) {
                                kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionCompleted();
                            }
                        } else {
                            if (kioskKitPushNotificationSubscriptionListener != null) {
                                kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }



    /**
     * Request unsubscription for user device.
     *
     * @param kioskKitPushNotificationsUnsubscriptionListener Listener for the request methods
     */
    public void requestPushUnsubscribe(final KioskKitPushNotificationsUnsubscriptionListener kioskKitPushNotificationsUnsubscriptionListener) {

        // Marks a push request as in progress, exactly as subscribe does; every branch below
        // clears it again.
        _isPushNotificationSubscribing.set(true);

        // This id is saved by a successful subscription and reset to "" by a successful
        // unsubscription.
        final String registerId = loadPushRegistrationId();

        // An empty id means there is nothing to unregister. That case is reported as completed
        // right away on the caller's thread, with no server call.
        if (!TextUtils.isEmpty(registerId)) {
            if (LOG_ENABLE) {
                Log.d("KioskKitController", "Push unregister completed");
            }

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // No token is passed here; the helper alone determines which registration to
                    // remove.
                    _connectionHelper.unsubscribeToNotifications(new OnNotificationUnsubscribedListener() {
                        @Override
                        public void onNotificationUnsubscribed(ConnectionError error) {
                            if (ConnectionError.isSuccess(error)) {
                                // Clearing the saved id makes the next unsubscribe take the
                                // immediate-completion branch.
                                savePushRegistrationId("");
                                if (kioskKitPushNotificationsUnsubscriptionListener != null) {
                                    kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionCompleted();
                                }
                            } else {
                                if (kioskKitPushNotificationsUnsubscriptionListener != null) {
                                    kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionFailed(error);
                                }
                            }

                            // Called whatever the outcome, so the flag resets and a waiting
                            // progressing listener fires once.
                            performPushNotificationRequestProgressingCompleted();
                        }
                    });
                }
            };

            executeDPConnectionTask(task);
        } else {
            // Completion is reported synchronously, before this method returns.
            if (kioskKitPushNotificationsUnsubscriptionListener != null) {
                kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionCompleted();
            }
            performPushNotificationRequestProgressingCompleted();
        }
    }

    /**
     * Request API update with the current device location.
     *
     * @param kioskKitPushNotificationsUpdateListener Listener for the request methods
     */
    public void requestPushLocationUpdate(final KioskKitPushNotificationsUpdateListener kioskKitPushNotificationsUpdateListener) {

        // The location is looked up asynchronously. If it cannot be found, the failure is reported
        // directly and no server request is made.
        LocationUtils.getCurrentLocationWithNetwork(_context, new LocationUtils.GetCurrentLocationListener() {
            @Override
            public void onGetCurrentLocationFailed() {
                // This takes the error from the factory's getInstance rather than from the
                // _connectionErrorFactory field.
                ConnectionError error = ConnectionErrorFactory.getInstance(_context)
                        .getError(ConnectionError.ConnectionErrorType.LocationUnavailable);

                if (kioskKitPushNotificationsUpdateListener != null) {
                    kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
                }
            }

            @Override
            public void onGetCurrentLocation(final Location location) {
                // Only a location that was actually obtained is sent to the server, inside the
                // usual connection task.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // Sends the location through the same helper call that
                        // requestPushLocationCancel uses with null.
                        _connectionHelper.updateNotificationsLocation(location, new OnNotificationUpdateListener() {
                            @Override
                            public void onNotificationUpdate(ConnectionError error) {
                                if (ConnectionError.isSuccess(error)) {
                                    if (kioskKitPushNotificationsUpdateListener != null) {
                                        kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateCompleted();
                                    }
                                } else {
                                    if (kioskKitPushNotificationsUpdateListener != null) {
                                        kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
                                    }
                                }
                            }
                        });
                    }
                };

                executeDPConnectionTask(task);
            }
        });
    }

    /**
     * Request API update to remove location on server.
     *
     * @param kioskKitPushNotificationsUpdateListener Listener for the request methods
     */
    public void requestPushLocationCancel(final KioskKitPushNotificationsUpdateListener kioskKitPushNotificationsUpdateListener) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A null location is how removal is requested, through the same helper call used
                // for location updates.
                _connectionHelper.updateNotificationsLocation(null, new OnNotificationUpdateListener() {
                    @Override
                    public void onNotificationUpdate(ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            if (kioskKitPushNotificationsUpdateListener != null) {
                                kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateCompleted();
                            }
                        } else {
                            if (kioskKitPushNotificationsUpdateListener != null) {
                                kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Despite its name, this registers a one-shot listener instead of returning a value. If no
     * push request is running, it fires immediately and is cleared. Otherwise it fires when the
     * current subscribe or unsubscribe finishes. For example, calling it during a pending
     * subscribe delays the callback until the server answers.
     */
    public void isPushNotificationRequestProgressing(final KioskKitPushNotificationsRequestProgressingListener kioskKitPushNotificationsRequestProgressingListener) {
        _kioskKitPushNotificationsRequestProgressingListener = kioskKitPushNotificationsRequestProgressingListener;

        if (!_isPushNotificationSubscribing.get()) {
            performPushNotificationRequestProgressingCompleted();
        }
    }

    /**
     * Notifies the registered listener at most once, then forgets it. The flag is reset even when
     * no listener was registered.
     */
    private void performPushNotificationRequestProgressingCompleted() {
        if (_kioskKitPushNotificationsRequestProgressingListener != null) {
            _kioskKitPushNotificationsRequestProgressingListener.onPushNotificationsRequestProgressingCompleted();

            // Clearing it stops a later completion from notifying the same listener a second time.
            _kioskKitPushNotificationsRequestProgressingListener = null;
        }


        _isPushNotificationSubscribing.set(false);
    }



    /**
     * A blank key falls back to getDefaultFeaturedItemKey and a blank locale to the device
     * language. For example, a null locale on a device set to en_US requests "en".
     */
    public void requestFeaturedItems(@Nullable final String key, @Nullable final String locale, @Nullable final KioskKitFeaturedItemListener featuredItemListener) {

        final String finalKey;
        if (TextUtils.isEmpty(key)) {
            finalKey = getDefaultFeaturedItemKey();
        } else {
            finalKey = key;
        }

        final String finalLocale;
        if (TextUtils.isEmpty(locale)) {
            // getLanguage returns only the language code, such as "fr" for fr_CA, so the country
            // part never reaches the server.
            finalLocale = Locale.getDefault().getLanguage();
        } else {
            finalLocale = locale;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The callback's key and locale parameters hide finalKey and finalLocale, so the
                // listener receives the values the helper reports back.
                _connectionHelper.getFeaturedItems(finalKey, finalLocale, new FeaturedItemInfoListener() {
                    @Override
                    public void onFeaturedItemsRetrieved(@NonNull final String key, @NonNull final String locale, @Nullable final List<FeaturedItemInfo> featuredItemInfoList, @NonNull final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                // Filled in the background step and read in onPostExecute. It
                                // stays empty when the server's list is null.
                                private List<FeaturedItem> featuredItemList = new ArrayList<>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // A null list on success is treated as an empty one, so the
                                    // delete below still clears what is stored for this key.
                                    if (featuredItemInfoList != null) {
                                        for (FeaturedItemInfo featuredItemInfo : featuredItemInfoList) {
                                            featuredItemList.add(new FeaturedItem(featuredItemInfo));
                                        }
                                    }

                                    // Deleting before saving makes the stored set for this key
                                    // match the latest response instead of piling up older items.
                                    // The delete is by key alone, not by locale.
                                    deleteFeaturedItems(key);
                                    saveFeaturedItems(featuredItemList);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    if (featuredItemListener != null) {
                                        featuredItemListener.onFeaturedItemsRetrieved(key, locale, featuredItemList, error);
                                    }
                                }
                            };

                            saveCategoriesAsyncTask.submit();

                        } else {
                            if (featuredItemListener != null) {
                                featuredItemListener.onFeaturedItemsRetrieved(key, locale, null, error);
                            }
                        }


                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * @deprecated
     *
     * @param key       featured items key
     * @param locale    featured items locale
     */
    @Deprecated
    public void requestFeaturedItemsForKey(final String key, final String locale) {
        // Results go to every registered KioskKitFeaturedItemsListener instead of a listener
        // passed per call.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // If the key or locale is blank, nothing is requested and no listener is notified.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(locale)) {
                    _connectionHelper.getFeaturedItemsWithKey(key, locale,new OnConnectionHelperFeaturedItemsListener() {
                        @Override
                        public void onGetFeaturedItems(List<com.ralvavan.dp.connection.model.FeaturedItem> result, ConnectionError error) {
                            if (ConnectionError.isSuccess(error)) {
                                // Results are stored only when the response is successful and
                                // non-empty; otherwise whatever is already stored stays.
                                if (result.size() > 0) {
                                    saveFeaturedItems(key, locale, result);
                                }
                            }

                            // Every registered listener is notified, on success and on failure
                            // alike.
                            for (KioskKitFeaturedItemsListener kioskKitFeaturedItemsListener : _kioskKitFeaturedItemsListeners) {
                                kioskKitFeaturedItemsListener.onFeaturedItemsRetrieved(result, key, locale, error);
                            }
                        }
                    });
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     *
     * @deprecated
     *
     * @param key                                       featured items key
     * @param locale                                    featured items locale
     * @param onConnectionHelperFeaturedItemsListener   listener to get the new information
     */
    @Deprecated
    public void requestFeaturedItems(final String key, final String locale, final OnConnectionHelperFeaturedItemsListener onConnectionHelperFeaturedItemsListener) {
        // The caller's listener is handed straight to the helper, so results are neither converted
        // nor stored here.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // If the key or locale is blank, nothing is requested and the caller's listener is
                // never called.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(locale)) {
                    _connectionHelper.getFeaturedItemsWithKey(key, locale, onConnectionHelperFeaturedItemsListener);
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Retrieve categories with a search term.
     *
     * @param searchTerm                        term to search for
     * @param kioskKitCategoriesSearchListener  listener for the search result
     * @param categoryFields                    fields to retrieve into {@link CategoryInfo}
     */
    public void requestCategoriesWithSearchTerm(final String searchTerm, final Map<String, Object> categoryFields, final KioskKitCategoriesSearchListener kioskKitCategoriesSearchListener) {

        // An empty or null search term does nothing at all: no request is made and the listener is
        // never called.
        if (!TextUtils.isEmpty(searchTerm)) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    _connectionHelper.searchCategoriesWithTerm(searchTerm, categoryFields, new CategorySearchListener() {
                        @Override
                        public void onSearchFinished(final List<CategoryInfo> searchInfo, final ConnectionError error) {
                            if (ConnectionError.isSuccess(error)) {
                                // The background step only converts the found CategoryInfo objects
                                // into Category models; nothing is written here.
                                BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                    List<Category> _categoriesRetrieved;

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        List<CategoryInfo> searchCategoriesInfo = searchInfo;
                                        _categoriesRetrieved = transformCategoryInfoToCategory(searchCategoriesInfo);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);
                                        if (kioskKitCategoriesSearchListener != null) {
                                            // The converted list and the original search term are
                                            // reported together, so callers can match answers to
                                            // terms.
                                            kioskKitCategoriesSearchListener.onCategoriesWithSearchTermRetrieved(_categoriesRetrieved, searchTerm, error);
                                        }
                                    }
                                };

                                saveIssueAsyncTask.submit();
                            } else {
                                // On failure the category list is null rather than empty.
                                if (kioskKitCategoriesSearchListener != null) {
                                    kioskKitCategoriesSearchListener.onCategoriesWithSearchTermRetrieved(null, searchTerm, error);
                                }
                            }
                        }
                    });
                }
            };

            executeDPConnectionTask(task);
        }
    }

    /**
     * Retrieve titles with a search term.
     *
     * @param searchTerm                    term to search for
     * @param kioskKitTitleSearchListener   listener for the search result
     * @param titleFields                   fields to retrieve into {@link TitleInfo}
     */
    public void requestTitlesWithSearchTerm(final String searchTerm, final Map<String, Object> titleFields, final KioskKitTitlesSearchListener kioskKitTitleSearchListener) {

        // An empty or null search term does nothing at all: no request is made and the listener is
        // never called.
        if (!TextUtils.isEmpty(searchTerm)) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    _connectionHelper.searchTitlesWithTerm(searchTerm, titleFields, new TitleSearchListener() {
                        @Override
                        public void onSearchFinished(final List<TitleInfo> searchInfo, final ConnectionError error) {
                            if (ConnectionError.isSuccess(error)) {
                                BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                    List<Title> _titlesRetrieved;

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        List<TitleInfo> searchTitlesInfo = searchInfo;
                                        // The found TitleInfo objects are converted into Title
                                        // models off the main flow, and the result is kept in a
                                        // field for onPostExecute.
                                        _titlesRetrieved = transformTitleInfoToTitle(searchTitlesInfo);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);
                                        if (kioskKitTitleSearchListener != null) {
                                            // The converted list and the original search term are
                                            // reported together, so callers can match answers to
                                            // terms.
                                            kioskKitTitleSearchListener.onTitlesWithSearchTermRetrieved(_titlesRetrieved, searchTerm, error);
                                        }
                                    }
                                };

                                saveIssueAsyncTask.submit();
                            } else {
                                // On failure the title list is null rather than empty.
                                if (kioskKitTitleSearchListener != null) {
                                    kioskKitTitleSearchListener.onTitlesWithSearchTermRetrieved(null, searchTerm, error);
                                }
                            }
                        }
                    });
                }
            };

            executeDPConnectionTask(task);
        }
    }
}
