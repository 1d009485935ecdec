/*
 * Fetches kiosk catalogue data through the connection helper, turns it into kiosk model objects,
 * saves it to the local database and reports to a caller's listener in two stages. For category
 * items and navigation menus, the connection call runs inside a Runnable handed to
 * executeDPConnectionTask. On success, a BaseAsyncTask transforms the data and posts a "Got"
 * notification to the UI handler. It then waits up to
 * MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS for that notification, writes to
 * the database and reports "Persisted" from onPostExecute. Failures send a single "Got" call with
 * null lists. Remote user data requests pass through with only a model conversion. All calls share
 * _connectionHelper, _dataController and _issueAvailability.
 */
package com.ralvavan.dp.kioskkit;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.NavigationMenuListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.ResumeListener;
import com.ralvavan.dp.connection.listener.account.RemoteUserDataInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitResumeListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as a listener for the connection layer and passes itself as the callback of
 * unlinkDeviceWithUser when a remotely disconnected account is unlinked on resume.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener
{
    /**
     * The {@link ConnectionHelper} saved, this is the DPCS connection implementation uses.
     */
    private ConnectionHelper _connectionHelper;
    /**
     * Final, so it is assigned once; the issue save path uses its issue DAO to give issues an
     * empty "sources" collection before they are saved.
     */
    private final KioskKitDataController _dataController;

    /**
     * Represent the wished filtration of issue depending of the state of there SKU.
     */
    private ConnectionGlobals.IssueAvailability _issueAvailability;

    /**
     * MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS the maximum time we migth wait a
     * {@link KioskKitCategoriesListener} registered by the user to be executed before saving DB
     * items, to avoid deadlock.
     */
    private static long MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS = 5000;

}
