package com.ralvavan.dp.kioskwidgets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.model.certificate.Certificate;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.stub.backend.PublisherBackend;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Test helper: starts the kiosk as the splash screen does (KioskKitController, then the session with the
 * stand-in backend), on a fresh application of each test, and waits for the main looper to deliver results.
 */
public final class KioskTestSession {

    private KioskTestSession() {
    }

    /**
     * Points the kiosk at the backend, drops the controllers of an earlier test and opens a session.
     */
    public static KioskKitController open(Context context, PublisherBackend backend) throws Exception {
        reset(backend);
        KioskKitController kkController = KioskKitController.getInstance(context);
        final boolean[] initialized = new boolean[1];
        kkController.isInitialized(new OnKioskKitInitializedListener() {
            @Override
            public void onKioskKitInitialized(boolean success) {
                initialized[0] = success;
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return initialized[0];
            }
        });
        final ConnectionError[] connection = new ConnectionError[1];
        ConnectionHelper.getInstance(context).connect(new OnConnectionEstablishedListener() {
            @Override
            public void onConnectionEtablished(ConnectionError error) {
                connection[0] = error;
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return connection[0] != null;
            }
        });
        assertTrue(connection[0].getMessage(), ConnectionError.isSuccess(connection[0]));
        return kkController;
    }

    /**
     * Points the kiosk at the backend and drops the controllers that an earlier test made for its application.
     */
    public static void reset(PublisherBackend backend) throws Exception {
        Certificate.CORE_DEBUG_URL = backend.getBaseUrl() + "/applicationController.php";
        Certificate.MEDIA_DEBUG_URL = backend.getBaseUrl() + "/media/";
        clearSingleton(KioskKitController.class, "sInstance");
        clearSingleton(ConnectionHelper.class, "sInstance");
        clearSingleton(ConnectionManager.class, "_instance");
        clearSingleton(ZaveDownloadManager.class, "sInstance");
        clearSingleton(TasksManagerProxy.class, "sInstance");
    }

    /**
     * Runs the main looper until the condition holds (10 s at most).
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    private static void clearSingleton(Class<?> type, String fieldName) throws Exception {
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }
}
