package com.ralvavan.storekit.activity.detailview;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.graphics.Palette;
import android.view.MenuItem;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.activity.StoreKitCollapsableActivity;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.fragment.StoreKitCategoryFragment;
import com.ralvavan.storekit.fragment.StoreKitIssueFragment;
import com.ralvavan.storekit.fragment.StoreKitTitleFragment;
import com.ralvavan.storekit.fragment.StoreModelFragment;
import com.ralvavan.storekit.util.palette.StoreKitPalette;

import java.io.Serializable;

/**
 * Detail page of a category, a title, an issue or a store model: started with EXTRA_ITEM_CLASS (the class of the
 * item) and EXTRA_ITEM_ID. It holds the palette of the page and gives its dark colour to the status bar.
 */
public class StoreKitDetailActivity extends StoreKitCollapsableActivity implements StoreKitPalette.StoreKitPaletteInterface {

    public static final String EXTRA_ITEM_CLASS = "EXTRA_ITEM_CLASS";
    public static final String EXTRA_ITEM_ID = "EXTRA_ITEM_ID";

    private static final String DETAIL_FRAGMENT_TAG = "detailFragmentTag";

    private final StoreKitPalette _storeKitPalette = new StoreKitPalette();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _storeKitPalette.setPaletteListener(new StoreKitPalette.PaletteListener() {
            @Override
            public void onPaletteChanged(StoreKitPalette storeKitPalette, Palette palette) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setStatusBarFromPaletteColor(storeKitPalette.getDarkColor(getKioskTheme().getPrimaryDarkColor()));
                }
            }
        });

        if (getSupportFragmentManager().findFragmentByTag(DETAIL_FRAGMENT_TAG) == null) {
            Fragment fragment = createDetailFragment(getIntent().getSerializableExtra(EXTRA_ITEM_CLASS), getIntent().getStringExtra(EXTRA_ITEM_ID));
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.storekit_activity_content_view, fragment, DETAIL_FRAGMENT_TAG)
                        .commit();
            } else {
                finish();
            }
        }
    }

    /**
     * @param itemClass class of the item (Issue, Title, Category or StoreModel)
     * @param itemId    id of the item (key of a store model)
     * @return the fragment of the detail, null for an unknown class
     */
    protected Fragment createDetailFragment(Serializable itemClass, String itemId) {
        Fragment fragment = null;
        if (Issue.class.equals(itemClass)) {
            fragment = StoreKitIssueFragment.newInstance(itemId);
        } else if (Title.class.equals(itemClass)) {
            fragment = StoreKitTitleFragment.newInstance(itemId);
        } else if (Category.class.equals(itemClass)) {
            fragment = StoreKitCategoryFragment.newInstance(itemId);
        } else if (StoreModel.class.equals(itemClass)) {
            fragment = StoreModelFragment.newInstance(itemId);
        }
        return fragment;
    }

    @Override
    public StoreKitPalette getStoreKitPalette() {
        return _storeKitPalette;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
