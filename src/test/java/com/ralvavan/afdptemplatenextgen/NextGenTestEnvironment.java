package com.ralvavan.afdptemplatenextgen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.afdptemplatemodule.splashscreen.controller.SplashScreenModuleController;
import com.ralvavan.afdptemplatenextgen.activities.NextGenSplashscreenActivity;
import com.ralvavan.dp.connection.model.certificate.Certificate;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.stub.backend.PublisherBackend;

import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * Test helper of the front end: the stand-in backend, the start through the launcher, waits on the main looper
 * and the texts shown.
 */
public final class NextGenTestEnvironment {

    private static PublisherBackend sBackend;

    private NextGenTestEnvironment() {
    }

    public interface Condition {
        boolean isMet();
    }

    /**
     * Starts the backend once and points the certificate at it
     */
    public static PublisherBackend startBackend() throws Exception {
        if (sBackend == null) {
            sBackend = new PublisherBackend().start();
        }
        Certificate.CORE_DEBUG_URL = sBackend.getBaseUrl() + "/applicationController.php";
        Certificate.MEDIA_DEBUG_URL = sBackend.getBaseUrl() + "/media/";
        return sBackend;
    }

    /**
     * Starts the launcher with the intent (MAIN when null) and returns the intent of the activity it opens
     */
    public static Intent launch(Intent intent) throws Exception {
        startBackend();
        if (KioskKitController.getInstance(NextGenApplication.getInstance()).isKioskKitControllerInitialized()) {
            giveServicesToApplication();
        }
        Intent launchIntent = intent != null ? intent : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setClassName(NextGenApplication.getInstance(), NextGenSplashscreenActivity.class.getName());
        final Activity splash = Robolectric.buildActivity(NextGenSplashscreenActivity.class, launchIntent).setup().get();
        waitFor(new Condition() {
            @Override
            public boolean isMet() {
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Gives this application the KioskKit services the screens need: through the launcher at the first start, else
     * (KioskKit outlives the application of an earlier test) as the splash does
     */
    public static void giveServicesToApplication() throws Exception {
        startBackend();
        NextGenApplication application = NextGenApplication.getInstance();
        if (application.getKioskKitServiceFactory() != null) {
            return;
        }
        if (KioskKitController.getInstance(application).isKioskKitControllerInitialized()) {
            new SplashScreenModuleController(application, null) {
                {
                    initializeServices();
                }
            };
        } else {
            launch(null);
        }
    }

    /**
     * Runs the main looper until the condition is met (at most 20 s)
     */
    public static void waitFor(Condition condition) {
        for (int i = 0; i < 800 && !condition.isMet(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not met in time", condition.isMet());
    }

    /**
     * @return the texts of the visible text views under the view, separated by " | "
     */
    public static String getTexts(View view) {
        StringBuilder texts = new StringBuilder();
        collectTexts(view, texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static <T> T notNull(T value) {
        assertNotNull(value);
        return value;
    }
}
