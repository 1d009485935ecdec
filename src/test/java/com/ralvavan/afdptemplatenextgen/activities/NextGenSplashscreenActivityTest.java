/*
 * Tests the launcher activity. A plain start reaches the main activity with its drawer rows and
 * the store shown. A deep link to an issue starts the detail activity and finishes the splash. A
 * subclass whose resources report the forced-login flag as true shows the sign-in on the splash
 * until the user skips it. The tests that build a splash themselves first call
 * giveServicesToApplication.
 */
package com.ralvavan.afdptemplatenextgen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.account.AccountDialogFragment;
import com.ralvavan.afdptemplatemodule.utils.deeplink.ModuleDeepLinkHandler;
import com.ralvavan.afdptemplatenextgen.NextGenApplication;
import com.ralvavan.afdptemplatenextgen.NextGenTestEnvironment;
import com.ralvavan.afdptemplatenextgen.store.StoreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NextGenSplashscreenActivityTest {

    @Test
    public void startReachesTheMainActivityWithItsDrawer() throws Exception {
        Intent home = NextGenTestEnvironment.launch(null);
        // launch returns the intent the splash started, so this component is the splash's target.
        assertEquals(NextGenKioskMainActivity.class.getName(), home.getComponent().getClassName());

        NextGenKioskMainActivity main = Robolectric.buildActivity(NextGenKioskMainActivity.class, home).setup().get();
        ListView drawerList = (ListView) ((android.support.design.widget.NavigationView) main.findViewById(R.id.left_drawer)).getHeaderView(1);
        List<String> items = new ArrayList<>();
        // Reads the adapter's items rather than child views, so rows not yet laid out still count.
        // The list must match this exact order.
        for (int i = 0; i < drawerList.getAdapter().getCount(); i++) {
            items.add((String) drawerList.getAdapter().getItem(i));
        }
        assertEquals(java.util.Arrays.asList("Store", "Library", "Redeem a code", "Settings", "Website"), items);

        // Without any drawer click, the content frame already holds the store fragment after
        // setup.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.storekit_activity_content_view);
        assertTrue(shown instanceof StoreFragment);
        assertEquals("Store", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aDeepLinkOpensTheIssueAndClosesTheSplash() throws Exception {
        NextGenTestEnvironment.giveServicesToApplication();
        // Sets a handler only when none exists, so a handler from an earlier start in the run is
        // kept.
        if (ModuleKioskApplication.getInstance().getDeepLinkHandler() == null) {
            // KioskKit outlives the application of an earlier test: the handler the first start gives
            ModuleKioskApplication.getInstance().setDeepLinkHandler(new ModuleDeepLinkHandler());
        }
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fanga://issue/1002"));
        // An explicit component, so the link goes straight to the splash.
        link.setClassName(NextGenApplication.getInstance(), NextGenSplashscreenActivity.class.getName());
        final NextGenSplashscreenActivity splash = Robolectric.buildActivity(NextGenSplashscreenActivity.class, link).setup().get();
        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        });
        assertEquals(NextGenDetailActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // the splash closes: back from the issue does not bring it back to open the issue again
        assertTrue(splash.isFinishing());
    }

    /**
     * The launcher with the forced-login switch on (the resources of the build with app_is_login_forced = true)
     */
    public static class ForcedLoginSplashscreenActivity extends NextGenSplashscreenActivity {
        /**
         * Created on the first call and returned on every later one, so all callers share the same
         * overriding Resources.
         */
        private Resources _resources;

        @Override
        public Resources getResources() {
            if (_resources == null) {
                final Resources base = super.getResources();
                _resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // Returns true for the forced-login flag and passes every other boolean to
                        // the real resources. For example, app_is_login_forced gives true, while
                        // any other id returns base.getBoolean(id).
                        return id == R.bool.app_is_login_forced || base.getBoolean(id);
                    }
                };
            }
            return _resources;
        }
    }

    @Test
    public void forcedLoginShowsTheSignInOnTheSplash() throws Exception {
        NextGenTestEnvironment.giveServicesToApplication();
        // Built without an intent, so the splash has no deep link to follow.
        final ForcedLoginSplashscreenActivity splash = Robolectric.buildActivity(ForcedLoginSplashscreenActivity.class).setup().get();

        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return splash.findViewById(R.id.forceLoginLayout).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, splash.findViewById(R.id.skipTextView).getVisibility());
        // The sign-in shows in the splash's own content frame as an account fragment, and no
        // activity has been started while it is shown.
        assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AccountDialogFragment);
        assertTrue(NextGenTestEnvironment.getTexts(splash.findViewById(R.id.loginView)).contains("Sign in"));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // skipping opens the main activity
        splash.findViewById(R.id.skipTextView).performClick();
        // The skip tap must start an activity within the wait, and that activity must be the main
        // one.
        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        });
        assertEquals(NextGenKioskMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
