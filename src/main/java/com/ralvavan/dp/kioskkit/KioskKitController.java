/*
 * Acts as the process-wide entry point between the front-end app and the connection layer. A
 * single instance is built from the application context. It registers itself with ConnectionHelper
 * for initialization, connection and demo events, and starts ConnectionManager initialization on a
 * background thread. Until the helper's initialization callback arrives, connection and account
 * requests are wrapped as Runnables and queued, and one-shot initialization listeners are held.
 * That callback starts in-app store setup and records the result, then, after an asynchronous
 * cache clean, notifies the held listeners and runs the queued tasks. Account requests pass the
 * controller itself as the result listener, UI listeners sit in copy-on-write lists, and small
 * settings live in a private SharedPreferences file.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.ImageUrlBuilder;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.account.OnResetPasswordListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.SocialSharingData;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataSynchronisationListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.utils.SafeHandler;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main class allowing link between front end application and kioskkit.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    private static final String LOG_TAG = "KioskKitController";

    public static boolean                           LOG_ENABLE                      = false;

    @Deprecated
    public static boolean                           UPDATED_ONLY_TITLES             = true;
    @Deprecated
    public static boolean                           REQUEST_ALL_TITLES              = false;
    @Deprecated
    public static boolean                           DONT_REQUEST_USER_SUBSCRIPTIONS = true;
    @Deprecated
    public static boolean                           MULTIPLE_TITLES_SUBSCRIPTIONS   = false;
    public static boolean                           MULTI_PART_ACCESS               = false;

    private static long                             MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS = 5000;

    public static String                            FEATURED_ITEM_CACHE_FOLDER_NAME = "featured-V2";

    /**
     * Created lazily by getInstance under the class lock; no method here resets it, so once set it
     * lives for the rest of the process.
     */
    private static KioskKitController               sInstance                       = null;
    /**
     * Created during static class initialization, so it exists before any instance does;
     * initHandler reads its looper.
     */
    private static final Handler                    sHandler                        = SafeHandler.getInstance().createHandler();

    /**
     * Public, so code outside this class can open the same preferences file;
     * setDeviceLocationAllowed and isDeviceLocationAllowed read and write PUSH_ALLOW_LOCATION_KEY
     * in it.
     */
    public final static String                      KIOSKKIT_PREFERENCES            = "KioskKitPreferences";
    private static final String                     PUSH_APPLICATION_VERSION_KEY    = "PushApplicationIdKey";
    private static final String                     PUSH_REGISTRATION_ID_KEY        = "PushRegistrationIdKey";
    private static final String PUSH_ALLOW_LOCATION_KEY = "PushAllowLocationKey";
    private static final String                     SUBSCRIPTIONS_PENDING_KEY       = "SubscriptionsPendingKey";
    private static final String                     SUBSCRIPTIONS_PENDGING_PREF     = "SubscriptionsPendingPref";
    private static final String                     SUBSCRIPTIONS_PENDGING_MAP_KEY  = "SubscriptionsPendingMapKey";
    private static final String                     REMOTEUSERDATA_PENDING_KEY      = "PendingRemoteUserDataKey";
    private static final String                     REMOTEUSERDATA_SYNC_KEY         = "LastRemoteUserDataSyncKey";

    public static final String                      REQUEST_INFOS_MORE_TO_LOAD      = "MoreToLoad";

    // DATA
    private Context                                 _context;
    /**
     * Holds the value passed to the helper's initialization callback; it stays false until then,
     * and also stays false if that callback reports failure.
     */
    private boolean                                 _isInitialized;
    /**
     * Starts true in the constructor and is cleared only in onConnectionHelperInitialized. While
     * it is true, isInitialized queues one-shot listeners and executeDPConnectionTask queues tasks
     * instead of running them.
     */
    private AtomicBoolean                           _isInitializationInProgress;

    /**
     * Built from the application context in the constructor; it supplies the SKU DAO that the SKU
     * module is built with once the in-app manager exists.
     */
    private final KioskKitDataController             _dataController;

    // LISTENERS
    private CopyOnWriteArrayList<OnKioskKitInitializedListener>                     _onKioskKitInitializedListeners;

    /**
     * These lists are copy-on-write, so notifying code can iterate a snapshot while listeners are
     * added or removed on other threads; the add methods keep each listener at most once.
     */
    private CopyOnWriteArrayList<KioskKitControllerListener>                        _kioskKitControllerListeners;
    private CopyOnWriteArrayList<KioskKitSubscriptionsListener>                     _kioskKitSubscriptionsListeners;
    private CopyOnWriteArrayList<KioskKitConnectionListener>                        _kioskKitConnectionListeners;

    private CopyOnWriteArrayList<KioskKitTitlesListener>                            _kioskKitTitlesListeners;
    private CopyOnWriteArrayList<KioskKitFeaturedItemsListener>                     _kioskKitFeaturedItemsListeners;
    private CopyOnWriteArrayList<KioskKitIssuesWithSimpleQueryListener>             _kioskKitIssuesWithSimpleQueryListeners;
    private CopyOnWriteArrayList<KioskKitIssuesSearchListener>                      _kioskKitIssuesSearchListeners;

    /**
     * Holds connection tasks submitted before initialization ends. The initialization callback
     * runs them in submission order, after the one-shot listeners have been told, and then clears
     * the list.
     */
    private CopyOnWriteArrayList<Runnable>                                          _pendingDPConnectionRequest;

    // REMOTE USER DATA
    private List<KioskKitRemoteUserDataSynchronisationListener>                     _remoteUserDataSyncListeners = new ArrayList<>();

    // RESTORE TRANSACTIONS
    private Object                                  _restoreInProgressLock          = new Object();
    private AtomicBoolean                           _isTransactionsRestoring        = new AtomicBoolean(false);
    private int                                     _restoreTransactionIndex        = 0;
    private int                                     _restoreTransactionTotal        = 0;
    private ConnectionError                         _restoreConnectiontError        = null;

    // DP CONNECTION
    private ConnectionHelper                        _connectionHelper;                          // Interface with DP connection system.
    /**
     * Taken once from the connection helper in the constructor, so it is the helper's own error
     * factory.
     */
    private ConnectionErrorFactory                  _connectionErrorFactory;
    private ConnectionManager                       _connectionManager;

    // CONTROLER ISSUE REQUEST
    private ControllerIssueRequestType              _issueRequest;
    private Date                                    _issueRequestDate;
    /**
     * Defaults to All in the constructor.
     */
    private ConnectionGlobals.IssueAvailability     _issueAvailability;

    // TEMPORARY ACCOUNT
    private Account                                 _tmpAccount;

    // PUSH RELATED
    private KioskKitPushNotificationsRequestProgressingListener _kioskKitPushNotificationsRequestProgressingListener;
    /**
     * Starts false in the constructor; being atomic, it can be tested and set from different
     * threads without extra locking.
     */
    private AtomicBoolean                           _isPushNotificationSubscribing;

    // In App Store Operation
    private InAppManager                            _inAppManager;
    /**
     * Built in the in-app factory callback from the context, that manager and the data
     * controller's SKU DAO; it stays null until that callback has run.
     */
    private SkuModuleImpl                           _skuModule;

    // GSON
    private Gson                                    _gson;

    /**
     * Synchronized on the class, so concurrent first calls create only one controller. A null
     * context before the first creation returns null. Once an instance exists, the context
     * argument is ignored and the same instance is returned.
     */
    public static synchronized KioskKitController getInstance(Context context) {
        if (sInstance == null && context != null) {
            sInstance = new KioskKitController(context);
        }
        return sInstance;
    }

    /**
     * Private, so instances come only from getInstance. Only the application context is kept, so
     * the singleton does not hold on to an activity that was passed in.
     */
    private KioskKitController(Context context) {
        _context = context.getApplicationContext();

        _isInitialized = false;
        // Starts true so that every connection task or one-shot listener submitted before the
        // helper's callback is queued rather than run against an unready helper.
        _isInitializationInProgress = new AtomicBoolean(true);

        _onKioskKitInitializedListeners = new CopyOnWriteArrayList<OnKioskKitInitializedListener>();

        _kioskKitControllerListeners = new CopyOnWriteArrayList<KioskKitControllerListener>();
        _kioskKitSubscriptionsListeners = new CopyOnWriteArrayList<KioskKitSubscriptionsListener>();
        _kioskKitConnectionListeners = new CopyOnWriteArrayList<KioskKitConnectionListener>();

        _kioskKitTitlesListeners = new CopyOnWriteArrayList<KioskKitTitlesListener>();
        _kioskKitFeaturedItemsListeners = new CopyOnWriteArrayList<KioskKitFeaturedItemsListener>();
        _kioskKitIssuesWithSimpleQueryListeners = new CopyOnWriteArrayList<KioskKitIssuesWithSimpleQueryListener>();
        _kioskKitIssuesSearchListeners = new CopyOnWriteArrayList<KioskKitIssuesSearchListener>();

        _pendingDPConnectionRequest = new CopyOnWriteArrayList<Runnable>();

        _issueAvailability = ConnectionGlobals.IssueAvailability.All;

        _inAppManager = null;
        _skuModule = null;

        _isPushNotificationSubscribing = new AtomicBoolean(false);

	    _dataController = new KioskKitDataController(_context);

        _connectionHelper = ConnectionHelper.getInstance(_context);
        // The controller registers itself for initialization, connection and demo events; the
        // initialization callback is what later ends the queuing phase.
        _connectionHelper.setOnConnectionHelperInitializedListener(this);
        _connectionHelper.setOnConnectionEstablishedListener(this);
        _connectionHelper.setDemoListener(this);

        _connectionErrorFactory = _connectionHelper.getErrorFactory();

        _connectionManager = ConnectionManager.getInstance(_context);
        // ConnectionManager.init runs on a new background thread, so the constructor, and thus
        // getInstance, returns without waiting for it; nothing here joins that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                _connectionManager.init();
            }
        }).start();

        // GSON
        _gson = new Gson();
    }

    @Override
    public void onConnectionHelperInitialized(boolean isInitialized) {

        // In-app store setup starts first but completes through its own callback, so _inAppManager
        // may still be null when the listeners below are told.
        initializeInAppStoreManager();

        _isInitialized = isInitialized;
        // The flag is cleared before the cache clean finishes. Callers arriving in between get an
        // immediate answer from isInitialized, and their tasks run directly instead of being
        // queued.
        _isInitializationInProgress.set(false);

        // The runnable passed here tells one-shot listeners the result and runs queued tasks, in
        // that order; it runs only once cleanCacheAsync has done its work.
        cleanCacheAsync(new Runnable() {
            @Override
            public void run() {
                if (_onKioskKitInitializedListeners != null) {
                    for (OnKioskKitInitializedListener listener : _onKioskKitInitializedListeners) {
                        listener.onKioskKitInitialized(_isInitialized);
                    }
                    // Cleared because each listener is one-shot; the copy-on-write list means the
                    // loop above iterated a snapshot.
                    _onKioskKitInitializedListeners.clear();
                }

                // Queued tasks are run directly here, without going back through
                // executeDPConnectionTask, so they run even when the helper reported a failed
                // initialization.
                for (Runnable task : _pendingDPConnectionRequest) {
                    task.run();
                }
                _pendingDPConnectionRequest.clear();
            }
        });
    }

    /**
     * Static, so it can be called before any instance exists; it also initializes
     * ConnectionHelper's own handler.
     */
    public static void initHandler() {
        // Activate handler.
        sHandler.getLooper();
        ConnectionHelper.initHandler();
    }

    /**
     * A null listener is ignored. If initialization is over, the listener is called at once on the
     * caller's thread with the stored result. Otherwise it is queued, called once from the
     * initialization callback, and then dropped.
     */
    public void isInitialized(OnKioskKitInitializedListener onKioskKitInitializedListenerOneShot) {
        if (onKioskKitInitializedListenerOneShot != null) {
            if (_isInitializationInProgress.get() == false) {
                onKioskKitInitializedListenerOneShot.onKioskKitInitialized(_isInitialized);
            } else {
                _onKioskKitInitializedListeners.add(onKioskKitInitializedListenerOneShot);
            }
        }
    }

    public boolean isKioskKitControllerInitialized() {
        return _isInitialized;
    }

    public boolean isConnected() {
        // Asks the helper on each call; nothing is cached here.
        return _connectionHelper.hasSessionOpen();
    }

    public boolean isSubscribedToNotifications() {
        // True only when a push registration id is stored and non-empty; TextUtils.isEmpty treats
        // null and an empty string the same way.
        return !TextUtils.isEmpty(loadPushRegistrationId());
    }

    @Override
    public void onDemoEnabled() {
        // Demo mode is reported to the app as a DemoEnable connection error through performError,
        // not through a separate callback.
        performError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.DemoEnable));
    }

    public String getInAppStoreDisplayName() {
        // Starts from the UNDEFINED profile name and switches to the active store's name only once
        // the factory callback has set _inAppManager.
        String displayName = InAppManagerFactory.InAppStoreProfile.UNDEFINED.getDisplayName();

        if (_inAppManager != null) {
            displayName = _inAppManager.getInAppStoreProfile().getDisplayName();
        }
        return displayName;
    }

    private void initializeInAppStoreManager() {
        InAppManagerFactory factory = new InAppManagerFactory();

        // MARKET_TYPE_ID selects which store profile is allowed: "2" adds GOOGLE, "4" adds AMAZON,
        // and any other value adds no profile here.
        if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
            factory.addAllowedStoreProfile(InAppManagerFactory.InAppStoreProfile.GOOGLE);
        } else if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("4")) {
            factory.addAllowedStoreProfile(InAppManagerFactory.InAppStoreProfile.AMAZON);
        }

        factory.createInAppManager(_context, new InAppManagerFactory.OnInAppManagerInitializedListener() {
            @Override
            public void onInAppManagerInitialized(InAppManager inAppManager, boolean isSandboxMode) {
                // Nothing ties this callback to the initialization callback, so _inAppManager and
                // _skuModule can still be null when initialization listeners are notified.
                _inAppManager = inAppManager;
                _skuModule = new SkuModuleImpl(_context, _inAppManager, _dataController.getSkuDao());
                // Written into a shared static, so every reader of ConnectionGlobals sees the
                // sandbox mode reported by the store that initialized last.
                ConnectionGlobals.MARKET_INN_APP_SANDBOX_MODE = isSandboxMode;
            }
        });
    }

    /**
     * _________________
     * Listener
     * ‾‾‾‾‾‾‾‾‾
     */
    /** Listeners adding */

    public void addKioskKitControllerListener(KioskKitControllerListener KioskKitControllerListener) {
        // The contains check keeps each listener registered at most once, so a listener added
        // twice is still notified only once; the other add methods follow the same rule.
        if (!_kioskKitControllerListeners.contains(KioskKitControllerListener)) {
            _kioskKitControllerListeners.add(KioskKitControllerListener);
        }
    }

    public void addKioskKitSubscriptionsListener(KioskKitSubscriptionsListener subscriptionListener) {
        if (!_kioskKitSubscriptionsListeners.contains(subscriptionListener)) {
            _kioskKitSubscriptionsListeners.add(subscriptionListener);
        }
    }

    public void addKioskKitConnectionListener(KioskKitConnectionListener connectionListener) {
        if (!_kioskKitConnectionListeners.contains(connectionListener)) {
            _kioskKitConnectionListeners.add(connectionListener);
        }
    }

    public void addKioskKitTitlesListener(KioskKitTitlesListener kioskKitTitlesListener) {
        if (!_kioskKitTitlesListeners.contains(kioskKitTitlesListener)) {
            _kioskKitTitlesListeners.add(kioskKitTitlesListener);
        }
    }

    public void addKioskKitFeaturedItemsListener(KioskKitFeaturedItemsListener kioskKitFeaturedItemsListener) {
        if (!_kioskKitFeaturedItemsListeners.contains(kioskKitFeaturedItemsListener)) {
            _kioskKitFeaturedItemsListeners.add(kioskKitFeaturedItemsListener);
        }
    }

    public void addKioskKitIssuesWithSimpleQueryListener(KioskKitIssuesWithSimpleQueryListener kioskKitIssuesWithSimpleQueryListener) {
        if (!_kioskKitIssuesWithSimpleQueryListeners.contains(kioskKitIssuesWithSimpleQueryListener)) {
            _kioskKitIssuesWithSimpleQueryListeners.add(kioskKitIssuesWithSimpleQueryListener);
        }
    }

    public void addKioskKitSearchIssuesListener(KioskKitIssuesSearchListener kioskKitIssuesSearchListener) {
        if (!_kioskKitIssuesSearchListeners.contains(kioskKitIssuesSearchListener)) {
            _kioskKitIssuesSearchListeners.add(kioskKitIssuesSearchListener);
        }
    }

    /** Listeners removing */

    public void removeKioskKitControllerListener(KioskKitControllerListener KioskKitControllerListener) {
        // Removing a listener that was never added does nothing; the other remove methods behave
        // the same way.
        if (_kioskKitControllerListeners.contains(KioskKitControllerListener)) {
            _kioskKitControllerListeners.remove(KioskKitControllerListener);
        }
    }

    public void removekioskKitSubscriptionsListener(KioskKitSubscriptionsListener subscriptionListener) {
        if (_kioskKitSubscriptionsListeners.contains(subscriptionListener)) {
            _kioskKitSubscriptionsListeners.remove(subscriptionListener);
        }
    }

    public void removeKioskKitConnectionListener(KioskKitConnectionListener connectionListener) {
        if (_kioskKitConnectionListeners.contains(connectionListener)) {
            _kioskKitConnectionListeners.remove(connectionListener);
        }
    }

    public void removeKioskKitTitlesListener(KioskKitTitlesListener kioskKitTitlesListener) {
        if (_kioskKitTitlesListeners.contains(kioskKitTitlesListener)) {
            _kioskKitTitlesListeners.remove(kioskKitTitlesListener);
        }
    }

    public void removeKioskKitFeaturedItemsListener(KioskKitFeaturedItemsListener kioskKitFeaturedItemsListener) {
        if (_kioskKitFeaturedItemsListeners.contains(kioskKitFeaturedItemsListener)) {
            _kioskKitFeaturedItemsListeners.remove(kioskKitFeaturedItemsListener);
        }
    }

    public void removeKioskKitIssuesWithSimpleQueryListener(KioskKitIssuesWithSimpleQueryListener kioskKitIssuesWithSimpleQueryListener) {
        if (_kioskKitIssuesWithSimpleQueryListeners.contains(kioskKitIssuesWithSimpleQueryListener)) {
            _kioskKitIssuesWithSimpleQueryListeners.remove(kioskKitIssuesWithSimpleQueryListener);
        }
    }

    public void removeKioskKitSearchIssuesListener(KioskKitIssuesSearchListener kiosKitIssuesSearchListener) {
        if (_kioskKitIssuesSearchListeners.contains(kiosKitIssuesSearchListener)) {
            _kioskKitIssuesSearchListeners.remove(kiosKitIssuesSearchListener);
        }
    }

    public void setIsUserDataPersistent(boolean isUserDataPersistent) {
        // Delegates to the helper's UserData; getUserData is marked non-null, so no null check is
        // made.
        getUserData().setPersistent(isUserDataPersistent);
    }

    public boolean isUserDataPersistent() {
        return getUserData().isPersistent();
    }

    /**
     * _________________
     * Informations
     * ‾‾‾‾‾‾‾‾‾‾‾‾‾
     */

    /**
     * @return wether or not the current logged user is linked.
     */
    public boolean isLinked() {
        // Read from the helper's UserData on each call, so the answer follows the helper's current
        // account state.
        return getUserData().isLinked();
    }

    public boolean isTester() {
        return _connectionHelper.isTester();
    }

    /**
     * @return the email of linked account.
     */
    public String getLinkedLogin() {
        // Linked login, hashed login, metadata and password all come from the same UserData
        // account object and are read at call time.
        return getUserData().getAccount().getMail();
    }

    public String getMD5LinkedLogin() {
        return getUserData().getAccount().getCryptedMail();
    }

    public String getAccountMetadatas() {
        return getUserData().getAccount().getMetadata();
    }

    /**
     * @return the password of linked account.
     */
    public String getLinkedPassword() {
        return getUserData().getAccount().getPassword();
    }


    /**
     * @return the current EducationData
     */
    public EducationData getEducationData() {
        return _connectionHelper.getEducationData();
    }

    /**
     * @return the current AnnotationData
     */
    public AnnotationData getAnnotationData() {
        return _connectionHelper.getAnnotationData();
    }

    /**
     * @return the current UserData
     */
    @NonNull
    public UserData getUserData() {
        // Every account accessor in this class goes through this method, so they all see the
        // helper's single UserData.
        return _connectionHelper.getUserData();
    }

    /**
     * @return the current SocialSharingData
     */
    @NonNull
    public SocialSharingData getSocialSharingData() {
        return _connectionHelper.getSocialSharingData();
    }

    /**
     * @return a new ImageUrlBuilder
     */
    @NonNull
    public ImageUrlBuilder getImageUrlBuilder() {
        // Returns a fresh builder on each call; every builder is backed by the shared
        // ConnectionManager.
        return new ImageUrlBuilder(_connectionManager);
    }

    public void setDeviceLocationAllowed(boolean isAllowed) {
        // Uses the KIOSKKIT_PREFERENCES file. Unlike apply, commit writes synchronously and
        // returns only after the write has finished.
        SharedPreferences preferences = _context.getSharedPreferences(KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PUSH_ALLOW_LOCATION_KEY, isAllowed);
        editor.commit();
    }

    public boolean isDeviceLocationAllowed() {
        SharedPreferences preferences = _context.getSharedPreferences(KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);

        // Defaults to false when the value was never set.
        return preferences.getBoolean(PUSH_ALLOW_LOCATION_KEY, false);
    }

    /**
     * _________________
     * Connection
     * ‾‾‾‾‾‾‾‾‾‾
     */

    // Runs the task once the connection helper is ready, or queues it while initialization is in progress.
    private void executeDPConnectionTask(Runnable task) {
        if (_isInitializationInProgress.get() == false) {
            // Once initialization is over, a task runs at once on the caller's thread, but only if
            // the helper reports itself initialized. Otherwise the task is neither run nor kept,
            // and no result callback follows.
            if (_connectionHelper.isInitialized()) {
                task.run();
            }
        } else {
            // While initialization is still in progress, the task is queued;
            // onConnectionHelperInitialized later runs it in submission order.
            _pendingDPConnectionRequest.add(task);
        }
    }

    public void connect() {
        // Connects without a caller callback; the result still reaches the controller's own
        // onConnectionEtablished.
        connect(null);
    }

    public void connect(@Nullable final OnConnectionEstablishedListener onConnectionEstablishedListener) {
        // Wrapped in a Runnable so that a connect submitted early waits for initialization instead
        // of reaching the helper too soon.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Start a connection process
                _connectionHelper.connect(new OnConnectionEstablishedListener() {
                    @Override
                    public void onConnectionEtablished(ConnectionError connectionError) {
                        // The controller's own handler runs first, then the optional caller
                        // listener, both with the same error object.
                        KioskKitController.this.onConnectionEtablished(connectionError);
                        if (onConnectionEstablishedListener != null) {
                            onConnectionEstablishedListener.onConnectionEtablished(connectionError);
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    public void linkDeviceWithUser(String user, String password) {
        // Defaults to the AvePublishingType connection type.
        linkDeviceWithUser(user, password, Account.ConnectionType.AvePublishingType);
    }

    public void linkDeviceWithUser(final String user, final String password, final Account.ConnectionType connectionType) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                // The request is refused locally with BadParameterError only when both user and
                // password are empty; with just one empty, it still goes to the helper.
                if (TextUtils.isEmpty(user) && TextUtils.isEmpty(password)) {
                    KioskKitController.this.performAccountLinked(user, ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
                } else {
                    // The account being linked is kept in _tmpAccount before the request is sent;
                    // the controller itself receives the helper's result as listener.
                    _tmpAccount = new Account(user, password, connectionType);
                    _connectionHelper.linkDeviceWithUser(user, password, connectionType, KioskKitController.this);
                }
            }
        };

        executeDPConnectionTask(task);
    }

    public void unlinkDeviceWithUser() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Login, password and connection type are read when the task runs, not when
                // unlinkDeviceWithUser is called, so a queued unlink uses the account state at run
                // time.
                Account.ConnectionType connectionType = getUserData().getAccount().getConnectionType();
                _connectionHelper.unlinkDeviceWithUser(getLinkedLogin(), getLinkedPassword(), connectionType, KioskKitController.this);
            }
        };

        executeDPConnectionTask(task);
    }

    public void resetUserPassword(final String userEmail, final OnResetPasswordListener onResetPasswordListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The caller's listener goes straight to the helper, so the controller never sees
                // this result.
                _connectionHelper.resetUserPassword(userEmail, onResetPasswordListener);
            }
        };

        executeDPConnectionTask(task);
    }

    public void lookUpUserAccount(String user) {
        // Defaults to the AvePublishingType connection type.
        lookUpUserAccount(user, Account.ConnectionType.AvePublishingType);
    }

    public void lookUpUserAccount(final String user, @NonNull final Account.ConnectionType connectionType) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // An empty user is answered locally through performAccountFounded with
                // BadParameterError, and nothing is sent to the helper.
                if (user.length() > 0)
                    _connectionHelper.lookupUser(user, connectionType, KioskKitController.this);
                else
                    performAccountFounded(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
            }
        };

        executeDPConnectionTask(task);
    }

    public void createUserAccount(String user, String password, boolean mailFormatCheckingEnabled) {
        // Chains to the four-argument form with the AvePublishingType connection type.
        createUserAccount(user, password, Account.ConnectionType.AvePublishingType, mailFormatCheckingEnabled);
    }

    public void createUserAccount(final String user, final String password, @NonNull final Account.ConnectionType connectionType, boolean mailFormatCheckingEnabled) {
        // The argument order changes here: the full form takes the connection type before the
        // password, and the metadata map is passed as null.
        createUserAccount(user, connectionType, password, null, mailFormatCheckingEnabled);
    }

    public void createUserAccount(final String user, @NonNull final Account.ConnectionType type, final String password, final Map<String,
            Object> metaDatas, final boolean mailFormatCheckingEnabled) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // An empty user is refused locally through performAccountCreated with
                // BadParameterError; the password is not checked here.
                if (user.length() > 0)
                    _connectionHelper.createAccountWithUser(user, password, type, metaDatas, mailFormatCheckingEnabled, KioskKitController.this);
                else
                    performAccountCreated(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
            }
        };

        executeDPConnectionTask(task);
    }

    public void requestAllTitles() {
        // Same as requestAllTitles with a null listener.
        requestAllTitles(null);
    }

    public void requestAllTitles(@Nullable final AllTitlesListener allTitlesListener) {
        // Delegates to the five-argument overload, passing false, -1, -1 and true as its fixed
        // arguments.
        requestAllTitles(false, -1, -1, true, allTitlesListener);
    }

}
