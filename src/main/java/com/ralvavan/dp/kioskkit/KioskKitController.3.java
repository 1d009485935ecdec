/*
 * Connects the kiosk layer to a ConnectionHelper. Each public request wraps its server call in a
 * Runnable handed to executeDPConnectionTask. The helper's callback then either reports a failure
 * straight to the caller's listener, or starts a BaseAsyncTask. That task's doInBackground turns
 * server infos into Issue, Source, Title and Sku objects and saves them, and its onPostExecute
 * notifies the listener or calls performIssueListUpdated. Library edits change and save issues
 * locally before sending only their non-null ids to the server. The _issueRequest and
 * _issueRequestDate fields are written when a request starts and read again in a later
 * post-execute step, and the URL getters simply delegate to the helper.
 */
package com.ralvavan.dp.kioskkit;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitMetadatasListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.UserSource;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.framework.event.LogEvent;
import com.ralvavan.utils.BaseAsyncTask;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the connection listener interfaces so the controller can be passed as its own
 * callback, as addIssuesToUserLibrary always does and removeIssuesFromUserLibrary does when no
 * listener is given.
 */
public final class KioskKitController implements ConnectionListener, DemoListener,
        OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    // Request all titles.
    @Deprecated
    public static boolean REQUEST_ALL_TITLES = false;
    // Multi part access
    public static boolean MULTI_PART_ACCESS = false;

    /**
     * Connection helper used to connect to server.
     */
    private ConnectionHelper _connectionHelper;

    /**
     * Gives direct DAO access for Source and UserSource rows in requestSourceForIssue; being
     * final, it is assigned once per instance and never replaced.
     */
    private final KioskKitDataController _dataController;

    /**
     * Kind of issue request in progress. Request methods set it to ControllerIssueRequestAll when
     * their task runs, and the post step of requestPurchasedIssuesFiltered switches on it. That
     * step reads it when onPostExecute runs rather than capturing it, so whatever value it holds
     * at that moment picks between updateIssueInDate and the listener.
     */
    private ControllerIssueRequestType _issueRequest;
    /**
     * Date handed to updateIssueInDate in the Year and Month branches; it is cleared to null every
     * time _issueRequest is set to ControllerIssueRequestAll.
     */
    private Date _issueRequestDate;

    /**
     * Builds the NoIssuesError that requestPurchasedIssuesFiltered reports on failure, in place of
     * the error the server returned.
     */
    private ConnectionErrorFactory _connectionErrorFactory;
}
