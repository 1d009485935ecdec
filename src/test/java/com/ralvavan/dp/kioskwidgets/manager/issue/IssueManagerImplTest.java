/*
 * Exercises the issue manager against a local PublisherBackend started once per class. Each test
 * opens a fresh kiosk session and builds the manager from its factory. Issues are acquired through
 * buy or a voucher, then read back page by page or filtered by title. Downloads report through a
 * ZaveDownloadManager listener that appends short event strings. Results of asynchronous requests
 * are captured by the Result callback, whose await runs the main looper until a ConnectionError
 * arrives and asserts that it is a success.
 */
package com.ralvavan.dp.kioskwidgets.manager.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.service.KioskKitServiceFactoryImpl;
import com.ralvavan.dp.kioskwidgets.KioskTestSession;
import com.ralvavan.dp.kioskwidgets.manager.KioskKitManagerFactoryImpl;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.framework.utils.net.exceptions.HttpException;
import com.ralvavan.stub.backend.PublisherBackend;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The issue manager against the stand-in backend: the library of purchased issues (pages, title filter) and
 * the download of an issue, completed or refused by the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IssueManagerImplTest {

    /** Network only */
    private static final int NETWORK = 2;
    /** Output flag: the server has more items */
    private static final int MORE_TO_LOAD = 0x20000;

    private static PublisherBackend sBackend;

    private Application _application;
    private KioskKitController _kkController;
    private IssueManagerInterface _issueManager;
    /**
     * Filled by the listener installed in download(): "completed", "canceled", or "failed " plus
     * an HTTP status or exception text. download() waits until it holds at least one entry.
     */
    private final List<String> _downloadEvents = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        sBackend = new PublisherBackend().start();
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    @Before
    public void setUp() throws Exception {
        _application = RuntimeEnvironment.getApplication();
        _kkController = KioskTestSession.open(_application, sBackend);
        _issueManager = new KioskKitManagerFactoryImpl(_application).getIssueManager();
        // The issue service is handed to the manager before initialize is called. The last two
        // arguments of initialize are null here.
        _issueManager.setIssueService(new KioskKitServiceFactoryImpl(_application).getIssueService());
        _issueManager.initialize(_application, null, null);
    }

    @Test
    public void purchasedIssuesComeByPageAndByTitle() throws Exception {
        // Three issues are purchased: 1001 and 2002 are bought as free issues, and 1002 comes from
        // a voucher.
        acquireFreeIssue("1001");
        acquireFreeIssue("2002");
        redeemVoucher("WELCOME1002");

        Result<List<IssueKiosk>> firstPage = new Result<>();
        // With a page size of 2 and an offset of 0 out of three purchases, two items come back and
        // MORE_TO_LOAD is set, because one issue remains.
        _issueManager.retrieveIssueKioskListPurchased(NETWORK, 2, 0, null, null, null, firstPage);
        firstPage.await();
        assertEquals(2, firstPage.result.size());
        assertTrue((firstPage.flags & MORE_TO_LOAD) != 0);

        Result<List<IssueKiosk>> lastPage = new Result<>();
        // The offset of 2 reaches the third and last purchase: one item comes back and
        // MORE_TO_LOAD is clear.
        _issueManager.retrieveIssueKioskListPurchased(NETWORK, 2, 2, null, null, null, lastPage);
        lastPage.await();
        assertEquals(1, lastPage.result.size());
        assertEquals(0, lastPage.flags & MORE_TO_LOAD);

        PurchasedIssueFilter dailyOnly = new PurchasedIssueFilter();
        dailyOnly.addTitleId("100");
        Result<List<IssueKiosk>> daily = new Result<>();
        // With -1 for both page size and offset, the test expects every purchased issue of title
        // "100" rather than a page. That is 1001 and 1002, but not 2002.
        _issueManager.retrieveIssueKioskListPurchased(NETWORK, -1, -1, null, dailyOnly, null, daily);
        daily.await();
        List<String> ids = new ArrayList<>();
        for (IssueKiosk issue : daily.result) {
            ids.add(issue.getId());
            assertTrue(issue.isAcquired());
        }
        assertEquals(2, ids.size());
        assertTrue(ids.contains("1001") && ids.contains("1002"));
    }

    @Test
    public void downloadOfAnAcquiredIssueCompletes() throws Exception {
        IssueKiosk issue = acquireFreeIssue("1001");
        SourceKiosk content = download(issue);

        assertEquals("completed", _downloadEvents.get(_downloadEvents.size() - 1));
        assertTrue(content.isDownloaded());
        assertTrue(content.isReadable());
        assertEquals(100, content.getGlobalDownloadProgress());
        // The content is also expected to be registered as downloaded in ZaveDownloadManager under
        // the zave id built from the issue and its content source id.
        assertTrue(ZaveDownloadManager.getInstance(_application).isDownloaded(IssueKioskUtils.getZaveId(issue, content.getId())));
    }

    @Test
    public void downloadRefusedByTheServerLeavesTheIssueNotDownloaded() throws Exception {
        IssueKiosk issue = acquireFreeIssue("2002");
        final ConnectionError[] reset = new ConnectionError[1];
        // Resets the purchases on the server after the issue was acquired locally. The server
        // should then refuse the content request.
        _kkController.resetPurchases(new OnKioskKitPurchasesResetListener() {
            @Override
            public void onPurchasesReset(ConnectionError error) {
                reset[0] = error;
            }
        });
        KioskTestSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reset[0] != null;
            }
        });

        SourceKiosk content = download(issue);

        // A refused download reaches onExceptionOccurred with an HttpException. Its status 403
        // becomes the event "failed 403".
        assertEquals("failed 403", _downloadEvents.get(_downloadEvents.size() - 1));
        assertFalse(content.isDownloaded());
        assertFalse(content.isDownloading());
        // Progress stays at 0, and no zave is recorded as downloaded.
        assertEquals(0, content.getGlobalDownloadProgress());
        assertFalse(ZaveDownloadManager.getInstance(_application).isDownloaded(IssueKioskUtils.getZaveId(issue, content.getId())));
    }

    /**
     * Takes a free issue as the issue screen does (buy), then reads it again with the URL of its content.
     */
    private IssueKiosk acquireFreeIssue(String issueId) throws Exception {
        // buy needs an Activity, so a minimal one is built and set up with Robolectric.
        final IssueKiosk issue = retrieveIssue(issueId);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        _issueManager.buy(activity, issue);
        // Polls the acquired flag on the same object that was passed to buy. The value returned
        // comes from a second retrieval instead.
        KioskTestSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return issue.isAcquired();
            }
        });
        return retrieveIssue(issueId);
    }

    private IssueKiosk retrieveIssue(String issueId) throws Exception {
        Result<IssueKiosk> issue = new Result<>();
        // Result.await asserts that the request succeeded, so a missing issue fails here rather
        // than returning null.
        _issueManager.retrieveIssueKiosk(issueId, NETWORK, issue);
        issue.await();
        return issue.result;
    }

    private void redeemVoucher(String code) throws Exception {
        final boolean[] redeemed = new boolean[1];
        // onUseVoucherFailed records nothing. A refused voucher therefore shows up as a "timed
        // out" failure, once the await loop has run its 400 rounds of 25 ms.
        _kkController.requestUseVoucher(code, new KioskKitVoucherListener() {
            @Override
            public void onUseVoucherCompleted(String voucherCode) {
                redeemed[0] = true;
            }

            @Override
            public void onUseVoucherFailed(String voucherCode, ConnectionError error) {
            }
        });
        KioskTestSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return redeemed[0];
            }
        });
    }

    /**
     * Downloads the content of the issue through the manager and waits for the download to end.
     */
    private SourceKiosk download(IssueKiosk issue) throws Exception {
        // Adds a new listener to the shared ZaveDownloadManager on every call. Events are recorded
        // whatever zave id they carry.
        ZaveDownloadManager.getInstance(_application).addListener(new ZaveDownloadManager.ZaveDownloadManagerListener() {
            @Override
            public void onProgressChanged(String zaveId, HashMap<String, Object> tags, int globalProgress, int firstPartProgress) {
            }

            @Override
            public void onFirstPartCompleted(String zaveId, HashMap<String, Object> tags, boolean hasMultiplePart) {
            }

            @Override
            public void onCompleted(String zaveId, HashMap<String, Object> tags) {
                _downloadEvents.add("completed");
            }

            @Override
            public void onCanceled(String zaveId, HashMap<String, Object> tags) {
                _downloadEvents.add("canceled");
            }

            @Override
            public void onExceptionOccurred(String zaveId, HashMap<String, Object> tags, Exception e) {
                // For example, an HttpException with status 403 gives "failed 403". Any other
                // exception gives "failed " followed by its toString.
                _downloadEvents.add(e instanceof HttpException ? "failed " + ((HttpException) e).getStatusCode() : "failed " + e);
            }
        });
        _issueManager.download(_application, issue, null);
        KioskTestSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !_downloadEvents.isEmpty();
            }
        });
        // Returns the content source of the issue object that was downloaded, so its download
        // state can be checked.
        return issue.getSourceKiosk(SourceInfo.SourceType.CONTENT);
    }

    /** Records the last callback of a request. */
    private static class Result<T> implements Callback<T> {
        /**
         * Overwritten on every callback, together with flags and error.
         */
        T result;
        /**
         * Output flags of the request, checked against MORE_TO_LOAD for paging.
         */
        int flags;
        ConnectionError error;

        @Override
        public void callback(T result, int outputFlags, ConnectionError error) {
            this.result = result;
            this.flags = outputFlags;
            this.error = error;
        }

        void await() throws Exception {
            KioskTestSession.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // A non-null error marks that the callback has run. Success is then checked
                    // through isSuccess.
                    return error != null;
                }
            });
            assertTrue(error.getMessage(), ConnectionError.isSuccess(error));
        }
    }
}
