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

import android.util.Log;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.product.ProductsInfoListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesPaginatedListener;
import com.ralvavan.dp.connection.listener.title.TitleListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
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
import java.util.HashMap;
import android.graphics.Point;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitMetadatasListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.UserSource;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.framework.event.LogEvent;
import java.sql.SQLException;
import java.util.Calendar;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.AllTitlesIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.subscription.AllUserSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.subscription.TitleSubscriptionsListener;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorCriteria;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorUtil;
import com.ralvavan.dp.kioskkit.model.comparator.IssueComparator;
import com.ralvavan.utils.CollectionsUtils;
import java.util.Collections;
import android.location.Location;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.category.CategorySearchListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.title.TitleSearchListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesSearchListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.utils.LocationUtils;
import com.ralvavan.utils.firebase.FirebaseUtils;
import com.google.firebase.FirebaseApp;
import java.io.File;
import java.util.Locale;
import com.ralvavan.dp.connection.ApplicationData;
import com.ralvavan.dp.connection.listener.UpdateUserRightsListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.issue.IssueSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.service.search.SearchConstants;
import com.j256.ormlite.stmt.Where;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.ralvavan.store.inapp.model.PurchaseData;
import java.util.HashSet;
import java.util.Set;
import android.os.AsyncTask;
import android.os.SystemClock;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.kiosk.R;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.google.gson.reflect.TypeToken;
import com.ralvavan.dp.kioskkit.listener.RestorePurchasesListener;
import com.ralvavan.framework.utils.square.BusProvider;
import com.ralvavan.utils.zave.ZavePart;
import android.content.pm.PackageInfo;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.JSONUtils;
import java.util.Collection;
import org.json.JSONException;
import org.json.JSONObject;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.CategoriesByIdsListener;
import com.ralvavan.dp.connection.listener.category.CategoryByIdListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoryListener;
import com.ralvavan.dp.kioskkit.model.comparator.CategoryIssueComparator;
import com.ralvavan.dp.kioskkit.model.comparator.CategoryTitleComparator;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.dp.connection.listener.NavigationMenuListener;
import com.ralvavan.dp.connection.listener.ResumeListener;
import com.ralvavan.dp.connection.listener.account.RemoteUserDataInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitResumeListener;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.listener.KioskKitReadingHistoryEntryListener;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.framework.model.ReadingHistoryData;
import java.util.TreeSet;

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


    /**
     * Request the list of issues bought by the current user, filtered and ordered, updating their skus.
     *
     * @param limit         The maximum number of results to receive.
     * @param offset        The offset from which to start getting results.
     * @param issueFields   Additionnal fields of issues to retrieve (can be null).
     * @param filter Filter to apply
     * @param order Order to apply
     * @param clearDifferences True to remove all issue that are not in response of the query
     * @param onIssuesRetrievedListener The listener that will be notified when the issues will have been retrieved.
     */
    public void requestPurchasedIssuesFiltered(final int limit, final int offset, final Map<String, Object> issueFields, @Nullable final PurchasedIssueFilter filter, @Nullable final PurchasedIssueOrder order, final boolean clearDifferences, final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
        // The method returns at once; all work happens in this task. The task calls the helper,
        // the helper's callback starts a background save, and the save's post step notifies the
        // listener. Any filter or order given is used both for the server query and for reading
        // the cached list that clearDifferences compares against.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Reset before the server call, so the post step below takes the default branch
                // unless something else changes these fields before it runs.
                _issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
                _issueRequestDate = null;

                _connectionHelper.getPurchasedIssuesFiltered(limit, offset, issueFields, filter, order, new OnIssuesInfoRetrievedListener() {
                    @Override
                    public void onIssuesInfoRetrieved(final List<IssueInfo> issuesInfo, final HashMap<String, Object> dataInfo, final ConnectionError error) {
                        // Only a successful response reaches the database; a failed one returns
                        // without touching cached issues.
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, List<Issue>> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, List<Issue>>() {

                                @Override
                                protected List<Issue> doInBackground(Void... params) {
                                    List<Issue> oldPurchasedIssueList = null;

                                    // The cached purchased list is read before
                                    // saveIssuesAndSources runs, so the comparison below sees the
                                    // cache as it stood before this response was stored.
                                    if (clearDifferences) {
                                        // get the cache list
                                        oldPurchasedIssueList = getPurchasedIssues(filter);
                                    }

                                    // Splits the response infos into issues to save, sources to
                                    // save and skus to update; the first constructor argument is
                                    // passed as null here.
                                    IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, issuesInfo);
                                    issueInfosToIssuesTransformer.transform();

                                    final List<Issue> issuesToSave = issueInfosToIssuesTransformer.getIssuesToSave();
                                    final List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();

                                    // Skus are requested inside the background work and applied to
                                    // the issues before they are saved, so the stored issues
                                    // already carry the updated skus.
                                    List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
                                    updateSkusForIssues(skuList, issuesToSave);

                                    // Saves both the new issues and their sources, passing the raw
                                    // infos along with a true flag.
                                    saveIssuesAndSources(issuesInfo, true, issuesToSave, sourcesToSave);

                                    // Keeps only cached issues absent from the response, using
                                    // Issue equality in removeAll. Example: the cache holds A, B
                                    // and C and the response holds A and C, so only B is left. B
                                    // is then marked not acquired, saved and passed to
                                    // performRemoveListIssue.
                                    if (clearDifferences && oldPurchasedIssueList != null) {
                                        // keep difference and update issues
                                        oldPurchasedIssueList.removeAll(issuesToSave);

                                        // An empty difference skips both the extra save and the
                                        // removal notice.
                                        if (oldPurchasedIssueList.size() > 0) {
                                            // Reset issues list
                                            for (Issue issue : oldPurchasedIssueList) {
                                                issue.setAcquired(false);
                                            }
                                            // Save issues
                                            saveIssues(oldPurchasedIssueList);
                                            performRemoveListIssue(oldPurchasedIssueList);
                                        }
                                    }

                                    // The saved issues become the result passed to onPostExecute,
                                    // and the listener receives them in the default branch.
                                    return issuesToSave;
                                }

                                @Override
                                protected void onPostExecute(List<Issue> issuesToSave) {
                                    super.onPostExecute(issuesToSave);

                                    new LogEvent.LogEventBuilder(LogEvent.INFO).message("KioskKitController.requestPurchasedIssuesFiltered").addTags("data", "acquired").build().post();
                                    // Year and Month requests refresh issues by date and never
                                    // call onIssuesRetrievedListener; only the default branch
                                    // reports the list.
                                    switch (_issueRequest) {
                                        case ControllerIssueRequestYear:
                                            updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                                            break;
                                        case ControllerIssueRequestMonth:
                                            updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                                            break;
                                        default:
                                            // With no listener, the update is broadcast through
                                            // performIssueListUpdated instead, so callers must
                                            // pick one of the two ways to learn about the result.
                                            if (onIssuesRetrievedListener != null) {
                                                onIssuesRetrievedListener.onIssuesRetrieved(issuesToSave, parseRequestInfos(dataInfo), error);
                                            } else {
                                                performIssueListUpdated();
                                            }
                                            break;
                                    }
                                }
                            };

                            saveIssueAsyncTask.submit();
                        } else if (onIssuesRetrievedListener != null) {
                            // On failure the listener gets a null list and a NoIssuesError from
                            // the factory, not the server's error; dataInfo is still parsed and
                            // passed along.
                            onIssuesRetrievedListener.onIssuesRetrieved(null, parseRequestInfos(dataInfo), _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                        } else {
                            // With no listener, the same NoIssuesError goes to performError
                            // instead.
                            performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                        }
                    }

                });
            }
        };

        // Hands the task to executeDPConnectionTask; nothing is requested until that task runs.
        executeDPConnectionTask(task);
    }


    /**
     * Request the list of issues bought by the current user.
     *
     * @param limit                     The maximum number of results to receive.
     * @param offset                    The offset from which to start getting results.
     * @param onIssuesRetrievedListener The listener that will be notified when the issues will have been retrieved.
     */
    public void requestPurchasedIssues(final int limit, final int offset, final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
        // Delegates to the four-argument overload with null as the third argument.
        this.requestPurchasedIssues(limit, offset, null, onIssuesRetrievedListener);
    }


    /**
     * Perform the request for getting information about a specific issue.
     *
     * @param issueId                       The issue id to get information from.
     * @param titleId                       The title id of the issue.
     * @param addInfo                       Additionnal fields to retrieve (can be null).
     * @param kioskKitIssueAndSourceListener The listener that will be notified when the issue and source will have been retrieved.
     */
    public void requestIssueAndSource(final String issueId, final String titleId, final Map<String, Object> addInfo, final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
        // Fetches one issue and its source by issue id. titleId is never sent to the server; it is
        // only used to load the cached title when the response has no TitleInfo.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The credentials are read when the task runs, not when the method is called, and
                // the user data must already hold an account or these calls fail.
                final String password = _connectionHelper.getUserData().getAccount().getPassword();
                final String user = _connectionHelper.getUserData().getAccount().getMail();
                final Account.ConnectionType connectionType = _connectionHelper.getUserData().getAccount().getConnectionType();

                _connectionHelper.getIssueAndSource(issueId, user, password, connectionType, addInfo, new IssueAndSourceListener() {
                    @Override
                    public void onIssueAndSourceFinished(final IssueInfo issueInfo, final SourceInfo sourceInfo, final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                // Issue built from the issue info
                                Issue _issue;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    Title title;

                                    // A title from the response wins and is saved first, so the
                                    // issue saved below links to up-to-date title data; otherwise
                                    // the cached title is used.
                                    TitleInfo titleInfo = issueInfo.getTitleInfo();
                                    if (titleInfo != null) {
                                        title = Title.getTitleFromTitleInfo(titleInfo);
                                        // Update the Title in database from the TitleInfo.
                                        saveTitle(title);
                                    } else {
                                        // Otherwise use the cached title.
                                        title = getTitleWithId(titleId);
                                    }

                                    // Clear sources that are not present in this issueInfo
                                    clearDifferencesForSources(issueInfo);

                                    // Runs after the title is settled and stale sources are
                                    // cleared, so the stored issue is built against the current
                                    // title and source set.
                                    _issue = updateIssueInDatabase(title, issueInfo);

                                    // Return null if issue is not available.
                                    if (!isIssueAvailable(_issue)) {
                                        // The issue stays saved in the database even though the
                                        // listener is told null for an unavailable issue.
                                        _issue = null;
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    if (kioskKitIssueAndSourceListener != null) {
                                        // The listener receives the stored issue or null, the
                                        // server's SourceInfo unchanged, and the success error
                                        // value.
                                        kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(_issue, sourceInfo, error);
                                    }
                                }
                            };

                            saveIssueAsyncTask.submit();
                        } else if (kioskKitIssueAndSourceListener != null) {
                            // On failure the server's own error is forwarded, with null issue and
                            // source; nothing is saved.
                            kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(null, null, error);
                        }
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }


    /**
     * Perform the request for getting information about a specific issue.
     *
     * @param issueId    The issue id to get information from.
     * @param titleId    The title id of the issue.
     * @param kioskKitIssueAndSourceListener The listener that will be notified when the issue and source will have been retrieved.
     */
    public void requestIssueAndSource(final String issueId, final String titleId, final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
        // Delegates with null additional fields.
        this.requestIssueAndSource(issueId, titleId, null, kioskKitIssueAndSourceListener);
    }


    /**
     * Perform the request for getting information about a specific issue which is the first of a title.
     *
     * @param titleId                       The title id of the issue.
     * @param fields                        Additionnal fields to retrieve (can be null).
     * @param kioskKitIssueAndSourceListener The listener that will be notified when the issue and source will have been retrieved.
     */
    public void requestIssueAndSourceForTitle(final String titleId, final Map<String, Object> fields, final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
        // Same flow as requestIssueAndSource, except the server picks the first issue of titleId
        // and stale sources are not cleared before the issue is stored.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final String password = _connectionHelper.getUserData().getAccount().getPassword();
                final String user = _connectionHelper.getUserData().getAccount().getMail();
                final Account.ConnectionType connectionType = _connectionHelper.getUserData().getAccount().getConnectionType();

                IssueAndSourceListener listener = new IssueAndSourceListener() {

                    @Override
                    public void onIssueAndSourceFinished(final IssueInfo issueInfo, final SourceInfo sourceInfo, final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                // Issue built from the issue info
                                Issue _issue;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    Title title;

                                    TitleInfo titleInfo = issueInfo.getTitleInfo();
                                    if (titleInfo != null) {
                                        title = Title.getTitleFromTitleInfo(titleInfo);
                                        // Update the Title in database from the TitleInfo.
                                        saveTitle(title);
                                    } else {
                                        // Otherwise use the cached title.
                                        title = getTitleWithId(titleId);
                                    }

                                    _issue = updateIssueInDatabase(title, issueInfo);

                                    // Return null if issue is not available.
                                    if (!isIssueAvailable(_issue)) {
                                        _issue = null;
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    if (kioskKitIssueAndSourceListener != null) {
                                        kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(_issue, sourceInfo, error);
                                    }
                                }
                            };

                            saveIssueAsyncTask.submit();
                        } else if (kioskKitIssueAndSourceListener != null){
                            kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(null, null, error);
                        }
                    }
                };

                // This helper call takes connectionType before password, unlike getIssueAndSource,
                // so the argument order must stay as written.
                _connectionHelper.getIssueAndSourceForTitle(titleId, user, connectionType, password, fields, listener);
            }
        };
        executeDPConnectionTask(task);
    }


    /**
     * Perform the request for getting information about a specific issue which is the first of a title.
     *
     * @param titleId                       The title id of the issue.
     * @param kioskKitIssueAndSourceListener The listener that will be notified when the issue and source will have been retrieved.
     */
    public void requestIssueAndSourceForTitle(final String titleId, final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
        // Delegates with null fields.
        this.requestIssueAndSourceForTitle(titleId, null, kioskKitIssueAndSourceListener);
    }


    /**
     * Request the metadata of the account.
     *
     * @param listener the listener that will be notified about metadatas result.
     */
    public void requestAccountMetadatas(final KioskKitMetadatasListener listener) {
        // Passes the metadata string through without any database work; the helper gives error
        // first, and the listener receives metadatas first.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getAccountMetadatas(new AccountMetadatasListener() {
                    @Override
                    public void onAccountMetadatasRetrieved(ConnectionError error, String metadatas) {
                        if (listener != null) {
                            listener.onMetadatasRetrieved(metadatas, error);
                        }
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }


    /**
     * Request all user library.
     */
    public void requestUserLibrary() {
        // Passes -1 for both limit and offset; the chain of overloads then supplies null fields
        // and a null listener.
        requestUserLibrary(-1, -1);
    }


    /**
     * Request user library (possible to pass pagination param). The listener will be called with new issue info (NOT NECESSARY ALL ISSUES OF THE LIBRARY).
     *
     * @param limit      Number of issue to retrieve.
     * @param offset     The offset for pagination.
     * @param fields     Additionnal fields to retrieve (can be null).
     * @param kioskKitIssuesListener The listener that will be notified when the user library will have been retrieved.
     */
    public void requestUserLibrary(final int limit, final int offset, final Map<String, Object> fields, final KioskKitIssuesListener kioskKitIssuesListener) {
        // Like requestPurchasedIssuesFiltered, this resets the shared request fields to All and
        // null before asking the server.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
                _issueRequestDate = null;

                _connectionHelper.getUserLibrary(limit, offset, fields, new DisplayInLibraryIssuesListener() {
                    @Override
                    public void onGetUserLibraryIssuesFinished(final List<IssueInfo> userLibraryIssues, ConnectionError error) {
                        // All result handling, including the null-listener case, is left to
                        // onIssueInLibraryGot.
                        onIssueInLibraryGot(userLibraryIssues, error, kioskKitIssuesListener);
                    }

                    // The add and remove callbacks of this anonymous listener are empty; only the
                    // get callback does any work.
                    @Override
                    public void onAddInUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError error) {

                    }

                    @Override
                    public void onRemoveFromUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError error) {

                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }


    /**
     * Perform request about user library  (possible to pass pagination param). The listener will be called with new issue info (NOT NECESSARY ALL ISSUES OF THE LIBRARY).
     *
     * @param limit      Number of issue to retrieve.
     * @param offset     The offset for pagination.
     * @param fields     Additionnal fields to retrieve (can be null).
     */
    public void requestUserLibrary(final int limit, final int offset, final Map<String, Object> fields) {
        // Delegates with a null listener.
        this.requestUserLibrary(limit, offset, fields, null);
    }


    /**
     * Perform request about user library  (possible to pass pagination param). The listener will be called with new issue info (NOT NECESSARY ALL ISSUES OF THE LIBRARY).
     *
     * @param limit      Number of issue to retrieve.
     * @param offset     The offset for pagination.
     */
    public void requestUserLibrary(final int limit, final int offset) {
        // Delegates with null fields.
        this.requestUserLibrary(limit, offset, null);
    }


    /**
     * List of issue to remove from library
     *
     * @param issues The issues to be marked as not in library.
     */
    public void removeIssuesFromUserLibrary(final List<? extends Issue> issues) {
        // The controller passes itself as the listener, so its own DisplayInLibraryIssuesListener
        // callbacks receive the server result.
        this.removeIssuesFromUserLibrary(issues, this);
    }


    /**
     * List of issue to remove from library
     *
     * @param issues              The issues to be marked as not in library.
     * @param inLibraryIssuesListener In library issues listener
     */
    public void removeIssuesFromUserLibrary(final List<? extends Issue> issues, final DisplayInLibraryIssuesListener inLibraryIssuesListener) {
        // The given Issue objects are changed in place, so callers holding them see inLibrary
        // already false before the server answers.
        Runnable task = new Runnable() {
            @Override
            public void run() {

                List<String> issueIds = new ArrayList<>();
                List<Issue> issueToSave = new ArrayList<>();

                for (Issue issue : issues) {
                    issue.setInLibrary(false);
                    issueToSave.add(issue);
                    // Issues without an id are still marked and saved locally but never sent to
                    // the server; an empty or all-null-id list leads to a request with no ids.
                    if (issue.getId() != null) {
                        issueIds.add(issue.getId());
                    }
                }

                // Save in database
                saveIssues(issueToSave);

                // Request the removal on the server
                _connectionHelper.removeIssuesFromUserLibrary(issueIds, inLibraryIssuesListener);
            }
        };
        // Local save and server request both run inside this task, in that order.
        executeDPConnectionTask(task);
    }


    /**
     * List of issue to add to user library
     *
     * @param issues The issues to be marked as in library.
     */
    public void addIssuesToUserLibrary(final List<? extends Issue> issues) {
        // Mirrors removeIssuesFromUserLibrary with inLibrary set to true. The server result always
        // goes to this controller's own listener callbacks, because no listener parameter exists.
        Runnable task = new Runnable() {
            @Override
            public void run() {

                List<String> issueIds = new ArrayList<>();
                List<Issue> issueToSave = new ArrayList<>();

                for (Issue issue : issues) {
                    issue.setInLibrary(true);
                    issueToSave.add(issue);
                    // As with removal, an issue with a null id is saved locally only.
                    if (issue.getId() != null) {
                        issueIds.add(issue.getId());
                    }
                }

                // Save in database
                saveIssues(issueToSave);

                // Request the addition on the server
                _connectionHelper.addIssuesToUserLibrary(issueIds, KioskKitController.this);

            }
        };
        executeDPConnectionTask(task);
    }


    /**
     * Perform request on the server to reset all purchases.
     *
     * @param listener The listener that will be notified about purchases reset result.
     */
    public void resetPurchases(final OnKioskKitPurchasesResetListener listener) {
        // After a successful server reset, every cached issue loses its acquired flag and read
        // date, the session is closed and a new connection is started; a failed reset changes
        // nothing locally.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.resetPurchases(new ResetPurchasesListener() {
                    @Override
                    public void onResetPurchasesWithError(final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, Void> saveIssuesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                ArrayList<Issue> _allIssues;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Copies getAllIssues into a fresh list held by the task, so
                                    // the same issues can be cleared, saved and passed to
                                    // performRemoveListIssue.
                                    _allIssues = new ArrayList<Issue>();
                                    _allIssues.addAll(getAllIssues());

                                    // An empty cache skips the save and the removal notice but
                                    // still reaches onPostExecute.
                                    if (_allIssues.size() != 0) {

                                        for (Issue issue : _allIssues) {
                                            // Both the purchase state and the reading history are
                                            // wiped for each issue.
                                            issue.setAcquired(false);
                                            issue.setReadDate(null);
                                        }

                                        //save
                                        saveIssues(_allIssues, false);
                                        // Runs after the save, so anything reacting to the removal
                                        // reads issues already stored as not acquired.
                                        performRemoveListIssue(_allIssues);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    new LogEvent.LogEventBuilder(LogEvent.INFO, "KioskKitController.resetPurchases").addTags("data", "acquired").build().post();
                                    // The listener is told before the session is closed, so it
                                    // runs while the old session is still open.
                                    if (listener != null) {
                                        listener.onPurchasesReset(error);
                                    }
                                    // closeSession comes before connect, so the reconnection
                                    // starts from a closed session.
                                    _connectionHelper.closeSession();
                                    connect();

                                }
                            };

                            saveIssuesAsyncTask.submit();
                        } else {
                            if (listener != null) {
                                listener.onPurchasesReset(error);
                            }

                            // The deprecated REQUEST_ALL_TITLES flag is checked only on this
                            // failure path.
                            if (REQUEST_ALL_TITLES) {
                                requestAllTitles();
                            }
                        }
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }


    /**
     * Get default source for issue.
     *
     * @param issueId           The issue id to get source from.
     * @param alternativeMedias Possible alternative media parameters for the request to the server.
     * @param listener          The listener that will be notified when source will have been retrieved.
     */
    @Deprecated
    public void requestSourceForIssue(@NonNull final String issueId, @Nullable final HashMap<String, Object> alternativeMedias, @Nullable final SourceIssueListener listener) {
        // The source type string is chosen from MULTI_PART_ACCESS, "MULTI_PART" when true and
        // "DEFAULT" otherwise. The listener goes straight to the helper, so nothing is saved
        // locally by this method.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getSourceForIssue(issueId, MULTI_PART_ACCESS ? "MULTI_PART" : "DEFAULT", alternativeMedias, listener);
            }
        };
        executeDPConnectionTask(task);
    }


    /**
     * Get specific source for issue.
     *
     * @param issue             The issue to get source from.
     * @param sourceZaveId      The source to retrieve.
     * @param sourceListener    The listener that will be notified when source will have been retrieved.
     */
    public void requestSourceForIssue(@NonNull final Issue issue, @NonNull final String sourceZaveId, @Nullable final KioskKitSourceListener sourceListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Asks the helper for one source of the issue by its zave id.
                _connectionHelper.getSourceFromZaveId(issue.getId(), sourceZaveId, new SourceListener() {

                    @Override
                    public void onSourceInfoRetrieved(String zaveId, SourceInfo sourceInfo, ConnectionError error) {
                        // This task is started with execute rather than submit. It runs on both
                        // success and failure, because the error is checked inside it.
                        new BaseAsyncTask<Void, Void, Void>() {

                            Source _source;

                            @Override
                            protected Void doInBackground(final Void... params) {
                                // On success the fresh Source is saved, then a UserSource keyed by
                                // the account's crypted mail is created or updated from it.
                                if (ConnectionError.isSuccess(error)) {
                                    _source = new Source(issue, sourceInfo);
                                    // Save source
                                    saveSource(_source);

                                    // Save user source
                                    _dataController.getUserSourceDAO().createOrUpdate(new UserSource(getUserData().getAccount().getCryptedMail(), _source));
                                } else {
                                    // On failure the cached Source and UserSource are loaded by
                                    // their internal ids, built from the issue id, the zave id
                                    // and, for the user source, the crypted mail.
                                    try {
                                        // Retrieve source
                                        _source = _dataController.getSourceDao().getDao().queryForId(Source.getInternalId(issue.getId(), sourceZaveId));

                                        // Retrieve user source
                                        UserSource userSource = _dataController.getUserSourceDAO().getDao().queryForId(UserSource.getInternalId(getUserData().getAccount().getCryptedMail(), issue.getId(), sourceZaveId));

                                        // A non-null DRM or URL stored for this user overrides the
                                        // cached source's value, and the merged source is saved
                                        // again.
                                        if (userSource != null) {
                                            // Update source with UserSource values
                                            if (userSource.getDrm() != null) {
                                                _source.setDRM(userSource.getDrm());
                                            }

                                            if (userSource.getUrl() != null) {
                                                _source.setUrl(userSource.getUrl());
                                            }
                                        }
                                        // Save source to make sure it will be available next time
                                        saveSource(_source);

                                    } catch (SQLException e) {
                                        // A database error is only printed; _source keeps whatever
                                        // value it had been given before the exception, and the
                                        // listener is still called.
                                        e.printStackTrace();
                                    }
                                }

                                // Try to update the foreign collection
                                try {
                                    // Refreshes the issue's foreign source collection in both
                                    // branches, so the Issue object reflects the saved source.
                                    issue.getForeignSources().refreshCollection();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                // performIssueListUpdated fires only on success, but the listener
                                // is always called, with a cached source on failure.
                                if (ConnectionError.isSuccess(error)) {
                                    performIssueListUpdated();
                                }

                                if (sourceListener != null) {
                                    sourceListener.onSourceRetrieved(issue, _source, error);
                                }

                            }
                        }.execute(null, null, null);


                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }


    /**
     * Request the url of an issue's cover from the connection helper.
     *
     * @param issue The issue the get the url from
     * @return The cover url.
     */
    public String getCoverUrl(Issue issue) {
        // Delegates with the issue's cover id; the issue must be non-null because it is
        // dereferenced here.
        return _connectionHelper.getImageUrl(issue.getCoverId());
    }



    /**
     * Get issue cover url from issue.
     *
     * @param issue The issue to retrieve the cover from.
     * @param size  Size to retrieve.
     * @return Issue cover url.
     */
    public String getCoverUrl(Issue issue, Point size) {
        // Same as the one-argument version, but passes the requested size through to the helper.
        return _connectionHelper.getImageUrl(issue.getCoverId(), size);
    }


    /**
     * Get Image URL from its id.
     *
     * @return The Image URL corresponding.
     */
    public String getImageUrl(String imageId) {
        // Delegates the id straight to the helper.
        return _connectionHelper.getImageUrl(imageId);
    }


    /**
     * Forwards the id list and size, and the nullable scale type and format as given, with no
     * defaults filled in here.
     */
    public String getImageUrl(List<String> imageId, Point size, @Nullable Kyashu.ScaleType scaleType, @Nullable Kyashu.Format format) {
        return _connectionHelper.getImageUrl(imageId, size, scaleType, format);
    }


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
                                            featuredItemList.add(new FeaturedItem(featuredItemInfo, key, featuredItemList.size()));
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


    /**
     * Request issues containing a specified term, according to parameters set before
     *
     * @param searchTerm     Term to be searched in issue (title, description, metadatas)
     * @param issueFields    Data to return for respective issues
     * @param issueSearchListener Callback called with results
     */
    public void requestIssuesWithSearchTerm(final String searchTerm, final Map<String, Object> issueFields, final KioskKitIssuesSearchListener issueSearchListener) {
        // A null or empty term returns at once: no request is made and no listener is called.
        if (!TextUtils.isEmpty(searchTerm)) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Runs on whatever thread executeDPConnectionTask chooses. The search callback
                    // then decides between a background save path and a direct failure
                    // notification.
                    _connectionHelper.searchIssuesWithTerm(searchTerm, issueFields, new IssueSearchListener() {
                        @Override
                        public void onSearchFinished(final List<IssueInfo> searchInfo, final ConnectionError error) {
                            if (ConnectionError.isSuccess(error)) {
                                BaseAsyncTask<Void, Void, List<Issue>> saveIssueAsyncTask =
                                        new BaseAsyncTask<Void, Void, List<Issue>>() {
                                            @Override
                                            protected List<Issue> doInBackground(Void... params) {
                                                // No title is supplied to the transformer, so issues
                                                // are built only from the returned IssueInfo
                                                // objects.
                                                IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, searchInfo);
                                                issueInfosToIssuesTransformer.transform();

                                                List<Issue> issuesToSave = issueInfosToIssuesTransformer.getIssuesToSave();
                                                List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();
                                                // SKUs are fetched and attached before saving, so
                                                // the issues written by saveIssuesAndSources already
                                                // carry their SKU data.
                                                List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());

                                                updateSkusForIssues(skuList, issuesToSave);

                                                saveIssuesAndSources(searchInfo, true, issuesToSave, sourcesToSave);


                                                return issuesToSave;
                                            }

                                            @Override
                                            protected void onPostExecute(List<Issue> issueListToSave) {
                                                super.onPostExecute(issueListToSave);

                                                // The caller's own listener is optional and is told
                                                // first; the registered listeners always receive the
                                                // same list, term and error afterwards.
                                                if (issueSearchListener != null) {
                                                    issueSearchListener.onIssuesWithSearchTermRetrieved(issueListToSave, searchTerm, error);
                                                }

                                                for (KioskKitIssuesSearchListener listener : _kioskKitIssuesSearchListeners) {
                                                    listener.onIssuesWithSearchTermRetrieved(issueListToSave, searchTerm, error);
                                                }
                                            }
                                        };
                                saveIssueAsyncTask.submit();
                            } else {
                                // On failure no background work runs and every listener receives a
                                // null list, so receivers must tell null (error) apart from an
                                // empty result.
                                if (issueSearchListener != null) {
                                    issueSearchListener.onIssuesWithSearchTermRetrieved(null, searchTerm, error);
                                }

                                for (KioskKitIssuesSearchListener listener : _kioskKitIssuesSearchListeners) {
                                    listener.onIssuesWithSearchTermRetrieved(null, searchTerm, error);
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
     * Fetch in library issues according to local database. It returns only the local issues containing a term
     * @param term Term to be search on local issues (title, description and metadata)
     * @return Found issues matching the term
     */
    public List<Issue> performLibraryIssuesSearchWithTerm(final String term) {

        // Restrains search on displayInLibrary Issues
        // No limit on the results, no offset and the sortOn parameter is set to Date Published
        HashMap<String, Object> condition = new HashMap<String, Object>();
        // No availability filter is passed (null), so issues of any availability are searched, as
        // long as they are flagged inLibrary.
        condition.put("inLibrary", true);
        List<Issue> issues = this.getIssues(-1,-1,condition, null, "publicationDate", false);

        List<Issue> returnedIssues = new ArrayList<Issue>();

        // List of all the different words that the user has typed
        List<String> allWordsToLook = getAllTerms(term);


        // An issue matches when any single word appears in its lowercased name or description.
        // Otherwise its wanted metadata is checked. Example: term "Blue Sea" gives words
        // ["blue","sea"]; an issue named "Sea Life" matches on "sea". A blank term yields no
        // words, so nothing matches and an empty list is returned.
        if (issues != null) {
            // Iterate over all the issue returned
            for (Issue issue : issues) {
                boolean issueAppendedToSearch = false;
                // Look at all the words contained in the list of words
                for (String wordToLook : allWordsToLook) {
                    // Name and description are dereferenced without a null check, so every indexed
                    // issue must have both.
                    String lowerCaseIssueTitle = issue.getName().toLowerCase(Locale.getDefault());
                    String lowerCaseIssueDescription = issue.getDescription().toLowerCase(Locale.getDefault());
                    if (lowerCaseIssueTitle.contains(wordToLook) || lowerCaseIssueDescription.contains(wordToLook)) {
                        returnedIssues.add(issue);
                        issueAppendedToSearch = true;
                        break;
                    }
                }
                // The metadata check runs only when name and description failed, which keeps an
                // issue from being added twice.
                if(!issueAppendedToSearch){
                    Map<String, Object> listMetadata = issue.getMetaDatas();
                    boolean containsTerm = containsTermInMetadata(listMetadata, allWordsToLook);
                    if(containsTerm){
                        returnedIssues.add(issue);
                    }
                }
            }
        }
        return returnedIssues;
    }


    /**
     * Fetch issues according to local database. It returns only the local issues containing a term
     * @param term   Term to be searched in local issues (title, description, metadata)
     * @return Found issues matching the term
     * @see #performLocalIssueSearchWithTerm(String)
     */
    public List<Issue> performLocalSearchWithTerm(final String term) {

        // Pure delegate; both names return the same results.
        return performLocalIssueSearchWithTerm(term);

    }


    /**
     * Fetch issues according to local database. It returns only the local issues containing a term
     * @param term   Term to be searched in local issues (title, description, metadata)
     * @return Found issues matching the term
     */
    public List<Issue> performLocalIssueSearchWithTerm(final String term) {

        List<Issue> returnedIssues = new ArrayList<Issue>();

        // Restrains search on everything
        // No limit on the results, no offset and the sortOn parameter is set to Date Published
        List<Issue> issues = this.getAllIssues();

        // List of all the different words that the user has typed
        List<String> allWordsToLook = getAllTerms(term);


        if (issues != null) {
            // Iterate over all the issue returned
            for (Issue issue : issues) {
                boolean issueAppendedToSearch = false;
                // Look at all the words contained in the list of words
                for (String wordToLook : allWordsToLook) {
                    // Matching is by substring and not whole word, so "art" also matches "party";
                    // an issue is added at most once.
                    String lowerCaseIssueTitle = issue.getName().toLowerCase(Locale.getDefault());
                    String lowerCaseIssueDescription = issue.getDescription().toLowerCase(Locale.getDefault());
                    if (lowerCaseIssueTitle.contains(wordToLook) || lowerCaseIssueDescription.contains(wordToLook)) {
                        returnedIssues.add(issue);
                        issueAppendedToSearch = true;
                        break;
                    }
                }

                if(!issueAppendedToSearch){
                    Map<String, Object> listMetadata = issue.getMetaDatas();
                    boolean containsTerm = containsTermInMetadata(listMetadata, allWordsToLook);
                    if(containsTerm){
                        returnedIssues.add(issue);
                    }
                }
            }
        }


        return returnedIssues;
    }


    /**
     * Fetch Categories according to local database. It returns only the local Categories containing a term
     * @param term Term to be search in local Categories (name, description and metadata)
     * @return Found Categories matching the term
     */
    public List<Category> performLocalCategorySearchWithTerm(final String term) {

        List<Category> returnedCategories = new ArrayList<Category>();

        // Same word-matching rules as the issue search, applied to every local category from
        // getCategories.
        List<Category> categories = this.getCategories();

        // List of all the different words that the user has typed
        List<String> allWordsToLook = getAllTerms(term);


        if (categories != null) {
            // Iterate over all the Categories returned
            for (Category category : categories) {
                boolean categoryAppendedToSearch = false;
                // Look at all the words contained in the list of words
                for (String wordToLook : allWordsToLook) {
                    String lowerCaseCategoryName = category.getName().toLowerCase(Locale.getDefault());
                    String lowerCaseCategoryDescription = category.getDescription().toLowerCase(Locale.getDefault());
                    if (lowerCaseCategoryName.contains(wordToLook) || lowerCaseCategoryDescription.contains(wordToLook)) {
                        returnedCategories.add(category);
                        categoryAppendedToSearch = true;
                        break;
                    }
                }
                if(!categoryAppendedToSearch){
                    Map<String, Object> listMetadata = category.getMetaDatas();
                    boolean containsTerm = containsTermInMetadata(listMetadata, allWordsToLook);
                    if(containsTerm){
                        returnedCategories.add(category);
                    }
                }
            }
        }
        return returnedCategories;
    }


    /**
     * Fetch Titles according to local database. It returns only the local Titles containing a term
     * @param term Term to be searched in local Titles (name, description and metadata)
     * @return Found Titles matching the term
     */
    public List<Title> performLocalTitleSearchWithTerm(final String term) {

        List<Title> returnedTitles = new ArrayList<Title>();

        // Same word-matching rules again, applied to every local title from getTitles.
        List<Title> titles = this.getTitles();

        // List of all the different words that the user has typed
        List<String> allWordsToLook = getAllTerms(term);

        if (titles != null) {
            // Iterate over all the titles returned
            for (Title title : titles) {
                boolean titleAppendedToSearch = false;
                // Look at all the words contained in the list of words
                for (String wordToLook : allWordsToLook) {
                    String lowerCaseTitleName = title.getName().toLowerCase(Locale.getDefault());
                    String lowerCaseTitleDescription = title.getDescription().toLowerCase(Locale.getDefault());
                    if (lowerCaseTitleName.contains(wordToLook) || lowerCaseTitleDescription.contains(wordToLook)) {
                        returnedTitles.add(title);
                        titleAppendedToSearch = true;
                        break;
                    }
                }
                if(!titleAppendedToSearch) {
                    Map<String, Object> listMetadata = title.getMetaDatas();
                    boolean containsTerm = containsTermInMetadata(listMetadata, allWordsToLook);
                    if(containsTerm){
                        returnedTitles.add(title);
                    }
                }
            }
        }
        return returnedTitles;
    }


    /**
     * Extract all the terms of a string and ensure they are set in Lower case
     * @param term to extract the terms from
     * @return a list of all the terms set in lower case
     */
    private List<String> getAllTerms(String term){

        // Splits on the space character only, so tabs or punctuation stay inside a word: "Comic
        // Book" gives ["comic","book"], while "comic,book" stays one word. The term must not be
        // null, since StringTokenizer cannot be built on null.
        StringTokenizer stringTokenizer = new StringTokenizer(term, " ");
        List<String> allTerms = new ArrayList<String>();
        while (stringTokenizer.hasMoreElements()) {
            String currentTerm = stringTokenizer.nextElement().toString();

            if(!TextUtils.isEmpty(currentTerm)) {
                // Terms are lowercased with the default locale, the same locale used on the
                // searched text, so case-insensitive matching stays consistent.
                String lowerCaseTerm = currentTerm.toLowerCase(Locale.getDefault());
                allTerms.add(lowerCaseTerm);
            }
        }

        return allTerms;
    }


    /**
     * Method use to know if the input list of metadata contains at least one of the term set in the other list
     * @param metadataList Metadata list to be tested
     * @param termList List of metadata values to be tested on
     * @return True if any metadata value contains any of the termList terms, False otherwise
     */
    private boolean containsTermInMetadata(Map<String, Object> metadataList, List<String> termList){

        // Only keys listed in SearchConstants.METADATA_WANTED are searched; other keys and values
        // that are not Strings are ignored.
        List<String> listOfMetadata = new ArrayList<String>(Arrays.asList(SearchConstants.METADATA_WANTED));
        if (metadataList != null) {
            for (String key : metadataList.keySet()) {
                if (listOfMetadata.contains(key)) {
                    Object valueObject = metadataList.get(key);
                    if(valueObject instanceof String) {
                        String value = (String) valueObject;

                        for(String term : termList){
                            // Returns on the first key and term pair that matches; a null map or
                            // an empty term list gives false.
                            if (value.toLowerCase(Locale.getDefault()).contains(term)){
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }


    /**
     * Indicates if the request is successful or not. Send result to listeners
     *
     * @param voucherCode String
     * @param kioskKitVoucherListener {@link KioskKitVoucherListener}
     */
    public void requestUseVoucher(String voucherCode, final KioskKitVoucherListener kioskKitVoucherListener) {
        // Both overloads share the same callback adapter; the second also sends the issue ids the
        // voucher applies to.
        _connectionHelper.useVouncherCode(voucherCode, useVoucherListener(voucherCode, kioskKitVoucherListener));
    }


    /**
     * Indicates if the request is successful or not.Send result to listeners
     *
     * @param voucherCode    String
     * @param issueIds       Array
     * @param kioskKitVoucherListener
     */
    public void requestUseVoucher(String voucherCode, String[] issueIds, final KioskKitVoucherListener kioskKitVoucherListener) {
        _connectionHelper.useVouncherCode(voucherCode, issueIds, useVoucherListener(voucherCode, kioskKitVoucherListener));
    }


    /**
     * Maps the connection callback onto the kiosk listener, reporting the original voucher code
     * rather than the receiptOrCode value. With a null listener the result is dropped.
     */
    private VoucherListener useVoucherListener(final String voucherCode, final KioskKitVoucherListener kioskKitVoucherListener) {
        return new VoucherListener() {
            @Override
            public void onVoucherFinished(String receiptOrCode, ConnectionError error) {
                if (kioskKitVoucherListener != null) {
                    if (ConnectionError.isSuccess(error)) {
                        kioskKitVoucherListener.onUseVoucherCompleted(voucherCode);
                    } else {
                        kioskKitVoucherListener.onUseVoucherFailed(voucherCode, error);
                    }
                }
            }
        };
    }


    /**
     * Request check of user rights on content. Send result to listeners
     *
     * @param kioskKitUpdateUserRightsListener {@link KioskKitUpdateUserRightsListener}
     */
    public void requestUpdateUserRights(final KioskKitUpdateUserRightsListener kioskKitUpdateUserRightsListener) {
        // The listener is called without a null check, so callers must pass a non-null listener.
        _connectionHelper.updateUserRights(new UpdateUserRightsListener() {
            @Override
            public void onUserRightsUpdated(boolean success) {
                kioskKitUpdateUserRightsListener.onUserRightsUpdated(success);
            }
        });
    }


    /**
     * Saves an {@link Issue} in databases keeping its read value.
     * <p>/!\ Will also update its {@link Sku}.</p>
     *
     * @param issue the {@link Issue} to save, ignored if null
     */
    public void saveIssue(@Nullable final Issue issue) {
        saveIssue(issue, true);
    }



    /**
     * Saves an {@link Issue} in databases.
     * <p>/!\ Will also update its {@link Sku}.</p>
     *
     * @param issue               the {@link Issue} to save, ignored if null
     * @param keepOldReadValues true to keep old read values (modification date, read status), false to override them with given issue values
     */
    public void saveIssue(@Nullable final Issue issue, boolean keepOldReadValues) {
        // A null issue is ignored and nothing is written.
        if (issue == null) {
            return;
        }

        // Issues that fail the availability rules are not saved; any stored copy and its category
        // links are deleted instead.
        if (!isIssueAvailable(issue)) {
            this.deleteIssueAndLinks(issue);

            return;
        }

        // Restores user-side reading state from the stored row so a fresh server copy does not
        // reset it. Example: a stored issue read yesterday keeps its read date and read flag when
        // the server sends it again.
        if(keepOldReadValues) {
            // Keeping old read value if needed
            Issue oldIssue = this.getIssue(issue.getId());
            if (oldIssue != null) {

                // We don't erase old read date values if issue that we save has not yet one
                if (oldIssue.getReadDate() != null) {
                    issue.setReadDate(oldIssue.getReadDate());
                }

                // The read flag is copied from the stored row every time, even when that flag is
                // false.
                issue.setRead(oldIssue.isRead());
            }
        }

        // The SKU is written before the issue so the issue's SKU reference points to a stored row;
        // the lock keeps the pair from interleaving with other saves.
        synchronized (_dataController) {
            // Saving relative SKU along with the Issue
            if (null != issue.getSku()) {
                _dataController.getSkuDao().createOrUpdate(issue.getSku());
            }
            _dataController.getIssueDao().createOrUpdate(issue);
        }
    }


    /**
     * Saves a list of {@link Issue}s in database keeping their read values.
     * <p>/!\ Will also update their {@link Sku}.</p>
     *
     * @param issues list of {@link Issue}s to save
     */
    public void saveIssues(@Nullable final List<Issue> issues) {
        saveIssues(issues, true);
    }


    /**
     * Saves a list of {@link Issue}s in database.
     * <p>/!\ Will also update their {@link Sku}.</p>
     *
     * @param issues list of {@link Issue}s to save
     * @param keepOldReadValues true to keep old read values (modification date, read status), false to override them with given issue values
     */
    public void saveIssues(@Nullable final List<Issue> issues, boolean keepOldReadValues) {

        // Null or empty lists write nothing.
        if (issues == null || issues.isEmpty()) {
            return;
        }


        Trigger trigger = null;
        List<Sku> skuToSave = new ArrayList<Sku>();

        // Removes unavailable issues through the iterator, so the caller's list is changed in
        // place and must support removal; afterwards it holds only the issues that were saved.
        final Iterator<Issue> iterator = issues.iterator();
        while (iterator.hasNext()) {
            final Issue issue = iterator.next();

            if (!isIssueAvailable(issue)) {
                // removing the issue from the saving list
                iterator.remove();
                this.deleteIssueAndLinks(issue);
                // Unlike saveIssue, the batch path also deletes the SKU of a removed issue.
                this.deleteSku(issue.getSku());

                // We don't do anything else with the sku of removed issues
                continue;
            }

            if (null != issue.getSku()) {
                skuToSave.add(issue.getSku());
            }
        }

        // Read values are kept by a trigger handed to the DAO's batch createOrUpdate rather than
        // by a per-issue lookup; a null trigger means the incoming values overwrite.
        if(keepOldReadValues) {
            trigger = new KeepOldReadValuesTrigger();
        }

        // All collected SKUs go in one batch before the issues, under the same lock as single
        // saves.
        synchronized (_dataController) {
            if (!skuToSave.isEmpty()) {
                _dataController.getSkuDao().createOrUpdate(skuToSave);
            }
            _dataController.getIssueDao().createOrUpdate(issues, trigger);
        }
    }


    /**
     * Indicates if an issue is available on the server.
     *
     * @param issue the issue to test
     */
    private boolean isIssueAvailable(final Issue issue) {

        // The end-date check applies only in FullSync library mode; in other modes only
        // availability and acquisition count.
        boolean invalidEndDate = false;
        if (_connectionHelper.getLibraryMode().equals(ApplicationData.LibraryMode.FullSync)) {
            // In Full Sync, we have to check the endPublicationDate
            long endDate = 0;
            if (issue.getEndPublicationDate() != null) {
                // The end date is converted to seconds so it can be compared with the server
                // timestamp. A missing date becomes 0, which never counts as expired.
                endDate = issue.getEndPublicationDate().getTime() / 1000L;
            }

            // Prefers the server's timestamp when it is positive, otherwise local time in seconds.
            // Example: end date 1,000 and now 2,000 make the issue expired, even if it was
            // acquired.
            long now = _connectionHelper.getServerTimeStamp() > 0 ? _connectionHelper.getServerTimeStamp() : System.currentTimeMillis() / 1000;

            if ((endDate > 0) && (endDate < now)) {
                invalidEndDate = true;
            }
        }

        // An issue that is not expired stays available when acquired, whatever its sale state;
        // otherwise it must not be RemoveFromSale or SoldOut.
        return (!invalidEndDate && (issue.isAcquired() || (issue.getAvailability() != ConnectionGlobals.IssueAvailability.RemoveFromSale && issue.getAvailability() != ConnectionGlobals.IssueAvailability.SoldOut)));
    }



    /**
     * Returns limited items of database
     *
     * @param limit  Maximum number of issues to retrieve
     * @return Issues among which only the one meeting the constraint are returned
     */
    public List<Issue> getIssues(final int limit) {
        // Resolves to the (long, long, HashMap) overload, so no condition, all availabilities,
        // newest publication date first.
        return getIssues(limit, -1, null);
    }


    /**
     * Returns limited items of database, starting a a given position
     *
     * @param limit  Maximum number of issues to retrieve
     * @param offset Position where to start reading items
     * @return Issues among which only the one meeting the constraint are returned
     */
    public List<Issue> getIssues(final int limit, final long offset) {
        return getIssues(limit, offset, null);
    }


    /**
     * Returns limited items of database for the requested column name and value
     *
     * @param limit  Maximum number of issues to retrieve
     * @param equalCond Column and value to look for
     * @return Issues among which only the one meeting the constraint are returned
     */
    public List<Issue> getIssues(final long limit, final HashMap<String, Object> equalCond) {
        // Every shorter overload ends in the six-argument version with descending publicationDate
        // order unless it chooses its own sort.
        return getIssues(limit, -1, equalCond, ConnectionGlobals.IssueAvailability.All);
    }


    /**
     * Returns limited items of database of items while respecting requested columns
     *
     * @param limit   Maximum number of issues to retrieve
     * @param offset  Position where to start reading items
     * @param equalCond  Column and value to look for
     * @return Issues among which only the one meeting the constraint are returned
     */
    public List<Issue> getIssues(final long limit, final long offset, final HashMap<String, Object> equalCond) {
        return getIssues(limit, offset, equalCond, ConnectionGlobals.IssueAvailability.All);
    }


    /**
     * Returns limited items of database of items while respecting requested columns and sorted on the publication date
     *
     * @param limit  Maximum number of issues to retrieve
     * @param equalCond Column and value to look for
     * @param issueAvailability  Type of items to return
     * @return Issues among which only the one meeting the constraint are returned
     */
    public List<Issue> getIssues(final long limit, final HashMap<String, Object> equalCond, final ConnectionGlobals.IssueAvailability issueAvailability) {
        return getIssues(limit, -1, equalCond, issueAvailability, "publicationDate", false);
    }


    /**
     * Returns limited items of database of items while respecting requested columns and sorted on the publication date
     *
     * @param limit  Maximum number of issues to retrieve
     * @param offset Position where to start reading items
     * @param equalCond Column and value to look for
     * @param issueAvailability Type of items to return
     * @return Issues among which only the one meeting the constraint are returned
     */
    public List<Issue> getIssues(final long limit, final long offset, final HashMap<String, Object> equalCond, final ConnectionGlobals.IssueAvailability issueAvailability) {
        return getIssues(limit, offset, equalCond, issueAvailability, "publicationDate", false);
    }


    /**
     * Returns limited items of database of items while respecting requested columns and sorted on the requested column
     *
     * @param limit  Maximum number of issues to retrieve
     * @param offset Position where to start reading items
     * @param equalCond Column and value to look for
     * @param issueAvailability Type of items to return
     * @param sortOn  Column to sort items on
     * @param ascending Sorting order, true for ascending, false for descending
     * @return Issues among which only the one meeting the constraint are returned
     */
    @NonNull
    public List<Issue> getIssues(final long limit, final long offset, @Nullable HashMap<String, Object> equalCond, @Nullable final ConnectionGlobals.IssueAvailability issueAvailability, @Nullable final String sortOn, final boolean ascending) {

        // A null condition map is replaced, but a map passed in by the caller is changed in place
        // when an availability filter is added.
        if (equalCond == null) {
            equalCond = new HashMap<String, Object>();
        }

        // ReadyForSale adds available=true; every other value except All, including RemoveFromSale
        // and SoldOut, adds available=false. A null availability adds no filter.
        if (issueAvailability != null && issueAvailability != ConnectionGlobals.IssueAvailability.All) {

            if (issueAvailability == ConnectionGlobals.IssueAvailability.ReadyForSale) {
                equalCond.put("available", true);
            } else {
                equalCond.put("available", false);
            }
        }

        // Limit and offset are passed through unchanged, including the -1 used by callers that
        // want all rows.
        return _dataController.getIssueDao().query(equalCond, sortOn, ascending, Long.valueOf(limit), Long.valueOf(offset));
    }


    /**
     * Removes the given Issue and all the relative category links from local databases.
     *
     * @param toRemove Issue to remove
     * @return True if issue successfully deleted, False otherwise
     */
    private boolean deleteIssueAndLinks(final Issue toRemove) {
        // Category link rows go first so no link is left pointing at a deleted issue. The result
        // is true only when exactly one issue row was deleted.
        _dataController.getCategoryIssueDao().delete("issueId", toRemove.getId());

        return 1 == _dataController.getIssueDao().delete("id", toRemove.getId());
    }


    /**
     * Removes the given Issue from local databases.
     *
     * @param toRemove Issue to remove
     * @return True if issue successfully deleted, False otherwise
     */
    private boolean deleteIssue(final Issue toRemove) {
        return 1 == _dataController.getIssueDao().delete("id", toRemove.getId());
    }


    /**
     * Removes the given Issues from local databases.
     *
     * @param toRemove List of issues to delete
     */
    public void deleteIssues(final List<Issue> toRemove) {
        // Deletes issue rows one at a time by id; category links and SKUs of these issues remain.
        for (Issue current : toRemove) {
            _dataController.getIssueDao().delete("id", current.getId());
        }
    }


    /**
     * Removes a given SKU from local databases
     *
     * @param skuToRemove Sku to remove
     */
    private void deleteSku(final Sku skuToRemove) {
        // A null SKU is ignored; rows are matched by productId, so every SKU row with that product
        // id goes.
        if (skuToRemove != null) {
            _dataController.getSkuDao().delete("productId", skuToRemove.getProductId());
        }
    }


    /**
     * Returns first date of all issues
     *
     * @return First date (publication date) among all local issues ready for sale
     */
    public Date getFirstDate() {

        Date date = null;

        // Sorted ascending, so the first row is the earliest ready-for-sale issue; an empty result
        // returns null.
        List<Issue> firstIssueArray = getIssues(-1, -1, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", true);

        if (firstIssueArray != null && firstIssueArray.size() >= 1) {

            Issue issue = firstIssueArray.get(0);

            date = issue.getPublicationDate();
        }

        return date;
    }


    /**
     * Returns last Issue of all issues
     *
     * @return Last Issue (publication date) among all local issues ready for sale
     */
    public Issue getLastIssue() {

        Issue issue = null;

        // Sorted descending, so the first row is the most recent ready-for-sale issue, or null
        // when none exist.
        List<Issue> lastIssueArray = getIssues(-1, -1, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", false);

        if (lastIssueArray != null && lastIssueArray.size() >= 1) {
            issue = lastIssueArray.get(0);
        }

        return issue;
    }


    public List<Issue> getAllIssues() {
        // Resolves to the (int, long) overload: no condition, all availabilities, newest first.
        return getIssues(-1, -1);
    }


    public List<Issue> getPurchasedIssues() {

        HashMap<String, Object> condition = new HashMap<String, Object>();
        // Only the acquired flag filters here; inLibrary is not required, unlike
        // getInLibraryIssues.
        condition.put("acquired", true);

        return getIssues(-1, -1, condition, ConnectionGlobals.IssueAvailability.All, "publicationDate", false);

    }


    public List<Issue> getPurchasedIssues(@Nullable PurchasedIssueFilter purchasedIssueFilter,@Nullable PurchasedIssueOrder purchasedIssueOrder,@Nullable Long skip,@Nullable Long first){
        List<Issue> purchasedIssues;
        // Without a filter, the order, skip and first arguments are ignored and the plain acquired
        // list is returned.
        if(purchasedIssueFilter != null) {
            String order = null;
            boolean orderAsc = false;
            if (purchasedIssueOrder!=null){
                order = purchasedIssueOrder.getColumnString();
                orderAsc = purchasedIssueOrder.getOrderAscBoolean();
            }

            // Every value of the filter's condition map is used as a titleBundleId to match; the
            // keys are not read.
            HashMap<String, Object> condition = purchasedIssueFilter.getTitlesDBConditionMap();
            purchasedIssues = new ArrayList<Issue>();

            try {

                QueryBuilder<Issue, String> queryBuilder = _dataController.getIssueDao().queryBuilder();
                Where<Issue, String> where = queryBuilder.where();

                Iterator<Object> iterator;
                Object tmpObject;

                // Builds acquired=true AND one of the titleBundleId values, then adds further AND
                // clauses for name, external acquisition and availability when the filter sets
                // them.
                iterator = condition.values().iterator();
                where.eq("acquired", true);
                where.and();
                while (iterator.hasNext()) {
                    tmpObject = iterator.next();

                    where.eq("titleBundleId", tmpObject.toString());
                }
                where.or(condition.values().size());

                if(!TextUtils.isEmpty(purchasedIssueFilter.getName())) {
                    where.and().eq("name", purchasedIssueFilter.getName());
                }

                if(purchasedIssueFilter.getIsExternalAcquisition()!=null){
                    where.and().eq("acquirableViaSubscription", purchasedIssueFilter.getIsExternalAcquisition());
                }

                // Only the first entry of the availability list is compared with the available
                // column.
                if(purchasedIssueFilter.getAvailabilityNameList()!=null && !purchasedIssueFilter.getAvailabilityNameList().isEmpty()) {
                    where.and().eq("available", purchasedIssueFilter.getAvailabilityNameList().get(0));
                }

                // Without a PurchasedIssueOrder, the order column is null and the sort is
                // descending.
                queryBuilder.orderBy(order, orderAsc);

                // Null or negative values for first and skip turn into null, so no limit or offset
                // is applied; getPurchasedIssues(filter) relies on this by passing -1 for both.
                queryBuilder.limit((first==null || first<0)?null: first);
                queryBuilder.offset((skip==null || skip<0)?null: skip);

                purchasedIssues = queryBuilder.query();

            } catch (Exception e) {
                // Any query failure is printed and swallowed, so the caller receives the empty
                // list created before the try.
                e.printStackTrace();
            }
        }
        else{
            purchasedIssues = getPurchasedIssues();
        }

        return purchasedIssues;
    }


    /**
     * Set of results filtered on Filter's restrictions
     *
     * @param purchasedIssueFilter to use on requested resources
     * @return list of Issues respecting Filter
     */
    public List<Issue> getPurchasedIssues(@Nullable PurchasedIssueFilter purchasedIssueFilter){
        // No explicit order is given and both -1 values mean no limit and no offset.
        return getPurchasedIssues(purchasedIssueFilter, null, Long.valueOf(-1), Long.valueOf(-1));
    }


    /**
     * Fetches in library Issues from local database
     * @return In Library Issues
     */
    public List<Issue> getInLibraryIssues() {

        // Restrains search on DisplayInLibrary Issues
        // No limit on the results, no offset and the sortOn parameter is set to Date Published
        HashMap<String, Object> condition = new HashMap<String, Object>();
        // Requires both inLibrary and acquired, with no availability filter, newest first.
        condition.put("inLibrary", true);
        condition.put("acquired", true);
        return getIssues(-1, -1, condition, ConnectionGlobals.IssueAvailability.All, "publicationDate", false);
    }


    /**
     * Counts the rows matching the same two conditions as getInLibraryIssues, without loading
     * them.
     */
    public long numberOfinLibraryIssues() {

        HashMap<String, Object> condition = new HashMap<String, Object>();
        condition.put("acquired", true);
        condition.put("inLibrary", true);

        return _dataController.getIssueDao().countQuery(condition, null);
    }


    public List<Issue> getIssuesBetweenDates(final Date fromDate, final Date toDate) {
        // Filters and sorts on publicationDate, oldest first; -1L is passed as the limit argument.
        return _dataController.getIssueDao().queryBetween("publicationDate", fromDate, toDate, "publicationDate", true, -1L);
    }


    /**
     * Requests all issues for the month of a specified date.
     *
     * @param date the date for the update
     */
    public void updateIssuesForMonthInDate(final Date date) {
        // Records the request type and date in fields so the callback below can find them after
        // the asynchronous titles fetch.
        _issueRequest = ControllerIssueRequestType.ControllerIssueRequestMonth;
        _issueRequestDate = date;

        // Refreshes right away from the data already stored, before the remote titles request
        // finishes.
        updateIssueInDate(_issueRequestDate, 2);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getAllTitles(new AllTitlesListener() {

                    @Override
                    public void onAllTitlesFinished(final List<TitleInfo> allTitles, final ConnectionError error) {
                        // Runs a second time after all titles are fetched, whether or not the
                        // fetch succeeded, and reads the date from the field rather than the
                        // method argument.
                        updateIssueInDate(_issueRequestDate, 2);
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }



    /* ************************** Methods for database access ******************************* */


    public void updateIssuesForYearInDate(Date month) {
        // The request type and its date are stored in shared fields before delegating, so the year
        // request stays paired with its date.
        _issueRequest = ControllerIssueRequestType.ControllerIssueRequestYear;
        _issueRequestDate = month;
        updateIssueInDate(month, Calendar.YEAR);
    }

    private void updateIssueInDate(Date month, int timeInterval) {

    }


    /**
     * Gets the issue in the database by its id
     * If the issue is not available, the method returns null
     *
     * @param issueId an issue id
     * @return the issue with the id or null
     */
    public Issue getIssue(String issueId) {
        Issue issue = null;
        // A null or empty id skips the query, and the method returns null.
        if (issueId != null && issueId.length() > 0) {
            List<Issue> result = _dataController.getIssueDao().queryEqual("id", issueId);
            // Only the first match is considered. If it exists but is not available, null is
            // returned and no further rows are examined.
            if (result.size() > 0 && isIssueAvailable(result.get(0))) {
                issue = result.get(0);
            }
        }
        return issue;
    }



    /**
     * Gets the available issues of the title with the given id
     *
     * @param titleId a title id
     * @return the list of available issues
     */
    public List<Issue> getIssueForTitleWithId(String titleId) {
        List<Issue> allIssues = new ArrayList<Issue>();
        // A null or empty title id yields an empty list without touching the database.
        if (!TextUtils.isEmpty(titleId)) {
            List<Title> issueNumber = _dataController.getTitleDao().queryEqual("id", titleId);
            if (issueNumber.size() > 0) {
                // Issues come from the first matching Title's own issue collection, not from a
                // separate issue query.
                if (issueNumber.get(0).getIssues().size() > 0) {
                    allIssues.addAll(issueNumber.get(0).getIssues());
                }
            }
        }

        // Filtering happens in memory after loading, so every issue of the title is read even when
        // few are available.
        List<Issue> mainIssues = CollectionsUtils.filter(allIssues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });
        return mainIssues;
    }


    /**
     * get the latest available issues for a title
     *
     * @param titleId a title id
     * @param limit   limit results
     * @return the list of available issues, newest first
     */
    public List<Issue> getIssueForTitleWithIdAndlimit(String titleId, int limit) {
        List<Issue> allIssues = new ArrayList<Issue>();
        if (!TextUtils.isEmpty(titleId)) {
            // The DAO takes a map from a column name to a Boolean flag, alongside the match column
            // and its values; here publicationDate is given the flag false.
            HashMap<String, Boolean> condition = new HashMap<String, Boolean>();
            condition.put("publicationDate", false);

            List<String> argsBundleId = new ArrayList<String>();
            argsBundleId.add(titleId);
            // Issues are matched on the titleBundleId column using the title id. The query applies
            // the limit before availability filtering, so with limit 5 and two unavailable issues
            // among the five rows, only three are returned.
            allIssues = _dataController.getIssueDao().query("titleBundleId", argsBundleId, condition, Long.valueOf(limit));

        }

        // Also runs when titleId is empty, turning the empty initial list into an empty result.
        List<Issue> mainIssues = CollectionsUtils.filter(allIssues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });


        return mainIssues;
    }


    /**
     * Gets the issues which have their id inside the list of ids
     *
     * @param issueIdList the list of ids
     * @return the list of issues
     */
    public List<Issue> getIssuesWithIds(Set<String> issueIdList) {
        // Passes -1 for both offset and limit; how -1 is interpreted is left to the DAO.
        return getIssuesWithIds(issueIdList, -1L, -1L);
    }



    /**
     * Gets the issues which have their id inside the list of ids
     *
     * @param issueIdList the list of ids
     * @param offset      the offset of the results
     * @param limit       the maximum number of results
     * @return the list of issues
     */
    public List<Issue> getIssuesWithIds(Set<String> issueIdList, Long offset, Long limit) {
        List<String> idArgs = new ArrayList<String>();
        // The set must not be null, because the loop iterates it directly. Null and empty ids are
        // dropped, so {"a", "", null} queries only "a".
        for (String id : issueIdList) {
            if (null != id && id.length() > 0) {
                idArgs.add(id);
            }
        }

        HashMap<String, Boolean> condition = new HashMap<String, Boolean>();
        condition.put("publicationDate", false);


        // The DAO receives limit before offset, the reverse of this method's parameter order.
        // Availability is checked after paging, so a page may hold fewer than limit issues.
        List<Issue> allIssues = _dataController.getIssueDao().query("id", idArgs, condition, limit, offset);
        List<Issue> mainIssues = CollectionsUtils.filter(allIssues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });
        return mainIssues;

    }


    /**
     * Gets the issues which have their id inside the list of ids
     *
     * @param issueIdList the list of ids
     * @return the list of issues
     */
    public List<Issue> getIssuesWithIds(Set<String> issueIdList, HashMap<String, Boolean> condition) {
        // Same id cleaning as the paged overload, but the caller's condition map replaces the
        // fixed publicationDate entry.
        List<String> idArgs = new ArrayList<String>();
        for (String id : issueIdList) {
            if (null != id && id.length() > 0) {
                idArgs.add(id);
            }
        }

        // A null limit is passed, and the result is filtered for availability afterwards.
        List<Issue> allIssues = _dataController.getIssueDao().query("id", idArgs, condition, null);
        List<Issue> mainIssues = CollectionsUtils.filter(allIssues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });
        return mainIssues;
    }


    /**
     * Returns the number of purchased issues
     *
     * @return the number of purchased issues
     */
    public long numberOfPurchasedIssues() {
        HashMap<String, Object> condition = new HashMap<String, Object>();
        // Counts every row whose acquired column is true without applying isIssueAvailable, so the
        // count can differ from the sizes of the filtered lists above.
        condition.put("acquired", true);
        return _dataController.getIssueDao().countQuery(condition, null);
    }



    /**
     * Test if the issue is in the database
     *
     * @param issueId the issue id
     * @return "true" if in database, "false" otherwise
     */
    public boolean isIssueInDatabase(String issueId) {
        HashMap<String, Object> condition = new HashMap<String, Object>();
        // The id goes into the condition unchecked, unlike getIssue, which rejects null or empty
        // ids. Availability is not tested, so an unavailable issue still counts as present.
        condition.put("id", issueId);
        return _dataController.getIssueDao().countQuery(condition, null) > 0;
    }



    /**
     * Removes the stored rows whose ids match the given issues, so the following save writes them
     * anew instead of merging with old data.
     */
    private void clearDifferencesForIssues(@NonNull List<Issue> issuesToUpdate) {
        if (null != issuesToUpdate && !issuesToUpdate.isEmpty()) {

            // One batched deleter keyed on id collects every delete and applies them all on
            // commit.
            SuperDao<Issue, String>.Deleter deleter = _dataController.getIssueDao().buildDeleter("id", true);

            try {
                // A null deleter is turned into an exception so that it lands in the same catch
                // that prints and ignores failures.
                if (null == deleter) {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

                for (Issue issueToDelete : issuesToUpdate) {
                    deleter.delete(issueToDelete.getId());
                }

                // If any delete or the commit throws, the error is printed and the method returns
                // normally; saveIssuesAndSources then saves the issues anyway.
                deleter.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Delete all the links between this category and the issues
     * and remove the category from the database
     *
     * @param category the category to delete
     */
    private void deleteCategory(@Nullable Category category) {
        // A null category is ignored. Otherwise the category is wrapped in a one-element list so
        // it can use the batched path.
        if (null != category) {
            List<Category> categoryToDeleteList = new ArrayList<Category>();
            categoryToDeleteList.add(category);

            deleteCategories(categoryToDeleteList);
        }
    }


    /**
     * Deletes a list of categories
     * and removes their links with issues and titles
     *
     * @param categoryToDeleteList the categories to delete
     */
    private void deleteCategories(@NonNull List<Category> categoryToDeleteList) {
        if (null != categoryToDeleteList && !categoryToDeleteList.isEmpty()) {
            //prepare deleters
            SuperDao<Category, String>.Deleter deleter = _dataController.getCategoryDao().buildDeleter("id", true);
            // Link tables are keyed on categoryId, so each delete removes all issue and title
            // links of that category at once.
            SuperDao<CategoryIssue, String>.Deleter categoryIssueDeleter = _dataController.getCategoryIssueDao().buildDeleter("categoryId", true);
            SuperDao<CategoryTitle, String>.Deleter categoryTitleDeleter = _dataController.getCategoryTitleDao().buildDeleter("categoryId", true);

            try {
                if (null == deleter || null == categoryIssueDeleter || null == categoryTitleDeleter) {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

                // Each category id is queued on all three deleters before any commit runs.
                for (Category categoryToRemove : categoryToDeleteList) {
                    deleter.delete(categoryToRemove.getId());
                    categoryIssueDeleter.delete(categoryToRemove.getId());
                    categoryTitleDeleter.delete(categoryToRemove.getId());
                }

                // Commits run in the order categories, issue links, title links. A failure in one
                // skips the later ones, and the exception is only printed.
                deleter.commit();
                categoryIssueDeleter.commit();
                categoryTitleDeleter.commit();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Deletes all root categories (categories without parent) of the database
     * together with their children
     */
    private void deleteAllRootCategories() {
        // Root categories are those whose categoryParentId is null; only the id column is
        // projected.
        List<Category> allRootCategoryInDatabase = _dataController.getCategoryDao().queryIsNullWithProjection("categoryParentId", new Long(0), "id");
        deleteCategoriesAndChildren(allRootCategoryInDatabase);
    }


    /**
     * Keeps the root categories present in reponseData and removes the others together with their
     * subtrees.
     */
    private void deleteNonPresentRootCategories(@NonNull List<Category> reponseData) {
        List<Category> allRootCategoryInDatabase = _dataController.getCategoryDao().queryIsNullWithProjection("categoryParentId", new Long(0), "id");
        List<Category> allCategoryToRemove = new ArrayList<Category>();
        for (Category c : allRootCategoryInDatabase) {
            // Membership is tested through contains, so it relies on Category equality, and each
            // stored root is compared against every response entry.
            if (!reponseData.contains(c)) {
                allCategoryToRemove.add(c);
            }
        }

        deleteCategoriesAndChildren(allCategoryToRemove);
    }


    private void deleteNonPresentCategoriesOfParent(@NonNull List<Category> reponseData, String parentId) {
        // Stored children of parentId are loaded by categoryParentId and projected to id. Any
        // child not in reponseData is removed with its subtree.
        List<Category> allCategoriesInDatabase = _dataController.getCategoryDao().queryEqualWithProjection("categoryParentId", parentId, "id");
        List<Category> allCategoryToRemove = new ArrayList<Category>();
        for (Category c : allCategoriesInDatabase) {
            if (!reponseData.contains(c)) {
                allCategoryToRemove.add(c);
            }
        }

        deleteCategoriesAndChildren(allCategoryToRemove);
    }


    /**
     * Deletes a list of categories and, recursively, their descendants. For categories that have
     * items but no subcategories, their issue and title links are removed too.
     */
    private void deleteCategoriesAndChildren(@NonNull List<Category> list) {
        //prepare deleters
        SuperDao<Category, String>.Deleter deleter = _dataController.getCategoryDao().buildDeleter("id", true);
        try {
            if (null == deleter) {
                throw new RuntimeException("Couldn't create the deleter, :(");
            }

            List<Category> toDelete = new ArrayList<Category>();
            List<Category> toDeleteLinks = new ArrayList<Category>();

            // Each category is queued for deletion, then exactly one branch applies. If it has
            // subcategories, they are collected for a recursive pass; otherwise its links are
            // queued when itemsCount is positive. A category with both subcategories and items
            // only takes the first branch.
            for (Category categoryParent : list) {
                deleter.delete(categoryParent.getId());

                //Does this category have subcategories ?
                if (categoryParent.getSubcategoriesCount() > 0) {
                    // Children are loaded from the database by parent id. They are deleted on the
                    // next recursion level, and their own children on the level after that.
                    toDelete.addAll(getSubcategoriesIdsForCategoryFromDatabase(categoryParent.getId(), 0));
                } else
                //Does this category have items ?
                if (categoryParent.getItemsCount() > 0) {
                    toDeleteLinks.add(categoryParent);
                }
            }

            //These categories have subcategories, we should delete them with the same method
            if (!toDelete.isEmpty()) {
                // The recursion finishes before this level's deleter commits, so children are
                // removed before their parents. For a three-level tree, the leaves commit first,
                // then the middle level, then the roots.
                deleteCategoriesAndChildren(toDelete);
            }
            //These categories have items, we delete the links
            if (!toDeleteLinks.isEmpty()) {
                deleteLinksForCategories(toDeleteLinks);
            }

            // If anything above throws, this commit is skipped and none of this level's queued
            // deletes are applied.
            deleter.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Deletes the links from this category to its items
     * but does not delete the category itself
     *
     * @param category a category
     */
    private void deleteLinksForCategory(@NonNull Category category) {
        // These deletes run immediately rather than in a batch; a null category does nothing.
        if (null != category) {
            _dataController.getCategoryIssueDao().delete("categoryId", category.getId());
            _dataController.getCategoryTitleDao().delete("categoryId", category.getId());
        }
    }


    /**
     * Deletes the links from a list of categories to their items (issues and titles)
     * but does not delete the categories themselves
     *
     * @param categories a list of categories
     */
    private void deleteLinksForCategories(@NonNull List<Category> categories) {
        // Null or empty input returns at once without building deleters.
        if (null != categories && !categories.isEmpty()) {
            //prepare deleters
            SuperDao<CategoryIssue, String>.Deleter categoryIssueDeleter = _dataController.getCategoryIssueDao().buildDeleter("categoryId", true);
            SuperDao<CategoryTitle, String>.Deleter categoryTitleDeleter = _dataController.getCategoryTitleDao().buildDeleter("categoryId", true);

            try {
                if (null == categoryIssueDeleter || null == categoryTitleDeleter) {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

                // Both link tables receive the same category id, so no link of that category is
                // left in either table.
                for (Category category : categories) {
                    categoryIssueDeleter.delete(category.getId());
                    categoryTitleDeleter.delete(category.getId());
                }

                // Issue links commit before title links; if the first commit throws, the second is
                // skipped.
                categoryIssueDeleter.commit();
                categoryTitleDeleter.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /* ******************************* IssueInfo -> Issue ************************************* */

    @Nullable
    private Issue updateIssueInDatabase(@NonNull Title title, @Nullable IssueInfo issueInfo) {
        Issue issueToReturn = null;

        // A null issueInfo returns null. Otherwise the single info goes through the list path with
        // cleanup requested, and the first saved issue is returned, or null if none was produced.
        if (null != issueInfo) {
            //Transform issue info to issue
            List<IssueInfo> inputList = new ArrayList<IssueInfo>();
            inputList.add(issueInfo);
            List<Issue> issues = updateIssuesInDatabase(title, inputList, true);
            if (!issues.isEmpty()) {
                issueToReturn = issues.get(0);
            }
        }
        return issueToReturn;
    }


    /**
     * Saves the list of issue infos to issues in the database,
     * get their skus and remove their possible differences with the issues joined to the title tuple
     *
     * @param title               the title linked to the issue infos
     * @param issueInfoList       the issue info list
     * @param shouldCleanupIssues not used, issues are always cleaned up
     * @return the list of updated issues
     */
    @NonNull
    private List<Issue> updateIssuesInDatabase(@NonNull Title title, @Nullable List<IssueInfo> issueInfoList, boolean shouldCleanupIssues) {
        List<Issue> issuesToSave;

        // For null or empty input, an empty mutable list is returned and the database is
        // untouched.
        if (null != issueInfoList && !issueInfoList.isEmpty()) {
            // The transformer splits the infos into issues, sources and the product ids whose SKUs
            // need refreshing. transform must run before its getters are read.
            IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(title, issueInfoList);
            issueInfosToIssuesTransformer.transform();

            issuesToSave = issueInfosToIssuesTransformer.getIssuesToSave();
            List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();

            // Blocks for up to MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS, so
            // this whole method must not run on the main thread.
            List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
            // SKUs are attached to the in-memory issues before saving, so they are written
            // together with them.
            updateSkusForIssues(skuList, issuesToSave);


            // Cleanup is always requested here, so stored rows for these issue ids are deleted
            // before the new ones are saved.
            saveIssuesAndSources(issueInfoList, true, issuesToSave, sourcesToSave);
        } else {
            issuesToSave = new ArrayList<Issue>();
        }

        return issuesToSave;
    }


    /**
     * This is used to get the sku of products
     * This method blocks while waiting for the result and must be launched in a background thread
     *
     * @param productIdList The product id list
     * @return the retrieved skus
     */
    @NonNull
    private List<Sku> requestSkusInternal(List<String> productIdList) {
        final List<Sku> resultList = new ArrayList<Sku>();

        // Without a SKU module, or with no ids, nothing is requested and the empty list is
        // returned.
        if (_skuModule != null && productIdList != null && productIdList.size() > 0) {
            // A local monitor and flag bridge the asynchronous callback into this blocking call.
            final Object dbLock = new Object();
            final AtomicBoolean skusUpdated = new AtomicBoolean(false);
            _skuModule.retrieveSkuList(productIdList, 2, new Callback<List<Sku>>() {
                @Override
                public void callback(@Nullable List<Sku> result, int outputFlags, @NonNull ConnectionError error) {
                    // A null result adds nothing; the error argument is not inspected.
                    if (result != null) {
                        resultList.addAll(result);
                    }
                    // The flag is set under the lock, so the waiting thread cannot miss the
                    // notification.
                    synchronized (dbLock) {
                        skusUpdated.set(true);
                        dbLock.notify();
                    }
                }
            });

            //Wait for the result
            synchronized (dbLock) {
                try {
                    // If the callback has already run, the wait is skipped. Otherwise the thread
                    // waits at most 5000 ms and returns whatever SKUs have arrived by then.
                    if (!skusUpdated.get()) {
                        dbLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is printed, and the method returns with the SKUs gathered so
                    // far.
                    e.printStackTrace();
                }
            }
        }
        return resultList;
    }


    private void updateSkusForProducts(List<Sku> skuList, List<Product> productListToUpdate) {
        // Each retrieved SKU replaces the SKU of every product whose current SKU has the same
        // product id; products without a SKU are left alone. With SKUs for A and B and products
        // holding A, A and C, both A products are updated and C keeps its SKU.
        if (skuList != null) {
            for (Sku sku : skuList) {
                if (sku != null && !TextUtils.isEmpty(sku.getProductId())) {
                    for (Product product : productListToUpdate) {
                        if (product.getSku() != null && sku.getProductId().equals(product.getSku().getProductId())) {
                            product.setSku(sku);
                        }
                    }
                }
            }
        }
    }


    /**
     * Same matching as updateSkusForProducts, applied to issues: a product id shared by several
     * issues updates all of them.
     */
    private void updateSkusForIssues(List<Sku> skuList, List<Issue> issueListToUpdate) {
        if (skuList != null) {
            for (Sku sku : skuList) {
                if (sku != null && !TextUtils.isEmpty(sku.getProductId())) {
                    for (Issue issue : issueListToUpdate) {
                        if (issue.getSku() != null && sku.getProductId().equals(issue.getSku().getProductId())) {
                            issue.setSku(sku);
                        }
                    }
                }
            }
        }
    }


    /**
     * Sources of the infos are cleared first, then the issue rows, so the saves that follow insert
     * fresh data rather than mixing it with stale rows.
     */
    private void saveIssuesAndSources(List<IssueInfo> issueInfoList, boolean shouldCleanupIssues, List<Issue> issuesToSave, List<Source> sourcesToSave) {
        //Clear the differences with the possible sources of the issue that is already in the database
        clearDifferencesForSources(issueInfoList);
        if (shouldCleanupIssues) {
            clearDifferencesForIssues(issuesToSave);
        }
        saveIssues(issuesToSave);
        saveSources(sourcesToSave);

        // After saving, each issue without a sources collection gets an empty foreign collection,
        // so later reads of getForeignSources return a collection instead of null.
        for (Issue currentIssue : issuesToSave) {
            //Initialize the sources foreign list, even if it's empty
            if (currentIssue.getForeignSources() == null) {
                _dataController.getIssueDao().assignEmptyForeignCollection(currentIssue, "sources");
            }
        }

    }



    /* ******************************* ConnectionInfo -> Object ************************************* */

    /**
     * Returns the stored Title with the id of the given TitleInfo,
     * or a new Title built from the TitleInfo if none is found
     *
     * @param titleInfo the TitleInfo to process
     * @return the Title
     */
    protected Title transformTitleInfoToTitle(TitleInfo titleInfo) {
        // A stored title is returned as is, without merging titleInfo's fields into it. Updated
        // data therefore only reaches titles that are not yet stored.
        Title outTitle = null;
        String setId = titleInfo.getId();
        Title cachedTitle = getTitleWithId(setId);
        if (null == cachedTitle) {
            outTitle = Title.getTitleFromTitleInfo(titleInfo);
        } else {
            outTitle = cachedTitle;
        }
        return outTitle;
    }


    /**
     * Transform a list of TitleInfo to a list of Title
     *
     * @param titleInfoList TitleInfo list
     * @return Title list
     */
    protected List<Title> transformTitleInfoToTitle(List<TitleInfo> titleInfoList) {
        List<Title> tmpList = new ArrayList<Title>();

        // Null or empty input gives an empty list; output order follows input order.
        if (titleInfoList != null && !titleInfoList.isEmpty()) {

            for (TitleInfo t : titleInfoList) {
                tmpList.add(transformTitleInfoToTitle(t));
            }

        }

        return tmpList;
    }



    /* ********************************************************************************************* */
    /* ********************************** Methods for the projects titles *************************** */
    /* ********************************************************************************************* */


    @NonNull
    private List<Title> updateTitlesInDatabase(List<TitleInfo> arrayList) {
        // Product ids whose SKUs are fetched, gathered from every product and subscription
        // product. Duplicates are kept.
        List<String> skuProducts = new ArrayList<String>();

        if (!DONT_REQUEST_USER_SUBSCRIPTIONS && MULTIPLE_TITLES_SUBSCRIPTIONS) {
            // Get applicationUser's subscriptions
            requestApplicationUserSubscriptions();
        }

        List<Title> titlesToSave = new ArrayList<Title>();
        List<TitleProduct> titlesProducts = new ArrayList<TitleProduct>();
        // A set, so a product reached from several titles is saved once, as judged by Product
        // equality.
        Set<Product> productsToSave = new HashSet<Product>();
        Product parentSubscriptionProduct;
        Product subscriptionProduct;

        for (TitleInfo titleInfo : arrayList) {
            // A fresh Title is built from each info, unlike transformTitleInfoToTitle, which
            // reuses stored titles.
            Title title = Title.getTitleFromTitleInfo(titleInfo);

            // Store products into the Titles
            for (ProductInfo productInfo : titleInfo.getProducts()) {

                //If the product is already in database, let's update it with the new data
                parentSubscriptionProduct = getProductWithId(productInfo.getProductId());
                // A product already stored is updated in place; otherwise a new one is built from
                // the info.
                if (parentSubscriptionProduct == null) {
                    parentSubscriptionProduct = Product.getProductFromProductInfo(productInfo);
                } else {
                    parentSubscriptionProduct.updateProductFromProductInfo(productInfo);
                }

                if (!TextUtils.isEmpty(productInfo.getSku())) {
                    skuProducts.add(productInfo.getSku());
                }

                productsToSave.add(parentSubscriptionProduct);
                // Each title–product pair is recorded for the link table, which is rewritten after
                // the titles are saved.
                titlesProducts.add(new TitleProduct(title, parentSubscriptionProduct));

                //Add child products if they're available
                if (null != productInfo.getSubscriptionProducts()) {
                    // Child subscription products get the same load-or-create treatment and are
                    // tied to their parent through setSubscriptionFamily.
                    for (ProductInfo productInfoSubscription : productInfo.getSubscriptionProducts()) {

                        //If the product is already in database, let's update it with the new data
                        subscriptionProduct = getProductWithId(productInfoSubscription.getProductId());
                        if (subscriptionProduct == null) {
                            subscriptionProduct = Product.getProductFromProductInfo(productInfoSubscription);
                        } else {
                            subscriptionProduct.updateProductFromProductInfo(productInfoSubscription);
                        }

                        if (!TextUtils.isEmpty(productInfoSubscription.getSku())) {
                            skuProducts.add(productInfoSubscription.getSku());
                        }

                        subscriptionProduct.setSubscriptionFamily(parentSubscriptionProduct);
                        productsToSave.add(subscriptionProduct);
                        titlesProducts.add(new TitleProduct(title, subscriptionProduct));
                    }
                }

            }


            // Store the title and possibly request its issues
            if (null != title && null != title.getId()) {
                // Titles with a null id are left out of titlesToSave and are not saved, but their
                // products were already queued for saving above.
                titlesToSave.add(title);
                //Should we update the issues list for this title ?
                if (!UPDATED_ONLY_TITLES && title.getId() != null) {
                    // Runs only when UPDATED_ONLY_TITLES is false. The listener reports an update
                    // when issues arrive, NoIssuesError when the list is empty, and otherwise
                    // passes the connection error on.
                    requestIssuesForTitleWithId(title.getId(), new KioskKitIssuesListener() {
                        @Override
                        public void onIssuesUpdated(Title title, List<Issue> issueList, ConnectionError error) {
                            if (ConnectionError.isSuccess(error)) {
                                if (issueList.size() != 0) {
                                    performIssueListUpdated();
                                } else {
                                    performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                                }
                            } else {
                                performError(error);
                            }
                        }
                    });
                }

                if (!DONT_REQUEST_USER_SUBSCRIPTIONS && !MULTIPLE_TITLES_SUBSCRIPTIONS) {
                    // Get applicationUser's subscriptions
                    final String titleId = title.getId();
                    requestUserSubscriptionsForTitleId(titleId);
                }

            }
        }

        // One blocking SKU request covers all titles; it is made after the loop, so the wait
        // happens only once.
        List<Sku> skuList = requestSkusInternal(skuProducts);
        updateSkusForProducts(skuList, new ArrayList<Product>(productsToSave));
        // Products are saved before titles and links, so the links written below refer to stored
        // rows.
        saveProducts(new ArrayList<Product>(productsToSave), true);
        saveTitles(titlesToSave);


        // delete old links titles/products
        deleteTitleProductsLinks(titlesToSave);

        // add links between titles and products in database
        saveTitlesProducts(titlesProducts);

        // Runs after the new links are saved. The returned count is used only for logging.
        int nOfDeleteItem = deleteAutoProducts();
        if (LOG_ENABLE) {
            Log.e("KioskKitController", " autoProduct deletion : " + nOfDeleteItem);
        }


        // An empty input list is reported as NoTitlesError, even though the saves above ran with
        // nothing; any other size notifies that titles were updated.
        if (arrayList.size() == 0) {
            performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoTitlesError));
        } else {
            performTitlesUpdated();
        }

        // send the pending subscription purchases
        try {

            // Each pending subscription purchase is handed to executeDPConnectionTask as its own
            // task; this loop only schedules them.
            for (final PurchaseData subscriptionPurchased : loadSubscriptionsPurchasing()) {

                Runnable task = new Runnable() {


                    @Override
                    public void run() {

                        // Each task builds its own listener, with a null argument, to handle the
                        // result of adding the subscription.
                        final OnSubscriptionAddedListener onSubscriptionAddedListener = createOnSubscriptionAddedListener(null);

                        //Send subscription to endpoint
                        _connectionHelper.addSubscriptionToCurrentAccount(subscriptionPurchased.getSubscriptionId(), subscriptionPurchased.getTitleId(), subscriptionPurchased.getReceipJson(), subscriptionPurchased.getSignature(), subscriptionPurchased.getApiVersion(), subscriptionPurchased.isSandboxMode(), onSubscriptionAddedListener);
                    }
                };

                executeDPConnectionTask(task);

            }
        } catch (Exception e) {
            e.printStackTrace();
            // If reading the pending list or scheduling any task throws, the stored pending
            // purchases are cleared.
            clearSuscriptionsPurchasing();
        }

        // Returns the titles that had a non-null id, in input order.
        return titlesToSave;
    }


    //region Title Methods
    private void saveTitle(@Nullable final Title title) {
            // Takes the same lock as the other save methods so a title write cannot interleave
            // with a batch of product or link writes.
            synchronized (_dataController) {
                _dataController.getTitleDao().createOrUpdate(title);
            }
    }


    /**
     * Batch form with no emptiness check of its own; the sync callers only invoke it when they
     * have something to save.
     */
    private void saveTitles(@Nullable final List<Title> titles) {
            synchronized (_dataController) {
                _dataController.getTitleDao().createOrUpdate(titles);
            }
    }


    /**
     * Cascades from the leaves up: every issue of the title, then its title-product links, then
     * the title row. The compound &= always evaluates its right side, so a failing step does not
     * stop later deletions; the result is just true only if every step reported success.
     */
    private boolean deleteTitle(final Title toRemove) {
        boolean result = true;
        List<Issue> issuesToDelete = toRemove.getIssues();
        for (Issue i : issuesToDelete) {
            result &= deleteIssueAndLinks(i);
        }
        result &= deleteTitleProductsLinks(toRemove);

        // The row delete counts as success only when at least one row whose id matches was
        // removed.
        return (result &= _dataController.getTitleDao().delete("id",toRemove.getId()) > 0);
    }


    @NonNull
    public List<Title> getTitles(final Long limit, final Long offset) {
        // Limit and offset are handed straight to the DAO without checks.
        return _dataController.getTitleDao().fetchAll(limit, offset);
    }


    public List<Title> getTitles() {
        return _dataController.getTitleDao().fetchAll();
    }


    public List<Title> getTitlesSortedByName(final boolean ascending) {
        // Passing null conditions means no filter, so this returns every title ordered on the name
        // column.
        return getTitlesWithConditions(null, ascending);
    }


    @NonNull
    public List<Title> getTitlesWithConditions(@Nullable final HashMap<String, Object> equalConditions, final boolean ascending) {
        // Each map entry is a column name and the value it must equal. The -1 pair for limit and
        // offset is the same pair the no-argument getTitlesWithPurchases() forwards.
        return _dataController.getTitleDao().query(equalConditions,"name", ascending, -1l, -1l);
    }


    public Title getTitleWithId(@NonNull String titleId) {
        Title title = null;
        // A null or empty id returns null without touching the database; otherwise the first row
        // with that id is returned.
        if (!TextUtils.isEmpty(titleId)) {
            List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);
            if (titles.size() > 0) {
                title = titles.get(0);
            }
        }
        return title;
    }


    public List<Title> getTitlesWithIDs(@NonNull List<String> titleIDs) {
        List<Title> titles = new ArrayList<>();
        // Always returns a fresh list and never null; an empty or null id list skips the query and
        // yields an empty result.
        if (titleIDs != null && !titleIDs.isEmpty()) {
            titles.addAll(_dataController.getTitleDao().query("id", titleIDs, "name", false, null));
        }

        return titles;
    }


    @NonNull
    public List<Title> getTitlesWithPurchases() {
        return getTitlesWithPurchases(-1l, -1l);
    }


    @NonNull
    public List<Title> getTitlesWithPurchases(final Long limit, final Long offset) {
        // Two steps: collect the distinct titleBundleId values of issues flagged acquired, then
        // load titles whose id is in that list. Example: issues A (title T1, acquired), B (T1,
        // acquired) and C (T2, not acquired) give [T1], so only T1 comes back.
        HashMap<String, Object> equalCond = new HashMap<>();
        equalCond.put("acquired", true);

        List<String> titleIds = _dataController.getIssueDao().querySelectDistinctRawAnd("titleBundleId", equalCond, null, true);
        return _dataController.getTitleDao().query("id", titleIds, null, limit, offset);
    }


    /**
     * Full sync against the server list. Example: stored {T1, T2} and incoming {T1, T3} rebuild T1
     * from its info and save it, and delete T2 with its issues and links; T3 is not inserted
     * because only stored titles are visited.
     */
    private void clearDifferencesForTitles(@NonNull List<TitleInfo> newTitles) {
        HashMap<String, TitleInfo> newTitlesMap = new HashMap<>();
        List<Title> currentTitles = getTitles();
        List<Title> titlesToDelete = new ArrayList<>();
        List<Title> titlesToSave = new ArrayList<>();

        for (TitleInfo newTitle : newTitles) {
            // With duplicate ids in the incoming list, the later entry overwrites the earlier one
            // in the map.
            newTitlesMap.put(newTitle.getId(), newTitle);
        }

        for (Title currentTitle : currentTitles) {
            if (newTitlesMap.containsKey(currentTitle.getId())) {
                titlesToSave.add(Title.getTitleFromTitleInfo(newTitlesMap.get(currentTitle.getId())));
            } else {
                titlesToDelete.add(currentTitle);
            }
        }

        //save all, those who exist will be updated
        if(!titlesToSave.isEmpty()) {
            // Saves run before deletes, and createOrUpdate rewrites the rows that already exist.
            saveTitles(titlesToSave);
        }
       //delete those who should be
        for (Title title : titlesToDelete) {
            // The success flag from deleteTitle is discarded, so a partially failed cascade is not
            // reported to the caller.
            deleteTitle(title);
        }

        if (LOG_ENABLE) {
            Log.d("KioskKitController", "Title update : " + titlesToSave.size() + " updated, " + titlesToDelete.size() + " removed.");
        }
    }


    /**
     * Same matching as clearDifferencesForTitles but it never deletes and never inserts: it only
     * refreshes stored titles that also appear in the incoming list.
     */
    private void updateTitles(@NonNull List<TitleInfo> newTitles) {
        HashMap<String, TitleInfo> newTitlesMap = new HashMap<>();
        List<Title> currentTitles = getTitles();
        List<Title> titlesToSave = new ArrayList<>();

        for (TitleInfo newTitle : newTitles) {
            newTitlesMap.put(newTitle.getId(), newTitle);
        }

        for (Title currentTitle : currentTitles) {
            if (newTitlesMap.containsKey(currentTitle.getId())) {
                titlesToSave.add(Title.getTitleFromTitleInfo(newTitlesMap.get(currentTitle.getId())));
            }
        }

        //save all, those who exist will be updated
        if (!titlesToSave.isEmpty()) {
            saveTitles(titlesToSave);
        }

        if (LOG_ENABLE) {
            Log.d("KioskKitController", "Title update : " + titlesToSave.size() + " updated.");
        }
    }

    //endregion

    //region Product methods
    protected final void saveProduct(@Nullable final Product product) {
        // Defaults to overwriting the stored subscribed flag with whatever the product carries.
        saveProduct(product, false);
    }


    protected final void saveProduct(@Nullable final Product product, boolean keepSubscribedInfos) {
        // Nothing is written when the product is null, its interval is null, or its interval is
        // exactly "Unlimited"; contentEquals is case-sensitive, so "unlimited" is saved.
        if (product != null && product.getSubscriptionInterval() != null) {
            if (!product.getSubscriptionInterval().contentEquals("Unlimited") ) {
                // A product arriving unsubscribed inherits the stored flag, so a refresh cannot
                // clear a subscription; one arriving subscribed keeps true.
                if (keepSubscribedInfos && !product.isSubscribed()) {
                    // The stored-product lookup runs before the lock is taken; only the writes are
                    // serialized.
                    Product oldProduct = getProductWithId(product.getId());
                    if (oldProduct != null) {
                        product.setSubscribed(oldProduct.isSubscribed());
                    }
                }
                synchronized (_dataController) {
                    // The SKU is written before the product inside the same lock so the product
                    // row is never stored without its SKU row.
                    if (product.getSku() != null) {
                        _dataController.getSkuDao().createOrUpdate(product.getSku());
                    }
                    _dataController.getProductDao().createOrUpdate(product);
                }
            }
        }
    }


    protected final void saveProducts(@Nullable final List<Product> products) {
        saveProducts(products, false);
    }


    /**
     * Unlike the single-product form, SKUs are collected for every product, including those
     * dropped for a null or "Unlimited" interval, so those SKUs are still written.
     */
    protected final void saveProducts(@Nullable final List<Product> products, boolean keepSubscribedInfos) {
        if (products != null && !products.isEmpty()) {
            List<Product> productsToSave = new ArrayList<>();
            List<Sku> skuToSave = new ArrayList<>();
            for (final Product product : products) {
                if (product.getSubscriptionInterval() != null) {
                    if (!product.getSubscriptionInterval().contentEquals("Unlimited") ) {
                        productsToSave.add(product);
                    }
                }
                if (product.getSku() != null) {
                    skuToSave.add(product.getSku());
                }
            }
            synchronized (_dataController) {
                if (!skuToSave.isEmpty()) {
                    _dataController.getSkuDao().createOrUpdate(skuToSave);
                }
                if (keepSubscribedInfos) {
                    // Instead of a per-product lookup, the keep-subscribed case hands the whole
                    // batch to the DAO together with a KeepProductSubscribedValueTrigger.
                    _dataController.getProductDao().createOrUpdate(productsToSave, new KeepProductSubscribedValueTrigger());
                } else {
                    _dataController.getProductDao().createOrUpdate(productsToSave);
                }
            }
        }
    }


    private boolean deleteProduct(@Nullable Product toRemove) {
        List<Product> allToRemoved = new ArrayList<>();
        // A null product becomes an empty list, which is passed on unchanged.
        if (toRemove != null) {
            allToRemoved.add(toRemove);
        }
        return deleteProducts(allToRemoved);
    }


    /**
     * Every product must have a SKU, since its product id is read without a null check.
     * Subscriptions are deleted recursively, depth first, before this level's links and rows. Each
     * DAO count only has to exceed -1, so deleting zero rows still counts as success.
     */
    public boolean deleteProducts(List<Product> allToRemoved) {
        boolean success = true;
        boolean result = true;
        List<String> toRemoveIDs = new ArrayList<>();
        List<String> toRemoveSku = new ArrayList<>();
        List <Product> subProducts;

        for (Product product : allToRemoved) {
            toRemoveIDs.add(product.getId());
            toRemoveSku.add(product.getSku().getProductId());
            if (product.getSubscriptions() != null) {
                // Copies the subscriptions before recursing so the list being walked is not the
                // one the nested deletions touch.
                subProducts = new ArrayList<>(product.getSubscriptions());
                if (subProducts != null && !subProducts.isEmpty()) {
                    result &= deleteProducts(subProducts);
                }
            }
        }

        // Links are removed twice, once matched on the SKU product ids and once on the product
        // list itself.
        result &= _dataController.getTitleProductDao().delete("productId", toRemoveSku, null, null) > -1;
        result &= _dataController.getTitleProductDao().delete("productId", allToRemoved, null, null) > -1;
        success = _dataController.getProductDao().delete("id", toRemoveIDs, null, null) > -1;

        return result & success;
    }


    public List<Product> getAllSubscribedProducts() {
        // Matches the stored flag only; it does not consult the user data id list.
        return _dataController.getProductDao().queryEqual("isSubscribed", true);
    }


    private int deleteAutoProducts () {
        // Returns the row count the DAO reports for ids starting with "auto".
        return _dataController.getProductDao().deleteBeginWith("id", "auto");
    }


    public List<Product> getAllProducts() {
        return _dataController.getProductDao().fetchAll();
    }


    /**
     * Get the product using its id
     */
    public Product getProductWithId(@NonNull String productId) {
        Product product = null;
        // A null or empty id returns null without a query; otherwise the first match by id is
        // returned.
        if (!TextUtils.isEmpty(productId)) {
            List<Product> products = _dataController.getProductDao().queryEqual("id", productId);
            if (products.size() > 0) {
                product = products.get(0);
            }
        }
        return product;
    }


    /**
     * Get the product which is associated to a type of issue
     */
    public Product getProductWithTypeOfIssue(@NonNull String typeOfIssue) {
        HashMap<String, Object> equalCond = new HashMap<>();
        equalCond.put("typeOfIssue", typeOfIssue);
        // Sorted by id ascending with a limit of 1, so with several matches the lowest id wins; an
        // empty or null result yields null.
        List<Product> products = _dataController.getProductDao().query(equalCond,"id", true, Long.valueOf(1), Long.valueOf(-1));
        return (products != null && !products.isEmpty()) ? products.get(0) : null;
    }


    public boolean hasSubscriptions() {
        HashMap<String, Object> equalsCondition = new HashMap<>();
        equalsCondition.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
        HashMap<String, Object> notEqualsCondition = new HashMap<>();
        notEqualsCondition.put("subscriptionInterval", null);
        notEqualsCondition.put("subscriptionInterval", "unlimited");
        // True when at least one subscription-kind product passes the not-equal filter built from
        // the map.
        return _dataController.getProductDao().countQuery(equalsCondition, notEqualsCondition) > 0;
    }


    /**
     * Get all subscriptions products that existing
     */
    public List<Product> getSubscriptions() {
        HashMap<String, Object> equalsCondition = new HashMap<>();
        equalsCondition.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
        HashMap<String, Object> notEqualsCondition = new HashMap<>();
        notEqualsCondition.put("subscriptionInterval", null);
        notEqualsCondition.put("subscriptionInterval", "unlimited");
        // Uses the same filters as hasSubscriptions, so a true answer there matches a non-empty
        // list here.
        return _dataController.getProductDao().query(equalsCondition, notEqualsCondition, "id", true, -1l, -1l);
    }


    /**
     * Get all subscriptions products that are available for user
     */
    public List<Product> getAvailableSubscriptions() {
        List<Product> subscriptions = getSubscriptions();
        // A null result is replaced so callers always get a list.
        if (subscriptions == null) {
            subscriptions = new ArrayList<>();
        }
        // Testers see every subscription; everyone else loses entries with an empty or null price.
        // Example: [P1 "2.99", P2 ""] gives [P1] for a non-tester and both for a tester.
        if (!isTester()) {
            Product product;
            Iterator<Product> iterator = subscriptions.iterator();
            while(iterator.hasNext()) {
                product = iterator.next();
                if (TextUtils.isEmpty(product.getPrice())) {
                    iterator.remove();
                }
            }
        }
        return subscriptions;
    }


    /**
     * Return true if the user is subscribed to any subscription.
     */
    public boolean isSubscribed() {
        HashMap<String, Object> equalsCondition = new HashMap<>();
        equalsCondition.put("isSubscribed", true);
        // No not-equal conditions, so any product flagged subscribed, of any kind, makes this
        // true.
        return _dataController.getProductDao().countQuery(equalsCondition, null) > 0;
    }


    /**
     * Every incoming product is marked subscribed. A known id takes the stored family; an unknown
     * id borrows the family of a stored product with the same non-empty label, or gets a new
     * subscribed family with an auto id and that label. Each id is appended to the user data at
     * most once, but the user data is not persisted here.
     */
    private void updateProductsInDatabase(List<Product> subscribedProductList) {
        List<Product> productsToSave = new ArrayList<>();
        HashMap<String, Product> allProductsMap = new HashMap<>();
        List<Product> allProductsList = getAllProducts();
        for (Product currentProduct : allProductsList) {
            allProductsMap.put(currentProduct.getId(), currentProduct);
        }

        for (Product productInfoProduct : subscribedProductList) {
            productInfoProduct.setSubscribed(true);
            if (allProductsMap.containsKey(productInfoProduct.getId())) {
                productInfoProduct.setSubscriptionFamily(allProductsMap.get(productInfoProduct.getId()).getSubscriptionFamily());
                productsToSave.add(productInfoProduct);
                // The contains check keeps the subscribed id list free of duplicates.
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(productInfoProduct.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(productInfoProduct.getId());
                }
            } else {
                boolean found = false;
                // HashMap key order is unspecified, so when several stored products share the
                // label, which family is copied is not fixed.
                for (String titleProductsMapKey : allProductsMap.keySet()) {
                    Product titleProduct = allProductsMap.get(titleProductsMapKey);
                    if (!TextUtils.isEmpty(titleProduct.getLabel()) && !TextUtils.isEmpty(productInfoProduct.getLabel())
                            && titleProduct.getLabel().contentEquals(productInfoProduct.getLabel())) {
                        productInfoProduct.setSubscriptionFamily(titleProduct.getSubscriptionFamily());
                        found = true;
                        break;
                    }

                }

                // The new family only exists as a reference on the incoming product; no separate
                // save of it happens in this method.
                if (!found) {
                    Product newFamily = new Product();
                    newFamily.setId(Product.getAutoId());
                    newFamily.setKind(ConnectionGlobals.ProductKind.Subscription);
                    newFamily.setSubscribed(true);
                    newFamily.setLabel(productInfoProduct.getLabel());
                    productInfoProduct.setSubscriptionFamily(newFamily);
                }
                productsToSave.add(productInfoProduct);
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(productInfoProduct.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(productInfoProduct.getId());
                }
            }
        }

        saveProducts(productsToSave, false);
    }


    /**
     * Loads the stored product or starts a blank one, overlays the server info and forces the
     * flag; the caller is responsible for saving it.
     */
    private Product updateProduct(ProductInfo productInfo, boolean isSubscribed) {
        Product product = getProductWithId(productInfo.getProductId());
        if (product == null) {
            product = new Product();
        }
        product.updateProductFromProductInfo(productInfo);
        product.setSubscribed(isSubscribed);
        return product;
    }


    /**
     * Removes every id of the first list, adds the ids of the second, then persists. Example:
     * stored ids [P1, P2, X], all [P1, P2], user [P2] give [X, P2].
     */
    private void updateUserProductsInUserData(List<Product> allCurrentTitleProducts, List<Product> userCurrentTitleProducts) {
        if (allCurrentTitleProducts != null && !allCurrentTitleProducts.isEmpty()) {
            for (Product subscription : allCurrentTitleProducts) {
                _connectionHelper.getUserData().getSubscribedProducts().remove(subscription.getId());
            }
        }
        if (userCurrentTitleProducts != null && !userCurrentTitleProducts.isEmpty()) {
            for (Product userSubscription : userCurrentTitleProducts) {
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(userSubscription.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(userSubscription.getId());
                }
            }
        }
        _connectionHelper.getUserData().save();
    }


    /**
     * Every product's subscribed flag is overwritten with fromUserApp, and links are created only
     * when a title is given. It returns the same product objects it saved.
     */
    private List<Product> updateProductsInDatabase(List<Product> products, Title titleAssociated, boolean fromUserApp) {
        List<TitleProduct> titlesProducts = new ArrayList<>();
        List<Product> productsToSave = new ArrayList<>();
        for (Product product : products) {
            product.setSubscribed(fromUserApp);
            productsToSave.add(product);
            if (titleAssociated != null) {
                titlesProducts.add(new TitleProduct(titleAssociated, product));
            }
        }
        saveProducts(productsToSave, false);
        saveTitlesProducts(titlesProducts);
        return productsToSave;
    }

    //endregion

    //region TitleProduct methods
    public final void saveTitlesProducts(@Nullable final List<TitleProduct> titlesProducts) {
        // A null or empty list is a no-op; otherwise the links are written under the shared lock.
        if (titlesProducts != null && !titlesProducts.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getTitleProductDao().createOrUpdate(titlesProducts);
            }
        }
    }


    public List<TitleProduct> getTitlesProducts(final boolean withFamily) {
        List<TitleProduct> titlesProducts = new ArrayList<>();
        // With families, every link row is returned; otherwise only links whose product has a
        // non-null subscribe_family, found through a join.
        if (withFamily) {
            titlesProducts = _dataController.getTitleProductDao().fetchAll();
        } else {
            try {
                QueryBuilder<TitleProduct, String> titleProductQueryBuilder = _dataController.getTitleProductDao().queryBuilder();

                QueryBuilder<Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
                productQueryBuilder.where().isNotNull("subscribe_family");

                titlesProducts = titleProductQueryBuilder.join(productQueryBuilder).query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return titlesProducts;
    }


    public List<Product> getProductFamiliesFromTitle(final String titleID) {
        List<Product> products = new ArrayList<>();

        try {
            QueryBuilder<Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
            QueryBuilder<TitleProduct, String> titleProductStringQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
            titleProductStringQueryBuilder.where().eq("titleId", titleID);

            // Keeps linked products with no subscribe_family whose type is the empty string, which
            // is the opposite family test to getProductsFromTitle.
            productQueryBuilder.where().isNull("subscribe_family").and().eq("type", "");

            List<TitleProduct> titleProducts = titleProductStringQueryBuilder.join(productQueryBuilder).query();
            for (TitleProduct titleProduct : titleProducts) {
                products.add(titleProduct.getProduct());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return products;
    }


    public List<Product> getProductsFromTitle(final String titleID) {
        return getProductsFromTitle(titleID, false);
    }


    public List<Product> getProductsFromTitle(final String titleID, final boolean withFamily) {
        return getProductsFromTitle(titleID, withFamily, false);
    }


    public List<Product> getUserProductsFromTitle(final String titleID) {
        return getUserProductsFromTitle(titleID, false);
    }


    public List<Product> getUserProductsFromTitle(final String titleID, final boolean withFamily) {
        return getProductsFromTitle(titleID, withFamily, true);
    }


    /**
     * Filter combinations: no family and not user gives subscribe_family not null; no family and
     * user adds AND isSubscribed; family and user gives isSubscribed only; family and not user
     * applies no product filter. A query error returns an empty list.
     */
    private List<Product> getProductsFromTitle(final String titleID, final boolean withFamily, final boolean fromUser) {
        List<Product> products = new ArrayList<>();

        try {
            QueryBuilder<Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
            QueryBuilder<TitleProduct, String> titleProductStringQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
            titleProductStringQueryBuilder.where().eq("titleId", titleID);

            if (!withFamily || fromUser) {
                Where<Product, String> productWhere = productQueryBuilder.where();

                if (!withFamily) {
                    productWhere.isNotNull("subscribe_family");
                }
                if (fromUser) {
                    if (!withFamily) {
                        // The and() is needed only when the family clause was already added,
                        // otherwise the Where would start with a dangling conjunction.
                        productWhere.and();
                    }
                    productWhere.eq("isSubscribed", true);
                }

                productQueryBuilder.setWhere(productWhere);
            }

            List<TitleProduct> titleProducts = titleProductStringQueryBuilder.join(productQueryBuilder).query();
            for (TitleProduct titleProduct : titleProducts) {
                products.add(titleProduct.getProduct());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return products;
    }


    public List<Title> getTitleFromProduct(final Product product) {
        List<Title> titles = new ArrayList<>();

        try {
            QueryBuilder<Title, String> titleQueryBuilder = _dataController.getTitleDao().queryBuilder();
            QueryBuilder<TitleProduct, String> titleProductStringQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
            // Link rows for the product's id are joined to titles; a SQLException leaves an empty
            // list.
            titleProductStringQueryBuilder.where().eq("productId", product.getId());

            List<TitleProduct> titleProducts = titleProductStringQueryBuilder.join(titleQueryBuilder).query();
            for (TitleProduct titleProduct : titleProducts) {
                titles.add(titleProduct.getTitle());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return titles;
    }


    public boolean deleteTitleProductsLinks(final Title toRemove) {
        // True only when the DAO reports exactly one link row removed for this title.
        return  1 == _dataController.getTitleProductDao().delete("titleId", toRemove);
    }


    public boolean deleteTitleProductsLinks(final Product toRemove) {
        return  1 == _dataController.getTitleProductDao().delete("productId", toRemove);
    }


    public boolean deleteTitleProductsLinks(final List<Title> allToRemove) {
        boolean res = false;
        // Deletes by titleId in one batch: each title id is queued and the commit applies them
        // together. A null deleter raises inside the try, so it and any other failure print a
        // trace and return false.
        SuperDao<TitleProduct, String>.Deleter deleter = _dataController.getTitleProductDao().buildDeleter("titleId", true);

        try {
            if (deleter == null) {
                throw  new RuntimeException("Couldn't create the deleter, :(");
            } else {
                for (Title title : allToRemove) {
                    deleter.delete(title.getId());
                }
                deleter.commit();
                res = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    //endregion

    //region Source methods
    public List<Source> getAllSources() {
        // Every source sorted by id ascending, with the same -1 limit and offset pair used
        // elsewhere for an unbounded query.
        return _dataController.getSourceDao().query(null,"id", true, Long.valueOf(-1), Long.valueOf(-1));
    }


    protected final void saveSource(@Nullable final Source source) {
        if (source != null) {
            synchronized (_dataController) {
                _dataController.getSourceDao().createOrUpdate(source);
            }
        }
    }


    protected final void saveSources(@Nullable final List<Source> sources) {
        // A null or empty list skips the lock and the write entirely.
        if (sources != null && !sources.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getSourceDao().createOrUpdate(sources);
            }
        }
    }


    public void deleteSources(List<Source> toRemove) {
        // One delete per source, with results ignored and no lock taken, unlike the save methods.
        for (Source current : toRemove) {
            _dataController.getSourceDao().delete("id", current.getId());
        }
    }


    private void clearDifferencesForSources (@Nullable IssueInfo issueInfo) {
        // A null issue info does nothing; otherwise it is wrapped in a one-element list and passed
        // to the list overload.
        if (issueInfo != null) {
            List<IssueInfo> issueInfoList = new ArrayList<>();
            issueInfoList.add(issueInfo);
            clearDifferencesForSources(issueInfoList);
        }
    }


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
        return DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.PHONE ? "phone" : "tablet";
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


    /**
     * Returns the stored categories whose id is in the given set, ordered by the
     * column-to-ascending map passed straight to the DAO. Null and empty ids are dropped first, so
     * {"a", "", null} becomes ["a"]; the set itself must not be null.
     */
    public List<Category> getCategoriesWithIds(@NonNull Set<String> ids, HashMap<String, Boolean> orderByWithColumnNameAndAscending) {
        List<String> idsTmp = new ArrayList<String>();
        for (String id :ids){
            if(id != null && id.length() > 0){
                idsTmp.add(id);
            }
        }

        // The ordering map may be null; it is forwarded unchanged, together with a null final
        // argument.
        List<Category> categories = _dataController.getCategoryDao().query("id", idsTmp, orderByWithColumnNameAndAscending, null);
        return categories;
    }


    @NonNull
    public List<String> getIssuesIdsForCategoryFromDatabase(@Nullable String categoryId, int limit) {
        List<String> issueIds = new ArrayList<String>();
        if (categoryId != null) {
            HashMap<String,Object> equalsCond = new HashMap<String,Object>();
            equalsCond.put("categoryId", categoryId);
            // Fetches at most limit link rows for the category, ordered by issueOrder ascending,
            // with -1 as the final argument.
            List<CategoryIssue> categoryIssueList = _dataController.getCategoryIssueDao().query(equalsCond, "issueOrder", true, (long)limit, -1L);
            // Re-sorts the fetched rows in memory by the ORDER_SORT criterion, ascending, so the
            // output order is decided by the comparator and not only by the database order.
            Collections.sort(categoryIssueList, ComparatorUtil.<CategoryIssue>getComparator(new ComparatorCriteria(CategoryIssueComparator.ORDER_SORT, true)));
            for (CategoryIssue ct : categoryIssueList) {
                // Issues that fail isIssueAvailable are skipped, so the list can be shorter than
                // limit even when the category has more links.
                if (isIssueAvailable(ct.getIssue())) {
                    issueIds.add(ct.getIssue().getId());
                }
            }
        }
        return issueIds;
    }


    @Nullable
    public List<Issue> getIssuesForCategoryFromDatabase(@Nullable String categoryId, int limit) {
        List<Issue> issuesToReturn = null;
        if (categoryId != null) {
            // The ids are looked up with an "id" IN-style query and null ordering, so the order of
            // the returned issues comes from the DAO, not from the sorted id list.
            List<Issue> issues = _dataController.getIssueDao().query("id", getIssuesIdsForCategoryFromDatabase(categoryId, limit), null, null);
            if (issues != null) {
                issuesToReturn = new ArrayList<Issue>();
                for (Issue issue : issues) {
                    if (isIssueAvailable(issue)) {
                        issuesToReturn.add(issue);
                    }
                }
            }
        }
        return issuesToReturn;
    }


    @NonNull
    public List<String> getTitlesIdsForCategoryFromDatabase(@Nullable String categoryId, int limit) {
        List<String> titleIds = new ArrayList<String>();
        if (categoryId != null) {
            // Equality query on categoryId, capped at limit rows; unlike the issue variant, no
            // availability filter is applied afterwards.
            List<CategoryTitle> categoryTitleList = _dataController.getCategoryTitleDao().queryEqual("categoryId", categoryId, (long)limit);

            Collections.sort(categoryTitleList, ComparatorUtil.<CategoryTitle>getComparator(new ComparatorCriteria(CategoryTitleComparator.ORDER_SORT, true)));

            for (CategoryTitle ct : categoryTitleList) {
                titleIds.add(ct.getTitle().getId());
            }
        }
        return titleIds;
    }


    @Nullable
    public List<Title> getTitlesForCategoryFromDatabase(@Nullable String categoryId, int limit) {
        List<Title> titles = null;
        if (categoryId != null) {
            titles = _dataController.getTitleDao().query("id", getTitlesIdsForCategoryFromDatabase(categoryId, limit), null, null);
        }
        return titles;
    }


    @NonNull
    public List<Category> getSubcategoriesForCategoryFromDatabase(@Nullable String categoryId, int limit) {
        List<Category> subcategories = new ArrayList<Category>();
        if (categoryId != null) {
            subcategories = _dataController.getCategoryDao().queryEqual("categoryParentId", categoryId, (long)limit);
        }
        return subcategories;
    }


    @NonNull
    public List<Category> getSubcategoriesIdsForCategoryFromDatabase(@Nullable String categoryId, int limit) {
        List<Category> subcategories = new ArrayList<Category>();
        if (categoryId != null) {
            subcategories = _dataController.getCategoryDao().queryEqualWithProjection("categoryParentId", categoryId, (long)limit, "id");
        }
        return subcategories;
    }


    /**
     * Returns every stored category, with no filter or limit.
     */
    public List<Category> getCategories() {
        return _dataController.getCategoryDao().fetchAll();
    }


    /**
     * Root categories are those whose categoryParentId is null, capped at limit rows.
     */
    public List<Category> getAllRootCategories(int limit) {
        return _dataController.getCategoryDao().queryIsNull("categoryParentId", (long) limit);
    }


    /**
     * Writes one category through createOrUpdate while holding the data controller lock; a null
     * category is ignored.
     */
    protected final void saveCategory(@Nullable final Category category) {
        if (category != null) {
            synchronized(_dataController) {
                _dataController.getCategoryDao().createOrUpdate(category);
            }
        }
    }


    /**
     * Batch write of category-issue link rows under the shared lock; null or empty lists are
     * ignored, so no empty batch reaches the DAO.
     */
    protected final void saveCategoriesIssues(@Nullable final List<CategoryIssue> categoriesIssues) {
        if (categoriesIssues != null && !categoriesIssues.isEmpty()) {
            synchronized(_dataController) {
                _dataController.getCategoryIssueDao().createOrUpdate(categoriesIssues);
            }
        }
    }


    /**
     * Batch write of category-title link rows, with the same null and empty guard and the same
     * lock as the other save methods.
     */
    protected final void saveCategoriesTitles(@Nullable final List<CategoryTitle> categoriesTitles) {
        if (categoriesTitles != null && !categoriesTitles.isEmpty()) {
            synchronized(_dataController) {
                _dataController.getCategoryTitleDao().createOrUpdate(categoriesTitles);
            }
        }
    }


    /**
     * Batch write of categories under the shared lock; it is used by requestAllCategories and
     * requestCategoriesByIDs after their UI handshake.
     */
    protected final void saveCategories(@Nullable final List<Category> categories) {
        if (categories != null && !categories.isEmpty()) {
            synchronized(_dataController) {
                _dataController.getCategoryDao().createOrUpdate(categories);
            }
        }
    }


    /**
     * Returns the stored category with this id, or creates and saves a new one carrying only the
     * id. Later lookups then find it, even though the lookup and the save are two separate steps.
     */
    private Category getOrCreateCategory(final String catId) {
        Category c = getCategoryWithIdFromDatabase(catId);
        if(c == null) {
            c = new Category();
            c.setId(catId);
            saveCategory(c);
        }
        return c;
    }


    /**
     * Sets parentCategory as the parent of every category in the list and returns the parent
     * unchanged, so callers can use it afterwards. Nothing is modified when the parent is null or
     * the list is null or empty.
     */
    private Category assignCategoryParentToSubcategories(Category parentCategory, List<Category> categoriesToSave) {
        if(categoriesToSave != null && !categoriesToSave.isEmpty() && parentCategory != null) {
            for(Category c : categoriesToSave) {
                c.setCategoryParent(parentCategory);
            }
        }
        return parentCategory;
    }


    /**
     * Looks the parent up by id first; if it is not stored, the lookup result is passed on as it
     * is, and the null guard of the other overload leaves the list untouched.
     */
    private Category assignCategoryParentToSubcategories(String parentCategoryId, List<Category> categoriesToSave) {
        return assignCategoryParentToSubcategories(getCategoryWithIdFromDatabase(parentCategoryId), categoriesToSave);
    }


    @NonNull
    protected Category transformCategoryInfoToCategory(@NonNull CategoryInfo ci) {
        Category c = new Category();
        c.setId(ci.getCategoryId());
        c.setName(ci.getName());
        c.setDescription(ci.getDescription());
        c.setItemsCount(ci.getItemsCount());
        c.setSubcategoriesCount(ci.getSubcategoriesCount());
        c.setHeaderImagesIdsString(_gson.toJson(ci.getHeaderImagesIds()));
        c.setImagesIdsString(_gson.toJson(ci.getImagesIds()));
        c.setHeaderText(ci.getHeaderText());
        c.setMetaDatasString(_gson.toJson(ci.getMetadata()));

        String typeOfItemsString = ci.getTypeOfItems();
        // The subcategory count takes precedence: a category with 3 subcategories and type "issue"
        // becomes CATEGORY. Only with a count of 0 is the type string compared,
        // case-insensitively, to "issue" or "title". Any other string leaves typeOfItems unset.
        if(ci.getSubcategoriesCount() > 0) {
            c.setTypeOfItems(CategoryTypeOfItems.CATEGORY);
        } else if (typeOfItemsString.equalsIgnoreCase("issue")) {
            c.setTypeOfItems(CategoryTypeOfItems.ISSUE);
        } else if(typeOfItemsString.equalsIgnoreCase("title")) {
            c.setTypeOfItems(CategoryTypeOfItems.TITLE);
        }
        return c;
    }


    @NonNull
    protected List<Category> transformCategoryInfoToCategory(@Nullable List<CategoryInfo> ciList) {
        List<Category> cList = new ArrayList<Category>();
        if(ciList != null && !ciList.isEmpty()) {
            for(CategoryInfo ci : ciList) {
                cList.add(transformCategoryInfoToCategory(ci));
            }
        }
        return cList;
    }


    /**
     * Fetches all categories remotely and replaces the stored root set with them. On failure, only
     * onRequestCategoriesGot(null, error) is called. On success, the listener gets "got", then the
     * background task deletes and saves, then the listener gets "persisted". The limit and offset
     * parameters are not passed to getAllCategories.
     */
    public void requestAllCategories(final int limit, final int offset, @Nullable final KioskKitCategoriesListener kioskKitCategoriesListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getAllCategories(new AllCategoriesListener() {
                    @Override
                    public void onAllCategoriesFinished(final List<CategoryInfo> categoriesInfo, final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Category> categories;
                                // The two flags, guarded by dbUpdateLock, form a handshake between
                                // the UI callback and this worker so that neither side misses the
                                // other's signal.
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();
                                @Override
                                protected Void doInBackground(Void... voids) {

                                    categories = transformCategoryInfoToCategory(categoriesInfo);

                                    if (kioskKitCategoriesListener != null) {
                                        Runnable task = new Runnable() {
                                            @Override
                                            public void run() {

                                                // The UI receives a copy of the list, so changes it
                                                // makes to that list do not affect the categories
                                                // saved by the worker.
                                                kioskKitCategoriesListener.onRequestCategoriesGot(new ArrayList<Category>(categories), error);
                                                // Under the lock, the UI marks itself done and
                                                // notifies only if the worker has already entered
                                                // its wait block. If the worker has not arrived yet,
                                                // the flag alone tells it not to wait.
                                                synchronized (dbUpdateLock) {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get()) {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);
                                        // Wait, for a bounded time, until the UI has been notified before writing to the database
                                        try {
                                            // The worker announces it has reached the wait point
                                            // and waits only if the UI has not yet run. Because
                                            // both checks happen under the same lock, a notify
                                            // cannot be lost between the check and the wait.
                                            synchronized (dbUpdateLock) {
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get()) {
                                                    // A single timed wait: if the UI thread is busy, the
                                                    // save is delayed by at most five seconds, and it
                                                    // proceeds even if the callback never runs.
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            // An interrupt ends the wait early and is only
                                            // printed; execution still falls through to the delete
                                            // and save.
                                            e.printStackTrace();
                                        }
                                    }
                                    // Stored root categories that are missing from the fresh list
                                    // are removed before the new list is written, so the store
                                    // ends up matching the server's response.
                                    deleteNonPresentRootCategories(categories);
                                    saveCategories(categories);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    if (kioskKitCategoriesListener != null) {
                                        // Reports the same list that was saved, together with the
                                        // error value received with the fetch.
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, error);
                                    }
                                }
                            };
                            saveCategoriesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoriesListener != null) {
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, error);
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }


    /**
     * Fetches one category remotely and saves it, keeping the parent already recorded in the
     * store. The callbacks follow the same got, wait, save, persisted sequence as
     * requestAllCategories. If the server returns no CategoryInfo, the listener receives a null
     * category and nothing is written.
     */
    public void requestCategoryByID(final String categoryId, @Nullable final KioskKitCategoryListener kioskKitCategoryListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getCategoryById(categoryId, new CategoryByIdListener() {
                    @Override
                    public void onCategoryByIdFinished(final CategoryInfo categoryInfo, final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private Category category = null;
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();
                                @Override
                                protected Void doInBackground(Void... voids) {

                                    if (categoryInfo != null) {
                                        category = transformCategoryInfoToCategory(categoryInfo);

                                        // The server data carries no parent, so the stored parent
                                        // is copied over before saving, so that the category keeps
                                        // its place in the hierarchy.
                                        Category catFromDB = getCategoryWithIdFromDatabase(category.getId());
                                        if (catFromDB != null && catFromDB.getCategoryParent() != null) {
                                            category.setCategoryParent(catFromDB.getCategoryParent());
                                        }
                                    }

                                    if (kioskKitCategoryListener != null) {
                                        Runnable task = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Here the listener receives the same Category
                                                // instance that is saved next, not a copy.
                                                kioskKitCategoryListener.onRequestCategoryByIdGot(category, error);
                                                synchronized (dbUpdateLock) {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get()) {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);
                                        // Wait, for a bounded time, until the UI has been notified before writing to the database
                                        try {
                                            synchronized (dbUpdateLock) {
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // saveCategory ignores null, so a successful response without
                                    // category info writes nothing but still reaches
                                    // onRequestCategoryByIdPersisted with null.
                                    saveCategory(category);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    if(kioskKitCategoryListener != null) {
                                        kioskKitCategoryListener.onRequestCategoryByIdPersisted(category, error);
                                    }
                                }
                            };
                            saveCategoriesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoryListener != null) {
                                kioskKitCategoryListener.onRequestCategoryByIdGot(null, error);
                            }
                        }
                    }
                });

            }
        };
        executeDPConnectionTask(task);
    }


    /**
     * Fetches several categories by id and saves them, preserving each stored parent. The
     * listener's "got" callback and the UI wait happen only when categoriesInfo is non-null. If
     * the server returns null, only onRequestCategoriesPersisted is called, with an empty list.
     */
    public void requestCategoriesByIDs(final List<String> categoryIds, @Nullable final KioskKitCategoriesListener kioskKitCategoriesListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getCategoriesByIds(categoryIds, new CategoriesByIdsListener() {
                    @Override
                    public void onCategoriesByIdsFinished(final List<CategoryInfo> categoriesInfo, final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                // Starts as an empty list, so the persisted callback never
                                // receives null, even when nothing was returned.
                                private List<Category> categories = new ArrayList<Category>();
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    if (categoriesInfo != null) {
                                        categories.addAll(transformCategoryInfoToCategory(categoriesInfo));

                                        // keep the parent already stored in the database for each category
                                        for(Category category : categories) {
                                            // One database lookup per returned category; a
                                            // category not yet stored keeps no parent.
                                            Category categoryFromDB = getCategoryWithIdFromDatabase(category.getId());
                                            if(categoryFromDB != null && categoryFromDB.getCategoryParent() != null) {
                                                category.setCategoryParent(categoryFromDB.getCategoryParent());
                                            }
                                        }

                                        if(kioskKitCategoriesListener != null) {
                                            Runnable task = new Runnable() {
                                                @Override
                                                public void run() {

                                                    // The listener gets the same list object that is
                                                    // saved afterwards and later passed to
                                                    // onRequestCategoriesPersisted.
                                                    kioskKitCategoriesListener.onRequestCategoriesGot(categories, error);
                                                    synchronized (dbUpdateLock) {
                                                        hasNotifyUI.set(true);
                                                        if (hasDBUpdateReached.get()) {
                                                            dbUpdateLock.notify();
                                                        }
                                                    }
                                                }
                                            };
                                            Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                            uiHandler.post(task);
                                            // Wait, for a bounded time, until the UI has been notified before writing to the database
                                            try {
                                                synchronized (dbUpdateLock) {
                                                    hasDBUpdateReached.set(true);
                                                    if (!hasNotifyUI.get()) {
                                                        dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                    }
                                                }
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Unlike requestAllCategories, no stored categories are
                                        // deleted here; the returned ones are only inserted or
                                        // updated.
                                        if (categories != null && !categories.isEmpty()) {
                                            saveCategories(categories);
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    if (kioskKitCategoriesListener != null) {
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, error);
                                    }
                                }
                            };
                            saveCategoriesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoriesListener != null) {
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, error);
                            }
                        }
                    }
                });
            }
        };
        // The whole remote call, including its nested callbacks and background task, starts from
        // the Runnable handed to executeDPConnectionTask; this method itself returns without
        // waiting for any result.
        executeDPConnectionTask(task);
    }


    /**
     * Tries to retrieve the items (Issues + Categories) for the given category Id.
     *
     * @param categoryId                    the category id to retrieve.
     * @param offset                         start offset.
     * @param limit                          limit count.
     * @param getCategories                check if you want to retrieve categories.
     * @param kioskKitCategoriesListener listener that will be notified on events.
     *
     */
    public void requestItemsForCategory(final String categoryId, Map<String, Object> filters, final int offset, final int limit, final boolean getCategories, final ConnectionGlobals.CategoryItemsType specificFieldToRetrieve, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        // The connection call is wrapped rather than made directly, so _connectionHelper and
        // _issueAvailability are read when executeDPConnectionTask runs the task, not when this
        // method is called; both must be set by then.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // _issueAvailability is passed as read at run time. The listener gets exactly one
                // of the issue, title or subcategory callbacks, or onError or onNoItems, and each
                // result callback checks ConnectionError.isSuccess before any saving.
                _connectionHelper.getItemsForCategoryWithId(categoryId, filters, offset, limit, getCategories,_issueAvailability, specificFieldToRetrieve, new ItemsForCategoryListener() {
                    @Override
                    public void onIssuesForCategoryFinished(final List<IssueInfo> issuesInfo, final List<CategoryInfo> subcategoriesInfo,
                                                            HashMap<String, Object> info, final ConnectionError error) {
                        // Persist only on success, otherwise notify the error.
                        if(ConnectionError.isSuccess(error)) {

                            // Its result type is CategoryIssueItem because onPostExecute needs
                            // both the category list and the issue list, and the task can return
                            // only one value.
                            BaseAsyncTask<Void, Void, CategoryIssueItem> saveIssuesAsyncTask = new BaseAsyncTask<Void, Void, CategoryIssueItem>() {

                                // dbLock and skusUpdated belong to this task instance, so two
                                // requests running at once never wake each other's waiting thread.
                                private final Object dbLock = new Object();
                                private final AtomicBoolean skusUpdated = new AtomicBoolean(false);

                                @Override
                                protected CategoryIssueItem doInBackground(Void... params) {
                                    // Get a Category model item list out of the CategoryInfo info list
                                    final List<Category> categoriesToSave = transformCategoryInfoToCategory(subcategoriesInfo);
                                    // The parent category replaced by the return value of
                                    // assignCategoryParentToSubcategories is the one later linked
                                    // to every issue through CategoryIssue.
                                    Category parentCategory = getOrCreateCategory(categoryId);
                                    parentCategory = assignCategoryParentToSubcategories(parentCategory, categoriesToSave);

                                    // Get Issue model item list out of IssueInfo list
                                    IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, issuesInfo);
                                    // transform() must run before getIssuesToSave, getSkusToUpdate
                                    // and getSourcesToSave are read below, since those getters
                                    // expose what it built.
                                    issueInfosToIssuesTransformer.transform();

                                    final List<Issue> issues = issueInfosToIssuesTransformer.getIssuesToSave();
                                    // Issues with no foreign "sources" collection get an empty one
                                    // from the DAO, so later code that walks an issue's sources
                                    // does not hit a null reference.
                                    for(Issue currentIssue : issues)
                                    {
                                        if(currentIssue.getForeignSources() == null)
                                        {
                                            // To avoid NullPointerException
                                            _dataController.getIssueDao().assignEmptyForeignCollection(currentIssue, "sources");
                                        }
                                    }

                                    // Retrieve the Skus if we have to if you want.
                                    if (kioskKitCategoriesListener != null) {
                                        // Everything from here to the CategoryIssue save runs only
                                        // when a listener was given. With a null listener, no
                                        // SKUs, categories, issues or links are written, and only
                                        // the transformed lists are returned. SKUs are fetched and
                                        // applied to the issues before the UI runnable filters
                                        // them, so isIssueAvailable sees the updated SKU state.
                                        List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
                                        updateSkusForIssues(skuList, issues);

                                        final Runnable task = new Runnable() {

                                            @Override
                                            public void run() {

                                                // Only available issues go to the "Got" callback,
                                                // while the "Persisted" callback gets the full list.
                                                // For example, with 10 issues of which 3 fail
                                                // isIssueAvailable, onRequestIssuesAndCategoriesGot
                                                // receives 7 and
                                                // onRequestIssuesAndCategoriesPersisted receives 10.
                                                List<Issue> issuesToNotify = new ArrayList<Issue>();
                                                for (Issue issue : issues) {
                                                    if (isIssueAvailable(issue)) {
                                                        issuesToNotify.add(issue);
                                                    }
                                                }

                                                // The listener gets a copy of categoriesToSave, so
                                                // changes it makes to that list do not alter what is
                                                // saved to the database afterwards.
                                                kioskKitCategoriesListener.onRequestIssuesAndCategoriesGot(categoryId, issuesToNotify, new ArrayList<Category>(categoriesToSave), error);

                                                // The flag is set and notify is called while holding
                                                // dbLock, so the background thread either sees the
                                                // flag before waiting or is waiting and gets woken.
                                                synchronized (dbLock) {
                                                    skusUpdated.set(true);
                                                    dbLock.notify();
                                                }
                                            }
                                        };
                                        // Posted rather than called directly, so the listener runs
                                        // on the handler's thread while this background thread
                                        // blocks below.
                                        SafeHandler.getInstance().createUIHandler().post(task);

                                        // The flag is checked under the lock so no wait happens if
                                        // the UI runnable already finished. Otherwise the thread
                                        // waits at most 5000 ms, so a stalled or busy UI handler
                                        // delays saving but never blocks it forever.
                                        synchronized (dbLock)
                                        {
                                            try {
                                                if(!skusUpdated.get()) {
                                                    dbLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                            catch (InterruptedException e) {
                                                // An interrupt only prints the trace and the task
                                                // goes on to save. Catching InterruptedException
                                                // from wait clears the thread's interrupt status.
                                                e.printStackTrace();
                                            }
                                        }

                                        // Update categories
                                        if(categoriesToSave != null && !categoriesToSave.isEmpty()) {
                                            // Existing child categories of categoryId that are
                                            // missing from the new list are deleted before the new
                                            // ones are saved. With an empty or null list, neither
                                            // call runs, so stored children stay.
                                            deleteNonPresentCategoriesOfParent(categoriesToSave, categoryId);
                                            saveCategories(categoriesToSave);
                                        }

                                        // Update issues in DB.
                                        saveIssuesAndSources(issuesInfo, true, issues, issueInfosToIssuesTransformer.getSourcesToSave());

                                        // Only delete if we retrieved all category's issues
                                        if(limit <= 0)
                                        {
                                            // Links are removed only on a full fetch (limit <= 0).
                                            // With offset 0 and limit 20, links to issues outside
                                            // that page are kept. With limit 0, every link of the
                                            // parent is dropped and rebuilt from this result.
                                            deleteLinksForCategory(parentCategory);
                                        }

                                        // Update CategoryIssues.
                                        List<CategoryIssue> categoryIssueList = new ArrayList<CategoryIssue>();
                                        // The position is the index within this result, starting
                                        // at 0, and does not add offset. With offset 20, the first
                                        // issue of the page is still saved at position 0.
                                        int i = 0;
                                        for (Issue issue : issues) {
                                            CategoryIssue ci = new CategoryIssue(issue, parentCategory, i);
                                            categoryIssueList.add(ci);
                                            i++;
                                        }
                                        saveCategoriesIssues(categoryIssueList);
                                    }

                                    // Returned whether or not the listener block ran, and carries
                                    // the unfiltered issue list.
                                    return new CategoryIssueItem(categoriesToSave, issues);
                                }

                                @Override
                                protected void onPostExecute(CategoryIssueItem item) {
                                    super.onPostExecute(item);

                                    // Runs after doInBackground returns, so the listener learns
                                    // the data is stored only after the "Got" call had its chance
                                    // to run, within the 5000 ms limit.
                                    if(kioskKitCategoriesListener != null) {
                                        kioskKitCategoriesListener.onRequestIssuesAndCategoriesPersisted(categoryId,
                                                item.issueListToSave, item.categoryListToSave, error);
                                    }
                                }
                            };
                            // Submitted from the connection callback, so database work is kept off
                            // the thread that delivered the result.
                            saveIssuesAsyncTask.submit();
                        }
                        else
                        {
                            // Just return, the category Id and a null list of issues and categories, with the error.
                            if (kioskKitCategoriesListener != null) {
                                // On failure, no task is created and no "Persisted" callback
                                // follows; the listener gets nulls for both lists along with the
                                // error.
                                kioskKitCategoriesListener.onRequestIssuesAndCategoriesGot(categoryId, null, null, error);
                            }
                        }
                    }

                    @Override
                    public void onTitlesForCategoryFinished(final List<TitleInfo> titlesInfo, final List<CategoryInfo> subcategoriesInfo, HashMap<String, Object> info, final ConnectionError error) {
                        // Persist only on success, otherwise notify the error.
                        if(ConnectionError.isSuccess(error)) {
                            // Unlike the issue path, two flags are used: hasNotifyUI records that
                            // the UI runnable finished, and hasDBUpdateReached records that the
                            // background thread reached its wait section. All reads and writes
                            // happen under dbUpdateLock.
                            BaseAsyncTask<Void, Void, Void> saveTitlesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Title> titles;
                                private List<Category> categoriesToSave = new ArrayList<Category>();
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Get a Category model item list out of the CategoryInfo info list
                                    categoriesToSave = transformCategoryInfoToCategory(subcategoriesInfo);

                                    // The returned parent category is kept because it is checked
                                    // for null and used to build CategoryTitle links further down.
                                    Category parentCategory = getOrCreateCategory(categoryId);
                                    parentCategory = assignCategoryParentToSubcategories(parentCategory, categoriesToSave);

                                    // Transform all infos into DB objects
                                    titles = transformTitleInfoToTitle(titlesInfo);

                                    // The UI notification and the wait happen only with a
                                    // listener. Without one, saving runs right away.
                                    if (kioskKitCategoriesListener != null) {
                                        final Runnable task = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Copies of both lists are handed over, so the
                                                // listener cannot change what is then saved to the
                                                // database.
                                                kioskKitCategoriesListener.onRequestTitlesAndCategoriesGot(categoryId, new ArrayList<>(titles), new ArrayList<Category>(categoriesToSave), error);

                                                // notify is sent only when the background thread has
                                                // already set hasDBUpdateReached. If it has not, it
                                                // will find hasNotifyUI true under the same lock and
                                                // skip the wait.
                                                synchronized (dbUpdateLock)
                                                {
                                                    hasNotifyUI.set(true);

                                                    if(hasDBUpdateReached.get())
                                                    {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        // A new handler from SafeHandler is made for each post;
                                        // the runnable is queued and this thread goes on to the
                                        // wait below.
                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);

                                        try {
                                            // hasDBUpdateReached is set before hasNotifyUI is
                                            // checked, both under the lock. This ensures either
                                            // the runnable sees the flag and notifies, or this
                                            // thread sees the runnable finished and does not wait.
                                            // The wait is capped at 5000 ms.
                                            synchronized (dbUpdateLock)
                                            {
                                                hasDBUpdateReached.set(true);
                                                if(!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            // An interrupt is printed and ignored, and saving
                                            // proceeds.
                                            e.printStackTrace();
                                        }
                                    }

                                    // Save all new categories
                                    if(categoriesToSave != null && !categoriesToSave.isEmpty()) {
                                        // Children of categoryId that are not in the new list are
                                        // removed, then the new list is saved. Both steps are
                                        // skipped when the list is null or empty.
                                        deleteNonPresentCategoriesOfParent(categoriesToSave, categoryId);
                                        saveCategories(categoriesToSave);
                                    }

                                    // Update titles in DB.
                                    titles = updateTitlesInDatabase(titlesInfo);

                                    // Only delete if we retrieved all categories's titles
                                    if(limit <= 0 && parentCategory != null)
                                    {
                                        // The parent's existing title links are dropped only when
                                        // all titles were requested (limit <= 0) and a parent
                                        // category exists. A paged request adds links without
                                        // clearing the rest.
                                        deleteLinksForCategory(parentCategory);
                                    }

                                    // Update category list with titles.
                                    List<CategoryTitle> categoryTitleList = new ArrayList<>();
                                    // With no parent category, no CategoryTitle is built and an
                                    // empty list is saved. Positions start at 0 for each result
                                    // regardless of offset.
                                    if (parentCategory != null)
                                    {
                                        int i = 0;
                                        for (Title t : titles)
                                        {
                                            CategoryTitle ct = new CategoryTitle(t, parentCategory, i);
                                            categoryTitleList.add(ct);
                                            i++;
                                        }
                                    }
                                    // The list built from titles is used here, which at this point
                                    // holds the value returned by updateTitlesInDatabase.
                                    saveCategoriesTitles(categoryTitleList);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    if(kioskKitCategoriesListener != null){
                                        // Reports the titles returned from the database update and
                                        // the same error object that was given to the "Got" call.
                                        kioskKitCategoriesListener.onRequestTitlesAndCategoriesPersisted(categoryId, titles, categoriesToSave, error);
                                    }
                                }
                            };
                            saveTitlesAsyncTask.submit();
                        }
                        else
                        {
                            if(kioskKitCategoriesListener != null){
                                // On failure, the listener receives null lists and no save task
                                // runs.
                                kioskKitCategoriesListener.onRequestTitlesAndCategoriesGot(categoryId, null, null, error);
                            }
                        }
                    }

                    @Override
                    public void onSubcategoriesForCategoryFinished(final List<CategoryInfo> subcategories, HashMap<String, Object> info, final ConnectionError error) {
                        // Persist only on success, otherwise notify the error.
                        if(ConnectionError.isSuccess(error)) {
                            // Uses the same two-flag handshake as the title path, with a separate
                            // lock and flags for each task instance.
                            BaseAsyncTask<Void, Void, Void> saveSubcategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Category> categoriesToSave = new ArrayList<Category>();
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Get a Category model objects out of the CategoryInfo info list
                                    categoriesToSave = transformCategoryInfoToCategory(subcategories);

                                    Category parentCategory = getOrCreateCategory(categoryId);
                                    // The return value is discarded here; parentCategory is not
                                    // used again in this task.
                                    assignCategoryParentToSubcategories(parentCategory, categoriesToSave);

                                    if (kioskKitCategoriesListener != null) {
                                        final Runnable task = new Runnable() {
                                            @Override
                                            public void run() {
                                                // A copy is passed so the listener's changes to the
                                                // list cannot alter the categories about to be
                                                // saved.
                                                kioskKitCategoriesListener.onRequestSubcategoriesGot(categoryId, new ArrayList<Category>(categoriesToSave), error);

                                                // The runnable notifies only if the background
                                                // thread has already reached its wait section, as
                                                // marked by hasDBUpdateReached.
                                                synchronized (dbUpdateLock)
                                                {
                                                    hasNotifyUI.set(true);

                                                    if(hasDBUpdateReached.get())
                                                    {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);

                                        try {
                                            // The wait happens only if the UI runnable has not yet
                                            // finished, and lasts at most 5000 ms.
                                            synchronized (dbUpdateLock)
                                            {
                                                hasDBUpdateReached.set(true);
                                                if(!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Save categories in DB.
                                    deleteNonPresentCategoriesOfParent(categoriesToSave, categoryId);
                                    // Follows the deleteNonPresentCategoriesOfParent call, which
                                    // in this path has no emptiness check. An empty subcategory
                                    // result is therefore passed to both the delete and the save.
                                    saveCategories(categoriesToSave);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    // Return the Locally saved objects.
                                    if(kioskKitCategoriesListener != null) {
                                        // Gives the listener the transformed category list that
                                        // was just saved.
                                        kioskKitCategoriesListener.onRequestSubcategoriesPersisted(categoryId, categoriesToSave, error);
                                    }
                                }
                            };
                            saveSubcategoriesAsyncTask.submit();
                        }
                        else
                        {
                            if(kioskKitCategoriesListener != null) {
                                // A failed request reports a null list and the error, and nothing
                                // is written.
                                kioskKitCategoriesListener.onRequestSubcategoriesGot(categoryId, null, error);
                            }
                        }
                    }

                    @Override
                    public void onError(ConnectionError error) {
                        // Forwarded only when a listener exists; nothing is saved or retried.
                        if (kioskKitCategoriesListener != null) {
                            kioskKitCategoriesListener.onError(error);
                        }
                    }

                    @Override
                    public void onNoItems(HashMap<String, Object> tagInfoMap, ConnectionError connectionError) {
                        // The tag info map from the connection layer is dropped; only the error
                        // object reaches the listener.
                        if (kioskKitCategoriesListener != null) {
                            kioskKitCategoriesListener.onNoItems(connectionError);
                        }
                    }

                    // Plain holder that carries both saved lists from doInBackground to
                    // onPostExecute.
                    class CategoryIssueItem
                    {
                        List<Category> categoryListToSave;
                        List<Issue> issueListToSave;

                        public CategoryIssueItem(List<Category> categoryListToSave, List<Issue> issueListToSave)
                        {
                            this.categoryListToSave = categoryListToSave;
                            this.issueListToSave = issueListToSave;
                        }
                    }
                });
            }
        };
        // The connection request starts only when executeDPConnectionTask runs the task, not when
        // this method returns.
        this.executeDPConnectionTask(task);
    }


    /**
     * Requests all available categories and subcategories associated to the given category id.
     *
     * @param categoryId    the category id to retrieve its subcategories.
     * @param offset         start offset.
     * @param limit          limit count.
     * @param kioskKitCategoriesListener the user listener that will be called on events.
     */
    public void requestItemsForCategory(String categoryId, int offset, int limit, boolean getCategories, KioskKitCategoriesListener kioskKitCategoriesListener) {
        // Uses no filters and CategoryItemsType.ALL, so the result may arrive as issues, titles or
        // subcategories, and the listener should handle each kind.
        this.requestItemsForCategory(categoryId, null, offset, limit, getCategories, ConnectionGlobals.CategoryItemsType.ALL, kioskKitCategoriesListener);
    }


    /**
     * Requests the available categories to display in the navigation menu.
     * @param kioskKitCategoriesListener the user listener that will be called on events.
     */
    public void requestCategoriesForNavigationMenu(@Nullable final KioskKitCategoriesListener kioskKitCategoriesListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                //Request for the navigation menu categories and subcategories to the connection provider.
                _connectionHelper.getNavigationMenu(new NavigationMenuListener() {
                    @Override
                    public void onNavigationMenuRetrieved(List<?> menuItemInfo, final ConnectionError error) {
                        // Persist only on success, otherwise notify the error.
                        if (ConnectionError.isSuccess(error)) {

                            // on navigation menu retrieved, save categories in the database.
                            final List<CategoryInfo> menuCategoriesInfo = (ArrayList<CategoryInfo>) menuItemInfo;

                            // menuItemInfo must be an ArrayList for the cast above to succeed; any
                            // other List type throws ClassCastException. The element type is not
                            // checked at run time, so a non-CategoryInfo element fails only when
                            // it is used.
                            final BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Category> categories;
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // In this path, categories are only saved and no stale
                                    // categories are deleted, so menu entries missing from the
                                    // server response stay in the database.
                                    categories = transformCategoryInfoToCategory(menuCategoriesInfo);

                                    if (kioskKitCategoriesListener != null) {
                                        final Runnable task = new Runnable() {
                                            @Override
                                            public void run() {
                                                // A copy is passed so the saved list stays as
                                                // transformed whatever the listener does.
                                                kioskKitCategoriesListener.onRequestCategoriesGot(new ArrayList<Category>(categories), error);

                                                // Same two-flag handshake as the category-items
                                                // tasks: set hasNotifyUI, and notify only if the
                                                // background thread has already marked that it
                                                // reached the wait.
                                                synchronized (dbUpdateLock)
                                                {
                                                    hasNotifyUI.set(true);

                                                    if(hasDBUpdateReached.get())
                                                    {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);

                                        try {
                                            // Marks arrival, then waits up to 5000 ms only if the
                                            // UI runnable has not finished. Either way, saving
                                            // follows.
                                            synchronized (dbUpdateLock)
                                            {
                                                hasDBUpdateReached.set(true);
                                                if(!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            // The interrupt is logged and the categories are still
                                            // saved.
                                            e.printStackTrace();
                                        }
                                    }

                                    // Save categories in DB.
                                    saveCategories(categories);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    // Return the Locally saved objects.
                                    if(kioskKitCategoriesListener != null){
                                        // Reports the same list that was saved, with the original
                                        // error.
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, error);
                                    }
                                }
                            };
                            // Submitted from the navigation menu callback, so the transform and
                            // save happen in the task rather than on the callback's thread.
                            saveCategoriesAsyncTask.submit();
                        }
                        else
                        {
                            if(kioskKitCategoriesListener != null) {
                                // Failure reports a null category list and writes nothing.
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, error);
                            }
                        }
                    }
                });
            }
        };
        this.executeDPConnectionTask(task);
    }


    /**
     * Notifies that the application previously resumed is now paused, this method following behavior
     * depends on the underlying connection implementation.
     */
    public void notifyApplicationPaused()
    {
        // Delegates directly; no local state is changed.
        _connectionHelper.notifyApplicationPaused();
    }


    /**
     * Notifies that the application previously paused is now resumed, this method following behavior
     * depends on the underlying connection implementation.
     * If this method fails, in certain under connection implementations, KioskKit could be partially or totally
     * down.
     */
    public void notifyApplicationResumed(@NonNull final KioskKitResumeListener listener)
    {
        // The caller's listener decides whether a remote disconnection leads to unlinking this
        // device.
        _connectionHelper.notifyApplicationResumed(new ResumeListener() {
            @Override
            public void onAccountRemotelyDisconnected()
            {
                // Unlinking happens only when the listener returns true. It uses the connection
                // type of the current user's account and the stored linked login and password, and
                // this controller receives the result.
                boolean shouldUnlink = listener.onAccountRemotelyDisconnected();
                if(shouldUnlink)
                {
                    Account.ConnectionType type = getUserData().getAccount().getConnectionType();

                    _connectionHelper.unlinkDeviceWithUser(getLinkedLogin(), getLinkedPassword(), type, KioskKitController.this);
                }
            }
        });
    }


    /**
     * Requests all the user's stored data from the server.
     *
     * @param type type of user data to be retrieved.
     * @param offset start index of data collection.
     * @param limit number of wanted returned items
     * @param listener {@link KioskKitRemoteUserDataRetrievedListener} to be notified on events and data received.
     */
    public void requestAllRemoteUserData(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, final @NonNull KioskKitRemoteUserDataRetrievedListener listener)
    {
        // Only the result items are converted; type, offset, limit and error come from the
        // connection callback and are passed on unchanged.
        _connectionHelper.getAllRemoteUserData(type, offset, limit, new RemoteUserDataInfoRetrievedListener() {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull ConnectionError error, Collection<RemoteUserDataInfo> result)
            {
                // A null or empty result gives the listener null, not an empty list. For example,
                // a collection of 0 items reports converted as null, while 3 items produce a list
                // of 3 RemoteUserData objects built with the callback's type.
                List<RemoteUserData> converted = null;
                if(result != null && !result.isEmpty()) {
                    converted = new ArrayList<>(result.size());
                    for (RemoteUserDataInfo info : result) {
                        converted.add(new RemoteUserData(type, info));
                    }
                }
                listener.onUserDataRetrieved(type, offset, limit, error, converted);
            }
        });
    }


    /**
     * Requests the user's stored data from the server corresponding to the keys.
     *
     * @param type type of user data to be retrieved.
     * @param keys keys of user data to be retrieved
     * @param listener {@link KioskKitRemoteUserDataRetrievedListener} to be notified on events and data received.
     */
    public void requestRemoteUserDataByKeys(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<String> keys, final @NonNull KioskKitRemoteUserDataRetrievedListener listener)
    {
        // Same conversion as requestAllRemoteUserData, but the items are selected by keys instead
        // of by offset and limit.
        _connectionHelper.getRemoteUserDataByKeys(type, keys, new RemoteUserDataInfoRetrievedListener() {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull ConnectionError error, Collection<RemoteUserDataInfo> result)
            {
                // Null stays the value for a null or empty result, so the listener has to check
                // for null before reading the list.
                List<RemoteUserData> converted = null;
                if(result != null && !result.isEmpty()) {
                    converted = new ArrayList<>(result.size());
                    for (RemoteUserDataInfo info : result) {
                        converted.add(new RemoteUserData(type, info));
                    }
                }
                listener.onUserDataRetrieved(type, offset, limit, error, converted);
            }
        });
    }


    /**
     * Requests the user's stored data from the server corresponding to the key.
     *
     * @param type type of user data to be retrieved.
     * @param key key of user data to be retrieved
     * @param listener {@link KioskKitRemoteUserDataRetrievedListener} to be notified on events and data received.
     */
    public void requestRemoteUserDataByKey(@NonNull RemoteUserDataInfo.Types type, @NonNull String key, final @NonNull KioskKitRemoteUserDataRetrievedListener listener)
    {
        // Double-brace initialization builds a one-element list holding key. It is an anonymous
        // ArrayList subclass that keeps a reference to this controller.
        Collection<String> keys = new ArrayList<String>() {{
            add(key);
        }};
        // Reuses the many-key request, so the listener sees the same null-for-empty conversion.
        this.requestRemoteUserDataByKeys(type, keys, listener);
    }


	/**
	 * Converts each RemoteUserDataInfo from the server into a RemoteUserData tagged with the
	 * requested type. Nothing is stored here, so each caller decides whether to persist the
	 * converted rows.
	 */
	public void requestRemoteUserDataSince(@NonNull final RemoteUserDataInfo.Types type, long timestamp, @NonNull final KioskKitRemoteUserDataRetrievedListener listener) {
		_connectionHelper.getRemoteUserDataSince(type, timestamp, new RemoteUserDataInfoRetrievedListener() {
			@Override
			public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull ConnectionError error, Collection<RemoteUserDataInfo> result) {
				Collection<RemoteUserData> converted = null;
				// A null or empty server result is forwarded as null rather than as an empty
				// collection, so listeners must null-check: zero items leave converted as null.
				if (result != null && !result.isEmpty()) {
					converted = new ArrayList<>(result.size());
					RemoteUserData toAdd;
					for (RemoteUserDataInfo userData : result) {
						toAdd = new RemoteUserData(type, userData);
						converted.add(toAdd);
					}
				}
				listener.onUserDataRetrieved(type, offset, limit, error, converted);
			}
		});
	}


	/**
	 * Wraps one key, metadata and timestamp in a one-element collection so single and batch writes
	 * share the same database-then-server path.
	 */
	protected void putRemoteUserData(@NonNull RemoteUserDataInfo.Types type, @NonNull String key, long timestamp, String metadata) {
		Collection<RemoteUserDataInfo> infos = new ArrayList<>();
		infos.add(new RemoteUserDataInfo(key, metadata, timestamp));
		putRemoteUserDatas(type, infos);
	}


	protected void putRemoteUserDatas(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<RemoteUserDataInfo> collection) {
		Collection<RemoteUserData> newDbObjects = new ArrayList<>();
		for (RemoteUserDataInfo userDataInfo : collection) {
			newDbObjects.add(new RemoteUserData(type, userDataInfo));
		}
		// The local write comes before the connectivity check, so the database reflects the change
		// at once even when offline.
		_dataController .getRemoteUserDataDao().createOrUpdate(newDbObjects);

			// Sends or queues the original info collection, not the converted database rows.
			// Offline entries wait as JSON under the type's pending key until the next
			// synchronizeRemoteUserData call.
			if (isConnected()) {
				_connectionHelper.putRemoteUserData(type, collection);
			} else {
				enqueueRemoteUserDataCollection(type, collection);
			}
	}


	//region accessing remote user data in database

	public void getAllRemoteUserDataFromDatabase(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull KioskKitRemoteUserDataRetrievedListener listener) {
		// Rows come back newest timestamp first. Limit and offset apply only when positive, so
		// passing -1 or 0 for both returns every row of the type.
		try {
			QueryBuilder<RemoteUserData, String> builder = _dataController.getRemoteUserDataDao().queryBuilder();

			if(limit > 0) {
				builder.limit((long) limit);
			}
			if(offset > 0) {
				builder.offset((long) offset);
			}

			builder.where().eq("type", type);
			builder.orderBy("timestamp", false);
			listener.onUserDataRetrieved(type, offset, limit, ConnectionError.NO_ERROR, builder.query());
		} catch (Exception e) {
			e.printStackTrace();
			// On a query failure the listener is still called exactly once, with a null result.
			listener.onUserDataRetrieved(type, offset, limit, ConnectionError.NO_ERROR, null);
		}
	}


	/**
	 * Offset and limit are reported as -1 because no paging applies to a lookup by key.
	 */
	public void getRemoteUserDataFromDatabaseByKey(@NonNull RemoteUserDataInfo.Types type, String key, @NonNull KioskKitRemoteUserDataRetrievedListener listener) {
		try {
			QueryBuilder<RemoteUserData, String> builder = _dataController.getRemoteUserDataDao().queryBuilder();

			// The where clause restricts rows to a single type, so grouping by type leaves at most
			// one row in the result.
			builder.groupBy("type");

			// Query database
			builder.where().eq("type", type).and().eq("key", key);
			listener.onUserDataRetrieved(type, -1, -1, ConnectionError.NO_ERROR, builder.query());
		} catch (Exception e) {
			e.printStackTrace();
			listener.onUserDataRetrieved(type, -1, -1, ConnectionError.NO_ERROR, null);
		}
	}


	//endregion

	//region RemoteUserDataSynchronisation

	private String getSharedPrefKeyForPendingRemoteUserData(@NonNull RemoteUserDataInfo.Types type) {
		// The preference value under this key is a set of JSON strings, one per queued
		// RemoteUserDataInfo.
		return "PendingRemoteUserDataKey_" + type.getCCKey();
	}


	private String getSharedPrefKeyForLastRemoteUserDataSync(@NonNull RemoteUserDataInfo.Types type) {
		// Holds the getRelativeUTC value of the last successful sync for the type. When the key is
		// absent the read defaults to 0, so the first sync asks for everything since timestamp 0.
		return "LastRemoteUserDataSyncKey_" + type.getCCKey();
	}


	/**
	 * Fetch the RemoteUserData of the given type changed on the server since the last synchronisation
	 * and store it in the database.
	 *
	 * @param type of user data to sync
	 */
	protected void synchronizeRemoteUserData(@NonNull RemoteUserDataInfo.Types type) {
		final String sharedRefKey = getSharedPrefKeyForLastRemoteUserDataSync(type);
		final SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
		Long lastDate = prefs.getLong(sharedRefKey, 0);

		requestRemoteUserDataSince(type, lastDate, new KioskKitRemoteUserDataRetrievedListener() {
			@Override
			public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @Nullable ConnectionError error, @Nullable Collection<RemoteUserData> result) {
				// The stored timestamp advances only on success with a non-null result. An empty
				// server answer arrives as null (see requestRemoteUserDataSince), so the same
				// window is requested again next time.
				if (result != null && error != null && ConnectionError.isSuccess(error)) {
					_dataController.getRemoteUserDataDao().createOrUpdate(result);
					// The time is read when the results arrive, not when the request was sent.
					prefs.edit().putLong(sharedRefKey, getRelativeUTC()).apply();
				}

				// Listeners are notified whether or not the sync succeeded, and the error may be
				// null.
				dispatchRemoteUserDataSynchronized(type, error);
			}
		});
	}


    /**
     * Synchronise the READING_HISTORY and FAVORITE_TITLE RemoteUserData with the server,
     * then retry the pending user data of every type.
     */
    public void synchronizeRemoteUserData() {
        // Reading history is fetched incrementally since the stored timestamp, while favorite
        // titles are fetched in full and replace the local rows.
        synchronizeRemoteUserData(RemoteUserDataInfo.Types.READING_HISTORY);
		requestAllRemoteUserData(RemoteUserDataInfo.Types.FAVORITE_TITLE, -1, -1, new KioskKitRemoteUserDataRetrievedListener() {
			@Override
			public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @Nullable ConnectionError error, @Nullable Collection<RemoteUserData> result) {
				if (result != null && error != null && ConnectionError.isSuccess(error)) {
					// Clear database before commiting new datas
					_dataController.getRemoteUserDataDao().delete("type", RemoteUserDataInfo.Types.FAVORITE_TITLE);
					_dataController.getRemoteUserDataDao().createOrUpdate(result);
				}

				dispatchRemoteUserDataSynchronized(RemoteUserDataInfo.Types.FAVORITE_TITLE, error);
			}
		});

		// Pending queues are replayed for every type, not only for the two types fetched above.
		for (RemoteUserDataInfo.Types type: RemoteUserDataInfo.Types.values()) {
			retryEnqueuedRemoteUserData(type);
		}
    }


	/**
	 * Add a {@link KioskKitRemoteUserDataSynchronisationListener} that will be called
	 * at the end of a synchronization of the {@link com.ralvavan.dp.kioskkit.model.RemoteUserData}.
	 *
	 * @param listener to add
	 */
	public void addRemoteUserDataSynchronisationListener(KioskKitRemoteUserDataSynchronisationListener listener) {
		// Adds and removes lock the same list monitor that dispatch holds, so they cannot
		// interleave with a dispatch running on another thread.
		synchronized (_remoteUserDataSyncListeners) {
			_remoteUserDataSyncListeners.add(listener);
		}
	}


	/**
	 * Remove a {@link KioskKitRemoteUserDataSynchronisationListener} from the listeners.
	 *
	 * @param listener to remove
	 */
	public void removeRemoteUserDataSynchronisationListener(KioskKitRemoteUserDataSynchronisationListener listener) {
		synchronized (_remoteUserDataSyncListeners) {
			_remoteUserDataSyncListeners.remove(listener);
		}
	}


	/**
	 * The lock is held while listeners run. A listener that adds or removes listeners from inside
	 * its callback on the same thread changes the list during iteration, so callbacks must not do
	 * that.
	 */
	private void dispatchRemoteUserDataSynchronized(RemoteUserDataInfo.Types type, @Nullable ConnectionError error) {
		synchronized (_remoteUserDataSyncListeners) {
			for (KioskKitRemoteUserDataSynchronisationListener listener : _remoteUserDataSyncListeners) {
				listener.onRemoteUserDataSynchronized(type, error);
			}
		}
	}


    /**
     * Wipes every type's rows and last-sync timestamps, so the following sync fetches from
     * timestamp 0. Pending queues are left alone, so queued offline writes still replay.
     */
    public void clearAndSynchronizeRemoteUserData() {
		SharedPreferences.Editor prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE).edit();

		for (RemoteUserDataInfo.Types type: RemoteUserDataInfo.Types.values()) {
			_dataController.getRemoteUserDataDao().delete("type", type);
			// Calling apply on each pass commits all removals accumulated on this editor so far.
			prefs.remove(getSharedPrefKeyForLastRemoteUserDataSync(type)).apply();
		}

        synchronizeRemoteUserData();
    }

	//endregion

	//region  Tools

	private void enqueueRemoteUserDataCollection(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<RemoteUserDataInfo> infos) {
		String sharedRefKey = getSharedPrefKeyForPendingRemoteUserData(type);
		SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
		// Copy: the set returned by SharedPreferences must not be modified
		Set<String> pendings = new TreeSet<String>(prefs.getStringSet(sharedRefKey, new TreeSet<String>()));

		StringBuilder builder = new StringBuilder();
		for (RemoteUserDataInfo toAdd : infos) {
			try {
				// The builder is reset for each item so every string holds one JSON object. An
				// item that fails to serialise is skipped, and the rest are still queued.
				builder.setLength(0);
				RemoteUserDataInfo.toJSON(builder, toAdd);
				pendings.add(builder.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		prefs.edit().putStringSet(sharedRefKey, pendings).apply();
	}


	private void retryEnqueuedRemoteUserData(@NonNull RemoteUserDataInfo.Types type) {
		String sharedRefKey = getSharedPrefKeyForPendingRemoteUserData(type);
		SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
		// The set is only read here, never modified.
		Set<String> pending = prefs.getStringSet(sharedRefKey, new TreeSet<String>());
		if (!pending.isEmpty()) {
			try {
				Collection<RemoteUserDataInfo> infos = new ArrayList<>(pending.size());
				for (String userDataJSON : pending) {
					// A single unparsable entry throws, which skips both the send and the removal
					// below.
					infos.add(RemoteUserDataInfo.fromJSON(userDataJSON));
				}

				putRemoteUserDatas(type, infos);
				// The queue is cleared only after every entry parsed and was handed to
				// putRemoteUserDatas. Any exception leaves the whole queue in place for the next
				// retry.
				prefs.edit().remove(sharedRefKey).apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}



	public void deleteRemoteUserDataByKeys(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<String> keys) {
		try {
			// The local deleter matches on the key column alone. Keys are batched and committed
			// together.
			SuperDao<RemoteUserData, String>.Deleter deleter = _dataController.getRemoteUserDataDao().buildDeleter("key", true);
			for (String key : keys) {
				deleter.delete(key);
			}
			deleter.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The server request runs even when the local delete threw, and it is never queued for
		// later.
		_connectionHelper.deleteRemoteUserDataByKeys(type, keys);
	}


	public void deleteRemoteUserDataByKey(@NonNull RemoteUserDataInfo.Types type, @NonNull final String key) {
		// Builds a one-element list through an anonymous ArrayList subclass with an instance
		// initializer.
		Collection<String> keys = new ArrayList<String>(1){{add(key);}};
		deleteRemoteUserDataByKeys(type, keys);
	}


	public long getServerTimeOffset() {
		return _connectionHelper.getServerTimeOffset();
	}


	public long getRelativeUTC() {
		return _connectionHelper.getRelativeUTC();
	}


	//region Reading History
	public void logRemoteReadingHistoryForSource(@NonNull final ReadingHistoryData data) {
		// readEnd is captured before the lookup, so the merged entry records when logging was
		// requested rather than when the callback ran.
		final long readEnd = getRelativeUTC();
		requestRemoteUserDataByKey(RemoteUserDataInfo.Types.READING_HISTORY, data.getIssueID(), new KioskKitRemoteUserDataRetrievedListener() {
			@Override
			public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @Nullable ConnectionError error, @Nullable Collection<RemoteUserData> result) {
				String previousMetadata = null;
				if (result != null && result.size() > 0) {
					// Only the first matching row's metadata is merged. It stays null when the
					// issue has no earlier entry.
					previousMetadata = result.iterator().next().getMetadata();
				}

				String mergedMetadata = RemoteUserData.mergeReadingHistoryMetaData(previousMetadata, data, readEnd);
				Collection<RemoteUserDataInfo> items = new ArrayList<>();

				// The row timestamp is read again here, so it can be later than readEnd.
				items.add(new RemoteUserDataInfo(data.getIssueID(), mergedMetadata, getRelativeUTC()));

				// When the lookup failed with NoConnectionError, the merged entry goes straight to
				// the offline queue and skips the local database until the queue is replayed.
				// Otherwise putRemoteUserDatas writes locally, then sends or queues.
				if (error != null && error.getType().equals(ConnectionError.ConnectionErrorType.NoConnectionError))
				{
					enqueueRemoteUserDataCollection(RemoteUserDataInfo.Types.READING_HISTORY, items);
				} else {
					putRemoteUserDatas(RemoteUserDataInfo.Types.READING_HISTORY, items);
				}
			}
		});
	}


	@Nullable
	public ReadingHistoryData.LocationInfos getLastSourceLocationFromDatabase(String issueID, String sourceID) {
		try {
			SuperDao<RemoteUserData, String> dao = _dataController.getRemoteUserDataDao();
			// Matches the DAO's id column against issueID, limited to READING_HISTORY rows, and
			// uses only the first match.
			RemoteUserData data = dao.queryBuilder().where().idEq(issueID).and().eq("type", RemoteUserDataInfo.Types.READING_HISTORY).queryForFirst();
			if (data != null) {
				// Returns null when no row matches or when the query throws.
				return RemoteUserData.getLastSourceLocationFromMetadata(data.getMetadata(), sourceID);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}


	@Nullable
	public String getLastCrossLocationFromDatabase(String issueID) {
		try {
			SuperDao<RemoteUserData, String> dao = _dataController.getRemoteUserDataDao();
			// Same lookup as for the source location, but extracts the cross location from the
			// stored metadata.
			RemoteUserData data = dao.queryBuilder().where().idEq(issueID).and().eq("type", RemoteUserDataInfo.Types.READING_HISTORY).queryForFirst();
			if (data != null) {
				return RemoteUserData.getLastCrossLocationFromMetadata(data.getMetadata());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	//endregion

	//region favorite title

	public boolean checkFavoriteTitleFromDatabase(final String titleID) {
		try {
			QueryBuilder<RemoteUserData, String> queryBuilder = _dataController.getRemoteUserDataDao().queryBuilder();

			// The where clause restricts rows to one type, so grouping by type leaves at most one
			// candidate row.
			queryBuilder.groupBy("type");

			// Query database
			queryBuilder.where().eq("type", RemoteUserDataInfo.Types.FAVORITE_TITLE).and().eq("key", titleID);
			RemoteUserData remoteUserData = queryBuilder.queryForFirst();

			// A SQLException falls through to false, so a database error reads as "not a
			// favorite".
			return remoteUserData != null;
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}


	public void activateFavoriteTitleByID(@NonNull final String titleID) {
		// Favorites carry no metadata. Their timestamp is the current relative UTC, and they
		// follow the normal local-then-server-or-queue path.
		putRemoteUserData(RemoteUserDataInfo.Types.FAVORITE_TITLE, titleID, getRelativeUTC(), null);
	}


	public void deactivateFavoriteTitleByID(@NonNull final String titleID) {
		// Unfavoriting deletes locally and on the server at once, with no offline queue.
		deleteRemoteUserDataByKey(RemoteUserDataInfo.Types.FAVORITE_TITLE, titleID);
	}

	//endregion

	//region Main reading history
	public void getAllReadingHistoryFromDatabase(int offset, int limit, @NonNull final KioskKitReadingHistoryEntryListener listener) {
		// Adapts the generic rows into ReadingHistoryEntry objects, newest first, and passes a
		// null result through unchanged.
		getAllRemoteUserDataFromDatabase(RemoteUserDataInfo.Types.READING_HISTORY, offset, limit, new KioskKitRemoteUserDataRetrievedListener() {
			@Override
			public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull ConnectionError error, @Nullable Collection<RemoteUserData> result) {
				if (result == null) {
					listener.onUserDataRetrieved(offset, limit, null);
				} else {
					List<ReadingHistoryEntry> transformed = new ArrayList<>(result.size());
					for (RemoteUserData data : result) {
						transformed.add(new ReadingHistoryEntry(data));
					}

					listener.onUserDataRetrieved(offset, limit, transformed);
				}
			}
		});
	}

	//endregion

	private class InnAppSubscriptionValidator implements InAppManager.InAppBillingPurchaseListener {

		private String _purchaseRequestId;
		private String _title;
		private KioskKitPurchaseListener _purchaseListener;

		/**
		 * The subscription title is kept so it can be echoed back in onSubscriptionAdded.
		 */
		public InnAppSubscriptionValidator(String id, String subscriptionTitle, KioskKitPurchaseListener purchaseListener) {
			_title = subscriptionTitle;
			_purchaseListener = purchaseListener;
		}

		/**
		 * Hands the purchase to addProductToCurrentAccount together with this purchase listener,
		 * and always returns false.
		 */
		@Override
		public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
			boolean result = false;
			addProductToCurrentAccount(purchaseData, _purchaseListener);
			return result;
		}

		@Override
		public void onInAppPurchaseValidated(String productId, String purchaseRequestId) {
			// Reports success through a subscription-added listener built for the purchase
			// listener, with NO_ERROR and the stored title.
			createOnSubscriptionAddedListener(_purchaseListener).onSubscriptionAdded(_title, productId, ConnectionError.NO_ERROR, _purchaseRequestId);
		}

		@Override
		public void onInAppPurchaseError(int errorType, String errorMessage, boolean errorMessageAlreadyShown) {
			ConnectionError connectionError;
			// Maps billing error codes as follows: 2 to SubscriptionAlreadyBoughtError, 4 to
			// InAppProductSkuError, 3 to UserCancelNoError, and anything else to
			// ActionFailedError. For example, errorType 7 gives ActionFailedError.
			if (errorType == 2) {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError);
			}
			else if (errorType == 4) {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
			}
			else if (errorType == 3) {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
			}
			else {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
			}
			// The billing message is attached to the mapped error, and errorMessageAlreadyShown is
			// passed through unchanged.
			connectionError.setAditionalMessage(errorMessage);
			_purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, errorMessageAlreadyShown);
		}
	}


	private class InnAppIssueValidator implements InAppManager.InAppBillingPurchaseListener {

		private String _purchaseRequestId;
		private String _issueId;
		private KioskKitPurchaseListener _purchaseListener;

		/**
		 * The issue ID is kept so success can be reported against it.
		 */
		public InnAppIssueValidator(String issueId, KioskKitPurchaseListener purchaseListener) {
			_issueId = issueId;
			_purchaseListener = purchaseListener;
		}

		@Override
		public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
			boolean result = false;
			addProductToCurrentAccount(purchaseData, _purchaseListener);
			return result;
		}

		@Override
		public void onInAppPurchaseValidated(String productId, String purchaseRequestId) {
			ConnectionError error = ConnectionError.NO_ERROR;
			// Reports success through an issue-added listener, with NO_ERROR and the stored issue
			// ID.
			createOnIssueAddedListener(_purchaseRequestId, _purchaseListener, true).onIssueAdded(_issueId, error, _purchaseRequestId);
		}

		@Override
		public void onInAppPurchaseError(int errorType, String errorMessage, boolean errorMessageAlreadyShown) {
			ConnectionError connectionError;
			// Same mapping as the subscription validator, except that 2 yields
			// IssueAlreadyBoughtError and 5 yields ConsumableAlreadyBoughtError. Any other code
			// falls back to ActionFailedError.
			if (errorType == 2) {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError);
			}
			else if (errorType == 4) {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
			}
			else if (errorType == 3) {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
			}
            else if (errorType == 5) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError);
            }
            else {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
			}
			connectionError.setAditionalMessage(errorMessage);
			_purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, errorMessageAlreadyShown);
		}

	}


	/**
	 * Each constant carries a numeric code from 1 to 4 used to convert it to and from an int.
	 */
	protected enum ControllerIssueRequestType {
		ControllerIssueRequestAll(1),
		ControllerIssueRequestLast(2),
		ControllerIssueRequestMonth(3),
		ControllerIssueRequestYear(4);

		private int _issueRequest;

		private ControllerIssueRequestType(int issueRequest) {
			this._issueRequest = issueRequest;
		}

		/**
		 * Returns the constant's numeric code, for example 3 for ControllerIssueRequestMonth.
		 */
		public int getConnectionError() {
			return _issueRequest;
		}

		/**
		 * Inverse of the code getter. Unknown codes fall back to the first constant: both 0 and 9
		 * yield ControllerIssueRequestAll.
		 */
		public static ControllerIssueRequestType getControllerIssueRequestType(int issueRequest) {
			ControllerIssueRequestType controllerIssueRequestType;
			switch (issueRequest) {
				case 1:
					controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestAll;
					break;
				case 2:
					controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestLast;
					break;
				case 3:
					controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestMonth;
					break;
				case 4:
					controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestYear;
					break;
				default:
					controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestAll;
					break;
			}
			return controllerIssueRequestType;
		}
	}
}
