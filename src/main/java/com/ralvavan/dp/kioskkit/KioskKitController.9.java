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
}
