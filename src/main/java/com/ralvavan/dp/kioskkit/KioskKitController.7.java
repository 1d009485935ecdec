/*
 * Keeps the local kiosk database in step with catalogue data from the connection layer, and
 * answers queries on that data. Read methods query issue and title DAOs through _dataController
 * and pass every result through isIssueAvailable, so callers only see available issues. Write
 * paths turn TitleInfo and IssueInfo objects into Title, Product and Issue rows. They collect
 * product ids, fetch SKUs with a blocking call to _skuModule and attach them, then delete the old
 * rows or links before saving the new ones. Category removal walks the category tree recursively
 * through batched deleters, and deleter failures are printed and swallowed, so callers get no
 * error.
 */
package com.ralvavan.dp.kioskkit;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.utils.CollectionsUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Final controller that receives connection, demo, initialization and library-display callbacks.
 * The static flags below are read on every title update, so changing them at runtime changes later
 * updates.
 */
public final class KioskKitController implements ConnectionListener,
        DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * When true, updateTitlesInDatabase logs how many auto products were deleted. It controls
     * nothing else in the code shown.
     */
    public static boolean LOG_ENABLE = false;


    /**
     * With the default true, updateTitlesInDatabase does not request issue lists for each saved
     * title.
     */
    @Deprecated
    public static boolean UPDATED_ONLY_TITLES = true;
    /**
     * With the default true, no user subscription request is made during a title update, whatever
     * MULTIPLE_TITLES_SUBSCRIPTIONS holds.
     */
    @Deprecated
    public static boolean DONT_REQUEST_USER_SUBSCRIPTIONS = true;
    /**
     * Only read when DONT_REQUEST_USER_SUBSCRIPTIONS is false. True requests subscriptions once
     * before the title loop; false requests them per title inside the loop.
     */
    @Deprecated
    public static boolean MULTIPLE_TITLES_SUBSCRIPTIONS = false;

    /* ************************************************************************************** */
    /* ************************************ PRIVATE FIELDS ********************************** */
    /* ************************************************************************************** */

    /**
     * The KioskDataController used for connection to database
     */
    private final KioskKitDataController _dataController;
    /**
     * Used to send pending subscription purchases to the current account after titles are saved.
     */
    private ConnectionHelper _connectionHelper;
    /**
     * Builds the NoTitlesError and NoIssuesError values that are passed to performError.
     */
    private ConnectionErrorFactory _connectionErrorFactory;
    /**
     * Kind of issue request last started; it is set together with _issueRequestDate.
     */
    private ControllerIssueRequestType _issueRequest;
    private Date _issueRequestDate;

    /**
     * Source of SKUs for product ids. When null, requestSkusInternal returns an empty list, and
     * products and issues keep the SKUs they already carry.
     */
    private SkuModuleImpl _skuModule;

    //Maximum time in milliseconds to wait for an asynchronous result before going on
    private static long MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS = 5000l;


}
