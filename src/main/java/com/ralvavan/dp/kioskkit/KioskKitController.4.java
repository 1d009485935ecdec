/*
 * Fronts the connection helper for a kiosk client. Image URL lookups pass straight through to it.
 * Subscription and issue requests are wrapped in Runnables and handed to executeDPConnectionTask,
 * and their server callbacks turn ProductInfo or IssueInfo records into Product, Sku and Issue
 * models. Those models are written to local storage in a BaseAsyncTask's doInBackground, and
 * onPostExecute reports the result to the caller's listener and, when asked, to the global hooks
 * performIssueListUpdated or performSubscriptionsUpdated. Local reads of stored issues use ORMLite
 * query builders from _dataController, and every request path dereferences _connectionHelper, so
 * it must be set before any of them runs.
 */
package com.ralvavan.dp.kioskkit;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.AllTitlesIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.subscription.AllUserSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.subscription.TitleSubscriptionsListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorCriteria;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorUtil;
import com.ralvavan.dp.kioskkit.model.comparator.IssueComparator;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.j256.ormlite.stmt.QueryBuilder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements the connection listener interfaces so it can pass itself as the callback, as
 * requestUserSubscriptionsForTitleId does with KioskKitController.this.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Supplies the issue DAO used by the local database queries below; being final, it is fixed
     * for the controller's lifetime.
     */
    private final KioskKitDataController _dataController;

    /**
     * Every remote request and image URL lookup goes through this helper; it also holds the user
     * data whose subscribed product list is rewritten on each application-wide subscription
     * refresh.
     */
    private ConnectionHelper _connectionHelper;
    /**
     * Builds the NoIssuesError reported when a successful issue request returns an empty list.
     */
    private ConnectionErrorFactory _connectionErrorFactory;
    /**
     * Availability filter sent with every title issue request, both the latest-issue and the
     * paginated ones.
     */
    private ConnectionGlobals.IssueAvailability _issueAvailability;

}
