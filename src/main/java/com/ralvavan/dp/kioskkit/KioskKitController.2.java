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

}
