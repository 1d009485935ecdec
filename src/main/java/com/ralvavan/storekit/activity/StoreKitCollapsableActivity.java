/*
 * Builds a store screen with a collapsible app bar. After the base activity loads the kiosk theme,
 * it sets a layout, finds the content frame and app bar, installs and tints the toolbar, then
 * opens the app bar. Subclasses may swap the layout through initContentView, but the new layout
 * must keep the same view ids.
 */
package com.ralvavan.storekit.activity;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;

import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.graphics.drawable.DrawableUtils;
import com.ralvavan.kiosk.R;

public class StoreKitCollapsableActivity extends StoreKitGenericActivity{

    protected AppBarLayout _appBarLayout;
    /**
     * Frame inside the layout where subclasses place their content; exposed through getContainer.
     */
    protected FrameLayout _container;

    public FrameLayout getContainer() {
        return _container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which loads the theme that setToolbarTheme reads. It also
        // runs before the findViewById calls below, which search this layout.
        initContentView();

        _container = (FrameLayout) findViewById(R.id.storekit_activity_content_view);

        // View
        _appBarLayout = (AppBarLayout) findViewById(R.id.storekit_detail_appBarLayout);

        // Header
        initToolbar();

        expandToolbar();
    }

    public void expandToolbar() {
        if (_appBarLayout != null) {
            _appBarLayout.setExpanded(true, true);
        }
    }

    protected void initContentView() {
        setContentView(R.layout.activity_storekit_base);
    }

    /**
     * Initializing the action bar.
     */
    protected void initToolbar() {
        // Header
        Toolbar toolbar = (Toolbar) findViewById(R.id.storekit_detail_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Apply theme colors.
        setToolbarTheme(toolbar);
    }

    /**
     * Set Toolbar theme.
     * @param toolbar: Toolbar View.
     */
    protected void setToolbarTheme(Toolbar toolbar) {
        if (toolbar != null) {
            toolbar.setTitleTextColor(getKioskTheme().getPrimaryOppositeColor());
            // The subtitle uses the same contrast color with its luminosity scaled by 0.6, so it
            // reads dimmer than the title.
            toolbar.setSubtitleTextColor(AQColorUtils.scaleLuminosity(getKioskTheme().getPrimaryOppositeColor(), 0.6f));

            // Tinting reads the toolbar's current icons, so it runs after the up arrow has been
            // enabled.
            toolbar.setNavigationIcon(DrawableUtils.changeTint(toolbar.getNavigationIcon(), getKioskTheme().getPrimaryOppositeColor()));
            toolbar.setOverflowIcon(DrawableUtils.changeTint(toolbar.getOverflowIcon(), getKioskTheme().getPrimaryOppositeColor()));
        }
    }
}
