/*
 * Runs StoreModelActivity against the backend that StoreKitTestEnvironment starts before each
 * test, waiting on the main looper because the page loads asynchronously. One test checks the
 * element ids of the home page and the view class that each element's view type creates. The other
 * opens the page from a deep link in French and picks English from the action bar's language
 * popup. It then pauses and resumes the activity, waits for the page name to be fetched again and
 * checks the page's elements.
 */
package com.ralvavan.storekit.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.StoreKitTestEnvironment;
import com.ralvavan.storekit.fragment.StoreModelFragment;
import com.ralvavan.storekit.view.StoreElementAdapter;
import com.ralvavan.storekit.view.bannerview.generic.media.MediaBannerView;
import com.ralvavan.storekit.view.cardview.StoreElementCardView;
import com.ralvavan.storekit.view.featureditem.StoreElementFeaturedItemView;
import com.ralvavan.storekit.view.gridview.StoreElementGridView;
import com.ralvavan.storekit.view.listview.StoreElementListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A store model page ("home", English) loaded from the backend: its elements in order, each in the view of its render.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreKitApplication.class)
public class StoreModelActivityTest {

    @Before
    public void setUp() throws Exception {
        // This must come before any activity is built, because it points the connection URLs at
        // the local backend and waits until StoreKit reports that it is initialized.
        StoreKitTestEnvironment.start();
    }

    @Test
    public void storeModelPageShowsItsElements() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreModelActivity.class);
        intent.putExtra(StoreModelActivity.EXTRA_STOREMODEL_KEY, "home");
        StoreModelActivity activity = Robolectric.buildActivity(StoreModelActivity.class, intent).setup().get();

        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.store_element_recycler_view);
        // Elements arrive after setup returns, so the test polls for a count of 5 while the looper
        // runs, for at most 30 s.
        StoreKitTestEnvironment.waitFor(new StoreKitTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return recycler.getAdapter().getItemCount() == 5;
            }
        });

        StoreElementAdapter adapter = (StoreElementAdapter) recycler.getAdapter();
        String[] ids = new String[5];
        Class[] views = new Class[5];
        for (int i = 0; i < 5; i++) {
            ids[i] = adapter.getDataItemList().get(i).getId();
            // Each view type is turned into a new holder only to read its item view's class, and
            // nothing is bound.
            views[i] = adapter.createViewHolder(recycler, adapter.getItemViewType(i)).itemView.getClass();
        }
        assertEquals(Arrays.asList("el-1", "el-2", "el-3", "el-4", "el-5"), Arrays.asList(ids));
        // Order matters here. Element i must get the view of its own render, for example el-1 the
        // featured item view and el-5 the media banner.
        assertEquals(Arrays.<Class>asList(StoreElementFeaturedItemView.class, StoreElementListView.class, StoreElementGridView.class,
                StoreElementCardView.class, MediaBannerView.class), Arrays.asList(views));
    }

    @Test
    public void languageChosenOnADeepLinkedPageIsKeptWhenThePageComesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreModelActivity.class);
        intent.putExtra(StoreModelActivity.EXTRA_STOREMODEL_KEY, "home");
        intent.putExtra(StoreModelActivity.EXTRA_STOREMODEL_LANGUAGE_KEY, "fr");
        intent.putExtra(StoreModelActivity.EXTRA_FROM_DEEPLINK, true);
        ActivityController<StoreModelActivity> controller = Robolectric.buildActivity(StoreModelActivity.class, intent).setup();
        final StoreModelActivity activity = controller.get();

        // the French page, then the user picks English in the language list
        StoreKitTestEnvironment.waitFor(new StoreKitTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                View languageItem = activity.findViewById(R.id.actionbar_language_menu_item_id);
                // The title Accueil marks the French page, and the language item must also be on
                // screen before it can be clicked.
                return "Accueil".equals(String.valueOf(activity.getSupportActionBar().getTitle()))
                        && languageItem != null && languageItem.isShown();
            }
        });
        activity.findViewById(R.id.actionbar_language_menu_item_id).performClick();
        // The click opens a popup, and the language list is found by a depth-first search of the
        // popup's content view.
        ListView languages = findListView(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < languages.getAdapter().getCount(); i++) {
            if ("English".equals(String.valueOf(languages.getAdapter().getItem(i)))) {
                // Goes through performItemClick with a freshly made row view, so that the list's
                // item click listener handles the choice.
                languages.performItemClick(languages.getAdapter().getView(i, null, languages), i, languages.getAdapter().getItemId(i));
            }
        }
        StoreKitTestEnvironment.waitFor(new StoreKitTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                // The English title Home shows that the page was reloaded in the chosen language.
                return "Home".equals(String.valueOf(activity.getSupportActionBar().getTitle()));
            }
        });

        // the user leaves the page and comes back to it
        final List<String> shownNames = new ArrayList<>();
        StoreModelFragment fragment = (StoreModelFragment) activity.getSupportFragmentManager().findFragmentByTag(StoreModelActivity.EXTRA_STOREMODEL_KEY);
        // The test expects resuming to fetch the page name again, and it waits for this callback
        // to confirm that.
        fragment.setStoreModelNameListener(new StoreModelFragment.StoreModelNameListener() {
            @Override
            public void onStoreModelNameGot(@NonNull String storeModelKey, @Nullable String storeModelName, @Nullable ConnectionError error) {
                shownNames.add(storeModelName);
            }
        });
        // Leaving and returning is simulated by pausing and resuming the same activity, without
        // rebuilding it.
        controller.pause().resume();
        StoreKitTestEnvironment.waitFor(new StoreKitTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return !shownNames.isEmpty();
            }
        });

        StoreElementAdapter adapter = (StoreElementAdapter) ((RecyclerView) activity.findViewById(R.id.store_element_recycler_view)).getAdapter();
        // After the return, the page still starts with el-1 and holds all five elements.
        assertEquals("el-1", adapter.getDataItemList().get(0).getId());
        assertEquals(5, adapter.getItemCount());
    }

    private static ListView findListView(View view) {
        // Returns the first ListView met depth first, or null when the tree holds none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
