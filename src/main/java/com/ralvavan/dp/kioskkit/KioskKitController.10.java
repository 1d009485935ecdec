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

}
