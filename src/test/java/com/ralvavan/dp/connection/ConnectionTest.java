/*
 * Exercises the connection layer against a PublisherBackend started once for the class. The tests
 * cover the ConnectionHelper handshake and demo mode, one call from each request manager family
 * parsed into its model, and the mapping of failures to ConnectionErrorType. Before each test,
 * setUp points Certificate's debug URLs at the backend, marks the backend available again, and
 * initialises the shared ConnectionManager with its session invalidated. Every request reports
 * into a Result callback. await pumps the main looper until that callback has run, and success
 * asserts NoError before returning the parsed value.
 */
package com.ralvavan.dp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.certificate.Certificate;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;
import com.ralvavan.dp.connection.request.manager.CategoryRequestManager;
import com.ralvavan.dp.connection.request.manager.FeaturedItemRequestManager;
import com.ralvavan.dp.connection.request.manager.IssueRequestManager;
import com.ralvavan.dp.connection.request.manager.LibraryRequestManager;
import com.ralvavan.dp.connection.request.manager.PurchaseRequestManager;
import com.ralvavan.dp.connection.request.manager.RemoteUserDataRequestManager;
import com.ralvavan.dp.connection.request.manager.SearchRequestManager;
import com.ralvavan.dp.connection.request.manager.StoreModelRequestManager;
import com.ralvavan.dp.connection.request.manager.TitleRequestManager;
import com.ralvavan.stub.backend.PublisherBackend;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The connection layer against the stand-in backend: the session handshake through ConnectionHelper, the demo
 * mode of the default certificate, one call of each request manager family parsed into its model, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectionTest
{
    /**
     * Shared by every test in the class, so any state set on it carries over unless setUp resets
     * it.
     */
    private static PublisherBackend sBackend;
    private ConnectionManager _connectionManager;

    @BeforeClass
    public static void startBackend() throws IOException
    {
        sBackend = new PublisherBackend().start();
    }

    @AfterClass
    public static void stopBackend()
    {
        sBackend.stop();
    }

    @Before
    public void setUp()
    {
        // These URLs are static fields and are assigned before the ConnectionManager is fetched
        // and initialised, so each request that follows goes to this backend.
        Certificate.CORE_DEBUG_URL = sBackend.getBaseUrl() + "/applicationController.php";
        Certificate.MEDIA_DEBUG_URL = sBackend.getBaseUrl() + "/media/";
        // unavailableServerGivesServerError503 switches the backend to unavailable; resetting it
        // here keeps that from reaching the other tests.
        sBackend.setUnavailable(false);
        _connectionManager = ConnectionManager.getInstance(RuntimeEnvironment.getApplication());
        _connectionManager.init();
        // Each test begins without an open session.
        _connectionManager.getSessionManager().invalidateSession();
    }

    /** Records the callback, which Volley delivers on the main looper. */
    private static class Result<T> implements Callback<T>
    {
        T result;
        ConnectionError error;
        /**
         * done is volatile and is written after result and error, so once await sees it true the
         * other two fields are visible as well.
         */
        volatile boolean done;

        @Override
        public void callback(T result, int outputFlags, ConnectionError error)
        {
            this.result = result;
            this.error = error;
            done = true;
        }

        /**
         * Each round runs the tasks queued on the main looper, where the callbacks are delivered,
         * then sleeps 25 ms. The limit is 400 rounds, about 10 s. Returns this so that success()
         * or error can be chained.
         */
        Result<T> await() throws InterruptedException
        {
            for (int i = 0; i < 400 && !done; i++)
            {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertTrue("no callback", done);
            return this;
        }

        /**
         * Requires error to be set, because a success is reported as an error object of type
         * NoError rather than as null.
         */
        T success()
        {
            assertEquals(ConnectionErrorType.NoError, error.getType());
            return result;
        }
    }

    @Test
    public void connectSaysHelloAndOpensASession() throws Exception
    {
        final Result<Void> hello = new Result<>();
        ConnectionHelper helper = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        // The listener gives only an error, so it reports into a Result<Void> with a null result.
        helper.connect(new OnConnectionEstablishedListener()
        {
            @Override
            public void onConnectionEtablished(ConnectionError error)
            {
                hello.callback(null, 0, error);
            }
        });
        hello.await().success();
        // A successful connect must leave a session open.
        assertTrue(helper.hasSessionOpen());
    }

    @Test
    public void defaultCertificateRunsInDemoMode() throws Exception
    {
        final Result<Boolean> initialized = new Result<>();
        final Result<Void> demo = new Result<>();
        ConnectionHelper helper = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.setDemoListener(new DemoListener()
        {
            @Override
            public void onDemoEnabled()
            {
                demo.callback(null, 0, ConnectionError.NO_ERROR);
            }
        });
        // Passing null as the certificate is expected to initialise successfully and also to call
        // the demo listener registered just above.
        helper.initialize(null, new OnConnectionHelperInitializedListener()
        {
            @Override
            public void onConnectionHelperInitialized(boolean isInitialized)
            {
                // The error is always NO_ERROR here, so success() simply returns isInitialized.
                initialized.callback(isInitialized, 0, ConnectionError.NO_ERROR);
            }
        });
        assertTrue(initialized.await().success());
        // Only the arrival of onDemoEnabled is checked; success() is not called on it.
        demo.await();
    }

    @Test
    public void badLoginGivesBadLoginError() throws Exception
    {
        Result<Void> link = new Result<>();
        new AccountRequestManager(_connectionManager).linkDeviceWithUser("reader@example.com", "wrong-password", link);
        // The error is read directly, because success() would fail on a BadLoginError.
        assertEquals(ConnectionErrorType.BadLoginError, link.await().error.getType());
    }

    @Test
    public void unavailableServerGivesServerError503() throws Exception
    {
        // setUp switches this back for the next test.
        sBackend.setUnavailable(true);
        Result<List<CategoryInfo>> categories = new Result<>();
        new CategoryRequestManager(_connectionManager).getAllCategories(2, null, categories);
        assertEquals(ConnectionErrorType.ServerError503, categories.await().error.getType());
    }

    @Test
    public void categoriesIssuesAndTitlesAreParsed() throws Exception
    {
        Result<List<CategoryInfo>> categories = new Result<>();
        new CategoryRequestManager(_connectionManager).getAllCategories(2, null, categories);
        assertFalse(categories.await().success().get(0).getName().isEmpty());

        Result<List<IssueInfo>> issues = new Result<>();
        new IssueRequestManager(_connectionManager, RuntimeEnvironment.getApplication())
                .getIssuesByIds(2, null, Collections.singletonList("1001"), null, issues);
        IssueInfo issue = issues.await().success().get(0);
        assertEquals("1001", issue.getId());
        assertEquals("Fanga Daily #1", issue.getName());

        Result<List<TitleInfo>> titles = new Result<>();
        // The call with null ids is expected to give exactly two titles.
        new TitleRequestManager(_connectionManager).getTitlesByIds(2, null, null, false, -1, -1, titles);
        assertEquals(2, titles.await().success().size());
    }

    @Test
    public void storeModelFeaturedItemsSearchAndProductsAreParsed() throws Exception
    {
        Result<StoreModelInfo> storeModel = new Result<>();
        new StoreModelRequestManager(_connectionManager, RuntimeEnvironment.getApplication())
                .getStoreModel(2, null, "home", Locale.ENGLISH, storeModel);
        StoreModelInfo home = storeModel.await().success();
        assertEquals("home", home.getKey());
        assertFalse(home.getStoreElementInfoList().isEmpty());

        Result<List<FeaturedItemInfo>> featured = new Result<>();
        new FeaturedItemRequestManager(_connectionManager, RuntimeEnvironment.getApplication()).getFeaturedItems(2, null, "home", "en", featured);
        FeaturedItemInfo item = featured.await().success().get(0);
        // The first featured item links to issue 1001 through its link type and link source.
        assertEquals(FeaturedItemInfo.FeaturedItemLinkType.issue, item.getLinkType());
        assertEquals("1001", item.getLinkSource());

        Result<List<IssueInfo>> found = new Result<>();
        new SearchRequestManager(_connectionManager).searchIssues(2, null, "Daily", null, found);
        assertFalse(found.await().success().isEmpty());

        Result<List<ProductInfo>> products = new Result<>();
        new PurchaseRequestManager(_connectionManager).getProductsFromSku(2, null,
                Collections.singletonList("com.ralvavan.proto.fanga.daily.sub1m"), null, -1, -1, products);
        // The SKU must be parsed into a product whose id is "sub-daily-1m".
        assertEquals("sub-daily-1m", products.await().success().get(0).getProductId());
    }

    @Test
    public void userDataLibraryAndNotificationsAreStored() throws Exception
    {
        RemoteUserDataRequestManager userData = new RemoteUserDataRequestManager(_connectionManager);
        Result<Void> put = new Result<>();
        // Writes one FAVORITE_TITLE entry under key "100" and then reads it back by the same type
        // and key. The metadata JSON string must come back unchanged.
        userData.putRemoteUserData(RemoteUserDataInfo.Types.FAVORITE_TITLE,
                Collections.singletonList(new RemoteUserDataInfo("100", "{\"favorite\":true}", 1000L)), put);
        put.await().success();
        Result<List<RemoteUserDataInfo>> read = new Result<>();
        userData.getRemoteUserDataByKeys(2, null, RemoteUserDataInfo.Types.FAVORITE_TITLE, Collections.singletonList("100"), read);
        assertEquals("{\"favorite\":true}", read.await().success().get(0).getMetadata());

        Result<Void> added = new Result<>();
        LibraryRequestManager library = new LibraryRequestManager(_connectionManager);
        // Adding issue 1001 to the library must make it the first issue that the library listing
        // gives back.
        library.addIssuesToLibrary(Collections.singletonList("1001"), added);
        added.await().success();
        Result<List<IssueInfo>> inLibrary = new Result<>();
        library.getIssuesInLibrary(2, null, -1, -1, null, inLibrary);
        assertEquals("1001", inLibrary.await().success().get(0).getId());

        Result<Void> subscribed = new Result<>();
        // Only the absence of an error is checked for the notification subscription.
        new NotificationRequestManager(_connectionManager).subscribeToNotifications("push-token", null, subscribed);
        subscribed.await().success();
    }
}
