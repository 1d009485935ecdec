/*
 * Serves kiosk category data from a local store and refreshes it from a remote connection helper.
 * Read methods query the DAOs held by the data controller, filter blank ids and unavailable
 * issues, and sort link rows in memory by their order field. Each request method runs a connection
 * call through executeDPConnectionTask. On success, a background task converts the received
 * CategoryInfo objects to Category models and posts a "got" callback to the UI handler. It then
 * waits up to five seconds for that callback to run, saves the rows under the data controller's
 * lock, and finally reports a "persisted" callback.
 */
package com.ralvavan.dp.kioskkit;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.CategoriesByIdsListener;
import com.ralvavan.dp.connection.listener.category.CategoryByIdListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoryListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.comparator.CategoryIssueComparator;
import com.ralvavan.dp.kioskkit.model.comparator.CategoryTitleComparator;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorCriteria;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorUtil;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the listener for connection, demo, helper-initialization and library-display events, and
 * holds the shared state that all request and query methods read.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Upper bound, in milliseconds, on how long a background save waits for its UI "got" callback
     * to run; after 5000 ms the save goes ahead whether or not the UI has run.
     */
    private static long MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS = 5000;

    /**
     * Source of every DAO used here, and also the monitor that the save methods synchronize on so
     * that their writes never interleave.
     */
    private final KioskKitDataController _dataController;
    /**
     * Performs the remote category requests; it must be set before any request method's task runs,
     * because each task dereferences it.
     */
    private ConnectionHelper _connectionHelper;

    /**
     * Serializes the image id lists and metadata of a CategoryInfo into the JSON string fields of
     * Category.
     */
    private Gson _gson;

}
