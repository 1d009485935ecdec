package com.ralvavan.storekit.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.StoreKitTestEnvironment;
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
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * A store model page ("home", English) loaded from the backend: its elements in order, each in the view of its render.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreKitApplication.class)
public class StoreModelActivityTest {

    @Before
    public void setUp() throws Exception {
        StoreKitTestEnvironment.start();
    }

    @Test
    public void storeModelPageShowsItsElements() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreModelActivity.class);
        intent.putExtra(StoreModelActivity.EXTRA_STOREMODEL_KEY, "home");
        StoreModelActivity activity = Robolectric.buildActivity(StoreModelActivity.class, intent).setup().get();

        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.store_element_recycler_view);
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
            views[i] = adapter.createViewHolder(recycler, adapter.getItemViewType(i)).itemView.getClass();
        }
        assertEquals(Arrays.asList("el-1", "el-2", "el-3", "el-4", "el-5"), Arrays.asList(ids));
        assertEquals(Arrays.<Class>asList(StoreElementFeaturedItemView.class, StoreElementListView.class, StoreElementGridView.class,
                StoreElementCardView.class, MediaBannerView.class), Arrays.asList(views));
    }
}
