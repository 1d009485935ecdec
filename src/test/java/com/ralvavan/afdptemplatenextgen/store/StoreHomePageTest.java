/*
 * Starts the kiosk main activity under Robolectric, waits until the home page has rendered its
 * catalogue content, then checks what each store element shows by walking the window's view tree.
 * The two helpers work as a pair. find does a depth-first search for the first view of a type.
 * itemCount calls find twice, first to locate an element and then to locate the RecyclerView
 * inside it, and reads the count from that RecyclerView's adapter.
 */
package com.ralvavan.afdptemplatenextgen.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.afdptemplatenextgen.NextGenTestEnvironment;
import com.ralvavan.afdptemplatenextgen.activities.NextGenKioskMainActivity;
import com.ralvavan.storekit.view.bannerview.generic.media.htmlweb.WebCellViewBanner;
import com.ralvavan.storekit.view.cardview.StoreElementCardView;
import com.ralvavan.storekit.view.featureditem.StoreElementFeaturedItemView;
import com.ralvavan.storekit.view.gridview.StoreElementGridView;
import com.ralvavan.storekit.view.listview.StoreElementListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The home store page after the start: each of its elements (pager, list, grid, card, web banner) holds the items of
 * the catalogue it points at.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreHomePageTest {

    @Test
    @Config(qualifiers = "w360dp-h1800dp")
    public void theHomePageElementsHoldTheirItems() throws Exception {
        // setup() drives the activity through its lifecycle to the resumed state, with the intent
        // that NextGenTestEnvironment.launch(null) builds.
        NextGenKioskMainActivity main = Robolectric.buildActivity(NextGenKioskMainActivity.class, NextGenTestEnvironment.launch(null)).setup().get();
        final View page = main.getWindow().getDecorView();
        // The page fills in over time, so the assertions below rely on this condition having
        // become true: both issue names are shown, the list has items, and the featured pager and
        // web banner exist.
        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                String texts = NextGenTestEnvironment.getTexts(page);
                // itemCount is above zero only when the list element, its RecyclerView and that
                // RecyclerView's adapter all exist.
                return texts.contains("Fanga Daily #1") && texts.contains("Fanga Sport December") && itemCount(page, StoreElementListView.class) > 0
                        && find(page, StoreElementFeaturedItemView.class) != null && find(page, WebCellViewBanner.class) != null;
            }
        });
        assertEquals(1, itemCount(page, StoreElementListView.class));
        assertTrue(itemCount(page, StoreElementGridView.class) >= 2);
        assertTrue(NextGenTestEnvironment.getTexts(find(page, StoreElementCardView.class)).contains("Fanga Sport December"));
        // The nested find looks for the ViewPager only inside the featured item view, and the
        // pager's adapter must hold three pages.
        assertEquals(3, find(find(page, StoreElementFeaturedItemView.class), ViewPager.class).getAdapter().getCount());
        // shadowOf gives Robolectric's shadow of the WebView, which records the last URL loaded;
        // only the end of the path is checked, so the host part can differ.
        assertTrue(shadowOf(find(page, WebCellViewBanner.class).getWebView()).getLastLoadedUrl().endsWith("/portal/"));
    }

    /**
     * Gives 0 whenever the element, its RecyclerView or the adapter is missing, so it can run
     * inside the polling condition before the page is built without throwing. Only the first
     * RecyclerView found depth-first is counted.
     */
    private static int itemCount(View page, Class<? extends ViewGroup> element) {
        View view = find(page, element);
        RecyclerView items = view != null ? find(view, RecyclerView.class) : null;
        return items != null && items.getAdapter() != null ? items.getAdapter().getItemCount() : 0;
    }

    /**
     * Pre-order search: the view itself is tested before its children, children are visited in
     * index order, and the first match wins. Returns null when nothing in the subtree is an
     * instance of the type.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
