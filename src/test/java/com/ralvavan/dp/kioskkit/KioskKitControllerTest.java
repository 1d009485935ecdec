/*
 * Drives the shared KioskKitController against a PublisherBackend and its in-app store. It checks
 * that fetched titles and issues are written locally and read back, and that saveIssues keeps or
 * replaces the read flag as asked. It also checks that a purchase fails with the default store and
 * succeeds once a test store is put in by reflection, that reading-history locations persist, and
 * that vouchers are redeemed or rejected. setUp sets Certificate's static debug URLs before
 * fetching the controller and blocks until it reports successful initialisation. Callbacks arrive
 * on the main looper, and Answer.await pumps that looper until a value is set.
 */
package com.ralvavan.dp.kioskkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.certificate.Certificate;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.standin.StandInInAppStore;
import com.ralvavan.stub.backend.PublisherBackend;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * KioskKitController against the stand-in backend and the billing stand-in: titles and issues
 * fetched, saved and read back from kioskkit.db, issues saved again with or without their read
 * state, a paid issue that the store leaves unpaid and that a paid store acquires, the reading history
 * and voucher redeems.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KioskKitControllerTest {

    private static PublisherBackend sBackend;
    private KioskKitController _controller;

    @BeforeClass
    public static void startBackend() throws IOException {
        sBackend = new PublisherBackend().start();
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Assigned before the controller is fetched and initialised, so its requests go to this
        // backend.
        Certificate.CORE_DEBUG_URL = sBackend.getBaseUrl() + "/applicationController.php";
        Certificate.MEDIA_DEBUG_URL = sBackend.getBaseUrl() + "/media/";
        _controller = KioskKitController.getInstance(RuntimeEnvironment.getApplication());
        final Answer<Boolean> initialized = new Answer<>();
        // The test fails already in setUp if initialisation is reported as false or is never
        // reported.
        _controller.isInitialized(new OnKioskKitInitializedListener() {
            @Override
            public void onKioskKitInitialized(boolean success) {
                initialized.set(success);
            }
        });
        assertTrue(initialized.await());
    }

    /** Holds the first value a callback gives; callbacks come on the main looper. */
    private static class Answer<T> {
        private T _value;
        /**
         * Set after _value, so a true _done also makes the value visible; it, rather than a null
         * check, marks arrival, because null is a valid answer.
         */
        private volatile boolean _done;

        void set(T value) {
            _value = value;
            _done = true;
        }

        /**
         * Allows up to 600 rounds of idling the main looper and sleeping 25 ms, about 15 s. The
         * value returned may be null, as buy returns for a completed purchase.
         */
        T await() throws InterruptedException {
            for (int i = 0; i < 600 && !_done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertTrue("no callback", _done);
            return _value;
        }
    }

    @Test
    public void titlesAndIssuesAreSavedThenReadBackFromTheDatabase() throws Exception {
        final Answer<List<TitleInfo>> titles = new Answer<>();
        _controller.requestAllTitles(new AllTitlesListener() {
            @Override
            public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error) {
                // The error is checked inside the callback, before the titles are recorded.
                assertEquals(ConnectionErrorType.NoError, error.getType());
                titles.set(allTitles);
            }
        });
        List<TitleInfo> fetched = titles.await();
        assertFalse(fetched.isEmpty());
        List<String> storedIds = new ArrayList<>();
        // getTitles reads the stored titles; the first fetched title must be among them and have
        // the same name when read back by id.
        for (Title title : _controller.getTitles()) {
            storedIds.add(title.getId());
        }
        String titleId = fetched.get(0).getId();
        assertTrue(storedIds.contains(titleId));
        assertEquals(fetched.get(0).getName(), _controller.getTitleWithId(titleId).getName());

        final Answer<List<Issue>> issues = new Answer<>();
        _controller.requestIssuesForTitleWithId(titleId, new KioskKitIssuesListener() {
            @Override
            public void onIssuesUpdated(Title title, List<Issue> issueList, ConnectionError error) {
                assertEquals(ConnectionErrorType.NoError, error.getType());
                issues.set(issueList);
            }
        }, false);
        Issue fetchedIssue = issues.await().get(0);
        // getIssue reads the saved copy, which must match the fetched name and link back to its
        // title.
        Issue stored = _controller.getIssue(fetchedIssue.getId());
        assertNotNull(stored);
        assertEquals(fetchedIssue.getName(), stored.getName());
        assertEquals(titleId, stored.getTitle().getId());
        assertFalse(_controller.getIssueForTitleWithId(titleId).isEmpty());
    }

    @Test
    public void savingIssuesAgainKeepsTheirReadStateOnlyWhenAsked() {
        // Saves issue 9001 with read set to true. The copies saved next come from storedIssue,
        // which never calls setRead.
        Issue read = storedIssue("9001");
        read.setRead(true);
        _controller.saveIssue(read, false);

        // A mutable ArrayList is passed rather than the fixed-size singleton list. With true, the
        // stored read flag survives this save.
        _controller.saveIssues(new ArrayList<>(Collections.singletonList(storedIssue("9001"))), true);
        assertTrue(_controller.getIssue("9001").isRead());

        // With false, the copy's read state replaces the stored one, so the issue reads back as
        // unread.
        _controller.saveIssues(new ArrayList<>(Collections.singletonList(storedIssue("9001"))), false);
        assertFalse(_controller.getIssue("9001").isRead());
    }

    /**
     * Builds a minimal issue with only an id and ReadyForSale availability.
     */
    private static Issue storedIssue(String id) {
        Issue issue = new Issue();
        issue.setId(id);
        issue.setAvailability(ConnectionGlobals.IssueAvailability.ReadyForSale);
        return issue;
    }

    @Test
    public void paidIssueEndsUnpaidAtTheStoreThenAPaidStoreAcquiresIt() throws Exception {
        final Answer<List<Issue>> issues = new Answer<>();
        _controller.requestIssuesForTitleWithId("200", new KioskKitIssuesListener() {
            @Override
            public void onIssuesUpdated(Title title, List<Issue> issueList, ConnectionError error) {
                issues.set(issueList);
            }
        }, false);
        issues.await();
        // the prices the store gives for the issues' SKUs: none for the free issue
        Issue issue = _controller.getIssue("2001");
        assertEquals("3.99", issue.getPrice());
        assertTrue(_controller.getIssue("2002").isFree());

        // With the controller's own in-app manager the purchase fails with ActionFailedError and
        // the issue stays unacquired.
        ConnectionError error = buy(issue);
        assertNotNull("the purchase must not complete", error);
        assertEquals(ConnectionErrorType.ActionFailedError, error.getType());
        assertFalse(_controller.getIssue("2001").isAcquired());

        // Reflection swaps the private _inAppManager for one built on PaidStore. The controller
        // comes from getInstance, so the old manager is restored in finally to keep later tests on
        // the default store.
        Field manager = KioskKitController.class.getDeclaredField("_inAppManager");
        manager.setAccessible(true);
        Object unpaid = manager.get(_controller);
        manager.set(_controller, new InAppManager(InAppManagerFactory.InAppStoreProfile.GOOGLE, new PaidStore()));
        try {
            // null from buy means onPurchaseCompleted was called.
            assertNull(buy(issue));
            assertTrue(_controller.getIssue("2001").isAcquired());
        } finally {
            manager.set(_controller, unpaid);
        }
    }

    /** Buys the issue; gives the error of a failed purchase, null for a completed one. */
    private ConnectionError buy(Issue issue) throws Exception {
        final Answer<ConnectionError> result = new Answer<>();
        ConnectionError sent = _controller.buyIssue(RuntimeEnvironment.getApplication(), issue, new KioskKitPurchaseListener() {
            @Override
            public void onPurchaseCompleted(String productId, String titleId) {
                result.set(null);
            }

            @Override
            public void onPurchaseFailed(String productId, ConnectionError error, boolean userCancelled) {
                result.set(error);
            }
        });
        assertEquals(ConnectionErrorType.NoError, sent.getType());
        return result.await();
    }

    /** The store set to paid, by the tests only: each purchase gives a receipt for the product. */
    private static class PaidStore extends StandInInAppStore {

        PaidStore() {
            super(InAppManagerFactory.InAppStoreProfile.GOOGLE);
        }

        @Override
        public void purchase(String productId, InAppManager.InAppItemType itemType, String payload, PurchaseCallback callback) {
            callback.onPurchased("{\"productId\":\"" + productId + "\",\"orderId\":\"test-" + productId + "\"}", "test-signature");
        }
    }

    @Test
    public void readingHistoryIsLoggedThenItsLocationsAreReadFromTheDatabase() throws Exception {
        ReadingHistoryData reading = new ReadingHistoryData();
        // Prepares a reading of issue 1001 from source src-1001, using the controller's relative
        // UTC time and server time offset.
        reading.prepareForReaderLaunch("1001", "src-1001", _controller.getRelativeUTC(), _controller.getServerTimeOffset(), null, null);
        reading.setLastSourceLocation("page-5");
        reading.setLastCrossLocation("article-2");
        _controller.logRemoteReadingHistoryForSource(reading);

        // Logging gives no callback, so this polls the database instead: up to 400 rounds of
        // idling the main looper and sleeping 25 ms, about 10 s, until the source location
        // appears.
        for (int i = 0; i < 400 && _controller.getLastSourceLocationFromDatabase("1001", "src-1001") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        ReadingHistoryData.LocationInfos location = _controller.getLastSourceLocationFromDatabase("1001", "src-1001");
        assertNotNull(location);
        assertEquals("page-5", location.getLocation());
        assertEquals("article-2", _controller.getLastCrossLocationFromDatabase("1001"));
        // Source locations are kept per issue and source id, so another source id gives null. The
        // cross location is looked up by issue id alone.
        assertNull(_controller.getLastSourceLocationFromDatabase("1001", "prv-1001"));
    }

    @Test
    public void voucherRedeemSucceedsForAGoodCodeAndFailsForAWrongOne() throws Exception {
        final Answer<ConnectionError> good = new Answer<>();
        _controller.requestUseVoucher("WELCOME1002", voucherListener(good));
        assertEquals(ConnectionErrorType.NoError, good.await().getType());

        final Answer<ConnectionError> wrong = new Answer<>();
        _controller.requestUseVoucher("NO-SUCH-CODE", voucherListener(wrong));
        // Only a non-success is required for a wrong code, not a particular error type.
        assertFalse(ConnectionError.isSuccess(wrong.await()));
    }

    /**
     * Maps completion to NO_ERROR and failure to its error, so both paths fill the same Answer.
     */
    private static KioskKitVoucherListener voucherListener(final Answer<ConnectionError> answer) {
        return new KioskKitVoucherListener() {
            @Override
            public void onUseVoucherCompleted(String voucherCode) {
                answer.set(ConnectionError.NO_ERROR);
            }

            @Override
            public void onUseVoucherFailed(String voucherCode, ConnectionError error) {
                answer.set(error);
            }
        };
    }
}
