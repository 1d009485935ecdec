/*
 * Starts the kiosk the way the module's splash screen does, against a PublisherBackend. It then
 * opens SearchableActivity with an ACTION_SEARCH intent and checks the header text and the
 * RecyclerView of results. setUp resets the shared KioskTestSession to this backend and builds a
 * SplashScreenModuleController whose listener sets a flag. It then waits through
 * KioskTestSession.await until the store kit reports itself initialised. Each test polls until the
 * header shows the results or no-result string before reading the list.
 */
package com.ralvavan.dp.kiosksearch;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.KioskTestSession;
import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatemodule.splashscreen.controller.SplashScreenModuleController;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.listener.StoreKitControllerInitializedListener;
import com.ralvavan.stub.backend.PublisherBackend;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * The issue search screen against the stand-in backend, once the kiosk is started as the module's splash screen does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleKioskApplication.class)
public class SearchableActivityTest {

    /** View type of the row that says the list is empty */
    private static final int NO_CONTENT_ROW = 4;

    private static PublisherBackend sBackend;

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
        ModuleKioskApplication application = (ModuleKioskApplication) RuntimeEnvironment.getApplication();
        // Resets the shared session to this backend before the splash controller is built.
        KioskTestSession.reset(sBackend);
        // A one-element array, so the anonymous listener can change a flag that a captured local
        // could not.
        final boolean[] started = new boolean[1];
        new SplashScreenModuleController(application, new StoreKitControllerInitializedListener() {
            @Override
            public void storeKitControllerInitialized() {
                started[0] = true;
            }

            @Override
            public void storeKitControllerNetworkErrorOnInitialization() {
            }

            @Override
            public void storeKitControllerNotInitialized(ConnectionError connectionError) {
            }
        });
        KioskTestSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return started[0];
            }
        });
    }

    @Test
    public void searchShowsTheIssuesFound() throws Exception {
        final SearchableActivity activity = search("Daily");
        final TextView resultsFor = (TextView) activity.findViewById(R.id.result_for_search);
        KioskTestSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // contentEquals compares the string resource with whatever CharSequence type
                // getText returns.
                return activity.getString(R.string.results_for).contentEquals(resultsFor.getText());
            }
        });
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // "Daily" is expected to give two result rows.
        assertEquals(2, list.getAdapter().getItemCount());
        // The searched text is shown with a leading space.
        assertEquals(" Daily", ((TextView) activity.findViewById(R.id.searched_text)).getText().toString());
    }

    @Test
    public void searchWithoutResultSaysSo() throws Exception {
        final SearchableActivity activity = search("nothing-matches-this");
        final TextView resultsFor = (TextView) activity.findViewById(R.id.result_for_search);
        KioskTestSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.no_search_result).contentEquals(resultsFor.getText());
            }
        });
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // With no result, the adapter still holds one row, and that row is of the empty-list view
        // type.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(NO_CONTENT_ROW, list.getAdapter().getItemViewType(0));
    }

    /**
     * setup() drives the activity to the resumed state, with the query carried under
     * SearchManager.QUERY as a search intent delivers it.
     */
    private SearchableActivity search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
    }
}
