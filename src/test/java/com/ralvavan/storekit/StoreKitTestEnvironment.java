package com.ralvavan.storekit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.certificate.Certificate;
import com.ralvavan.storekit.controller.implement.SplashscreenStoreKitController;
import com.ralvavan.storekit.listener.StoreKitControllerInitializedListener;
import com.ralvavan.stub.backend.PublisherBackend;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: the stand-in backend, the StoreKit start-up as the splash screen does it, and waits on the main looper.
 */
public final class StoreKitTestEnvironment {

    private static PublisherBackend sBackend;
    private static String sBaseUrl;

    private StoreKitTestEnvironment() {
    }

    /**
     * Start the backend once, then initialize KioskKit and StoreKit for the application of the test.
     */
    public static void start() throws IOException {
        if (sBaseUrl == null) {
            // KioskKit keeps the server address of the first test that started it: serve on that port if one is set,
            // or use the backend of an earlier test that still serves there
            Matcher address = Pattern.compile("^(http://127\\.0\\.0\\.1:(\\d+))/").matcher(Certificate.CORE_DEBUG_URL);
            if (address.find()) {
                try {
                    sBackend = new PublisherBackend().start(Integer.parseInt(address.group(2)));
                } catch (BindException e) {
                    sBackend = null;
                }
                sBaseUrl = address.group(1);
            } else {
                sBackend = new PublisherBackend().start();
                sBaseUrl = sBackend.getBaseUrl();
            }
        }
        Certificate.CORE_DEBUG_URL = sBaseUrl + "/applicationController.php";
        Certificate.MEDIA_DEBUG_URL = sBaseUrl + "/media/";

        StoreKitApplication application = StoreKitApplication.getInstance();
        // what the application of a front end does at its start
        Fresco.initialize(application);

        final boolean[] initialized = {false};
        new SplashscreenStoreKitController(application, new StoreKitControllerInitializedListener() {
            @Override
            public void storeKitControllerInitialized() {
                initialized[0] = true;
            }

            @Override
            public void storeKitControllerNotInitialized(ConnectionError error) {
            }

            @Override
            public void storeKitControllerNetworkErrorOnInitialization() {
            }
        }) {
            {
                // KioskKit outlives the application of an earlier test: give this application its services and a session
                if (StoreKitApplication.getInstance().getKioskKitServiceFactory() == null) {
                    initializeServices();
                    initializeConnection();
                }
            }
        };
        waitFor(new Condition() {
            @Override
            public boolean isMet() {
                return initialized[0];
            }
        });
    }

    public interface Condition {
        boolean isMet();
    }

    /**
     * Run the main looper (layout passes included) until the condition is met (at most 30 s).
     */
    public static void waitFor(Condition condition) {
        for (int i = 0; i < 1200 && !condition.isMet(); i++) {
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
     * @return the texts shown by each item of the list, bound in new view holders, joined per item
     */
    @SuppressWarnings("unchecked")
    public static List<String> getItemTexts(RecyclerView recyclerView) {
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            StringBuilder text = new StringBuilder();
            collectTexts(holder.itemView, text);
            texts.add(text.toString().trim());
        }
        return texts;
    }

    /**
     * @return the texts of the visible text views under the view, separated by spaces
     */
    public static String getTexts(View view) {
        StringBuilder text = new StringBuilder();
        collectTexts(view, text);
        return text.toString();
    }

    private static void collectTexts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
