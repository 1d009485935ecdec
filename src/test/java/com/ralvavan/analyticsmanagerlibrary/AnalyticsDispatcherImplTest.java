/*
 * Checks that AnalyticsDispatcherImpl sends page views, events and the user id as HTTP posts to a
 * PublisherBackend on port 8080. The backend is static state, started once before all tests and
 * stopped once after them. Each test sends through a fresh dispatcher built on the Robolectric
 * application. It then polls the posts the backend has recorded with waitForPost, which matches a
 * post by substrings of its Piwik query parameters.
 */
package com.ralvavan.analyticsmanagerlibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralvavan.stub.backend.PublisherBackend;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The dispatcher creates the controllers of analytics_dispatcher_classes: views, events and the user id reach the
 * Piwik endpoint of the settings (the stand-in backend on port 8080).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsDispatcherImplTest {

    private static PublisherBackend sBackend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Uses the fixed port 8080, unlike the other tests here that let start() choose the port.
        sBackend = new PublisherBackend().start(8080);
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    /**
     * Polls up to 200 rounds with a 25 ms sleep between them, about 5 s in all. A post matches
     * when it contains "/piwik.php" and every given part, and the first match in recorded order is
     * returned. Every post recorded so far is searched on each round. Gives null on timeout, which
     * callers turn into a failure with assertNotNull. With no parts given, any Piwik post matches.
     */
    private static String waitForPost(String... parts) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String post : sBackend.getRecordedPosts()) {
                boolean all = post.contains("/piwik.php");
                for (String part : parts) {
                    // Once a part is missing, all stays false for the rest of the loop.
                    all &= post.contains(part);
                }
                if (all) {
                    return post;
                }
            }
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void viewsAndEventsReachPiwik() throws Exception {
        AnalyticsDispatcherImpl dispatcher = new AnalyticsDispatcherImpl(RuntimeEnvironment.getApplication());

        dispatcher.sendView("library");
        dispatcher.sendEvent(new DefaultAnalyticsEvent()
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.CATEGORY, "issue")
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.ACTION, "/Purchase")
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.LABEL, "Fanga Daily #1"));

        assertNotNull(waitForPost("action_name=library", "idsite=1"));
        // The parts are in URL-encoded form: "/" becomes %2F, a space becomes + and "#" becomes
        // %23, so the label "Fanga Daily #1" appears as "Fanga+Daily+%231".
        assertNotNull(waitForPost("e_c=issue", "e_a=%2FPurchase", "e_n=Fanga+Daily+%231"));
    }

    @Test
    public void loginSetsAndLogoutClearsTheUserId() throws Exception {
        AnalyticsDispatcherImpl dispatcher = new AnalyticsDispatcherImpl(RuntimeEnvironment.getApplication());

        // After trackLogin with USER_ID, later events are expected to carry that value as the uid
        // parameter.
        dispatcher.trackLogin(new DefaultAnalyticsEvent().putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.USER_ID, "crypted-42"));
        dispatcher.sendEvent(new DefaultAnalyticsEvent()
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.CATEGORY, "va_account_event")
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.ACTION, "va_login"));
        assertNotNull(waitForPost("e_a=va_login", "uid=crypted-42"));

        dispatcher.trackLogOut(new DefaultAnalyticsEvent());
        dispatcher.sendEvent(new DefaultAnalyticsEvent()
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.CATEGORY, "va_account_event")
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.ACTION, "va_logout"));
        // Only the logout event has the action va_logout, so this finds the post sent after
        // trackLogOut.
        String logout = waitForPost("e_a=va_logout");
        assertNotNull(logout);
        // The logout post must carry no uid at all, while still carrying its event category.
        assertFalse(logout.contains("uid="));
        assertTrue(logout.contains("e_c=va_account_event"));
    }
}
