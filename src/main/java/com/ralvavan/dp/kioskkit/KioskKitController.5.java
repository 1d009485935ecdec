/*
 * Acts as the kiosk's entry point for server requests about issues, featured items, category and
 * title searches, and push notifications. Each public request wraps its ConnectionHelper call in a
 * Runnable and passes it to executeDPConnectionTask. The helper's callback then either reports
 * straight to the caller's optional listener with the ConnectionError, or first converts or stores
 * the results in a BaseAsyncTask and reports from its onPostExecute step. Push subscribe and
 * unsubscribe share the _isPushNotificationSubscribing flag and a one-shot "progressing" listener.
 * Every path of those two calls performPushNotificationRequestProgressingCompleted, which notifies
 * that listener and clears the flag.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.category.CategorySearchListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.title.TitleSearchListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesSearchListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.LocationUtils;
import com.ralvavan.utils.firebase.FirebaseUtils;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The class is final, so it cannot be subclassed. The connection-side listener interfaces it
 * implements let it be handed to the connection layer as a callback target.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener,
        DisplayInLibraryIssuesListener {

    /**
     * Static, so it is shared by every instance; it only gates the Log.d and Log.e calls in the
     * push methods and defaults to false, so nothing is logged unless it is switched on.
     */
    public static boolean LOG_ENABLE = false;

    /**
     * A copy-on-write list, so the loop in the deprecated featured-items callback iterates over a
     * snapshot and is not disturbed if listeners are added or removed at the same time.
     */
    private CopyOnWriteArrayList<KioskKitFeaturedItemsListener> _kioskKitFeaturedItemsListeners;

    /**
     * Holds at most one waiter. It is set by isPushNotificationRequestProgressing and cleared
     * after being notified once, and a second registration replaces the first.
     */
    private KioskKitPushNotificationsRequestProgressingListener _kioskKitPushNotificationsRequestProgressingListener;

    /**
     * Used for Firebase registration, the tester token file in the external cache directory, the
     * location lookup and the error factory.
     */
    private Context _context;

    /**
     * True from the start of a push subscribe or unsubscribe until
     * performPushNotificationRequestProgressingCompleted resets it. The atomic wrapper makes reads
     * and writes from callback threads visible to each other.
     */
    private AtomicBoolean _isPushNotificationSubscribing;

    /**
     * Every server request in this class goes through this helper, always from inside a Runnable
     * handed to executeDPConnectionTask.
     */
    private ConnectionHelper _connectionHelper;

    /**
     * Builds errors for conditions detected locally, such as a successful response that contains
     * no issues.
     */
    private ConnectionErrorFactory _connectionErrorFactory;
}
