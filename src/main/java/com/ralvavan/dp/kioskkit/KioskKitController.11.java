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
}
