/*
 * Links and unlinks a device through AccountController against a local PublisherBackend that runs
 * once for the whole class. Each test first opens a kiosk session and only then builds the
 * controller. The controller's listener callbacks and the TouchLocker lock states are written into
 * fields. The await conditions poll those fields while the main looper runs, so callbacks
 * delivered there become visible to the assertions.
 */
package com.ralvavan.dp.kioskwidgets.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.KioskTestSession;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.stub.backend.PublisherBackend;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Log in and log out through the AccountController against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountControllerTest {

    private static PublisherBackend sBackend;

    private AccountController _accountController;
    /**
     * Holds each lock state change in order. The wrong-password test expects exactly two entries,
     * the second being false (unlocked).
     */
    private final List<Boolean> _touchLocks = new ArrayList<>();
    /**
     * Stays null until onAccountLinked fires, and the await condition polls for non-null. A
     * successful link therefore has to arrive as a non-null ConnectionError that passes isSuccess.
     */
    private ConnectionError _linkError;
    private String _linkedAccount;
    private ConnectionError _unlinkError;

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
        Application application = RuntimeEnvironment.getApplication();
        // Resets the kiosk singletons left by the previous test, initializes the kiosk and
        // connects, asserting success, before the controller is created.
        KioskTestSession.open(application, sBackend);
        // Registered before any login, so both the lock at the start of a request and the unlock
        // at its end are recorded.
        TouchLocker.getInstance().setListener(new TouchLocker.TouchLockListener() {
            @Override
            public void onTouchLockStateChanged(boolean locked) {
                _touchLocks.add(locked);
            }
        });
        _accountController = new AccountController(application);
        _accountController.addAccountControllerListener(new AccountControllerListener() {
            @Override
            public void addAccountActionListener(AccountActionListener accountActionListener) {
            }

            @Override
            public void onAccountLinked(String accountName, ConnectionError connectionError) {
                _linkedAccount = accountName;
                _linkError = connectionError;
            }

            @Override
            public void onAccountUnlinked(ConnectionError connectionError) {
                _unlinkError = connectionError;
            }
        });
    }

    @Test
    public void logInThenLogOut() throws Exception {
        // The link request is asynchronous: its result only reaches the fields through
        // onAccountLinked.
        _accountController.linkDeviceWithUser("reader@example.com", "reader-pass");
        KioskTestSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _linkError != null;
            }
        });
        assertTrue(ConnectionError.isSuccess(_linkError));
        assertEquals("reader@example.com", _linkedAccount);
        assertTrue(_accountController.isUserConnected());
        assertEquals("reader@example.com", _accountController.getAccountName());

        _accountController.unlinkDeviceWithUser();
        KioskTestSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _unlinkError != null;
            }
        });
        assertTrue(ConnectionError.isSuccess(_unlinkError));
        assertFalse(_accountController.isUserConnected());
        // After unlinking, the most recent lock state must be false, so the screen is left
        // unlocked.
        assertEquals(Boolean.FALSE, _touchLocks.get(_touchLocks.size() - 1));
    }

    @Test
    public void wrongPasswordIsRefusedAndUnlocksTheScreen() throws Exception {
        _accountController.linkDeviceWithUser("reader@example.com", "wrong-pass");
        KioskTestSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _linkError != null;
            }
        });
        // onAccountLinked did run, because _linkError is set. Since _linkedAccount is null, the
        // callback passed a null name alongside the BadLoginError.
        assertEquals(ConnectionError.ConnectionErrorType.BadLoginError, _linkError.getType());
        assertNull(_linkedAccount);
        assertFalse(_accountController.isUserConnected());
        // One lock and one unlock: a refused login must not leave the screen locked.
        assertEquals(2, _touchLocks.size());
        assertEquals(Boolean.FALSE, _touchLocks.get(1));
    }
}
