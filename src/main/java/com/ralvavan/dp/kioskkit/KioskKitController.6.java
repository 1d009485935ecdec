/*
 * Couples the remote connection helper with the local ORMLite-backed store for issues, titles and
 * categories. Remote requests are wrapped in Runnables and handed to executeDPConnectionTask;
 * their callbacks then persist results through _dataController and notify both a per-call listener
 * and the registered search listeners. Local searches load rows through the getIssues overloads,
 * getTitles or getCategories, then filter them in memory by word matching on name, description and
 * selected metadata. Every write that touches SKUs and issues together locks on _dataController,
 * so related rows are written as one step. The month request stores its type and date in fields
 * that its asynchronous callback reads back later.
 */
package com.ralvavan.dp.kioskkit;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ApplicationData;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.UpdateUserRightsListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueSearchListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.search.SearchConstants;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.utils.BaseAsyncTask;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Broadcast targets for remote search results, notified after the per-call listener. A
     * copy-on-write list lets the loops iterate it while listeners are added or removed on another
     * thread.
     */
    private CopyOnWriteArrayList<KioskKitIssuesSearchListener> _kioskKitIssuesSearchListeners;

    /**
     * Gives access to the DAOs and also serves as the monitor for the save methods, so SKU and
     * issue writes from different threads do not interleave.
     */
    private final KioskKitDataController _dataController;

    private ConnectionHelper _connectionHelper;

    /**
     * Set by updateIssuesForMonthInDate and read again inside its asynchronous callback. A later
     * call that changes it before that callback runs therefore redirects the refresh to the newer
     * date.
     */
    private Date _issueRequestDate;
    private ControllerIssueRequestType _issueRequest;

}
