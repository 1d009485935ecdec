/*
 * Main kiosk screen. It sets up the toolbar and the exit transition, registers the drawer entries,
 * and adds a share action to the options menu when application sharing is enabled. The drawer
 * entry types are inner classes. The store and library types build their fragment on first use and
 * cache it in a field, so later selections return the same instance. The settings type starts a
 * separate activity and returns no fragment. The cached store fragment also decides where the
 * share item sits in the menu. Back from the library screen returns to the first drawer position.
 */
package com.ralvavan.afdptemplatenextgen.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ralvavan.afdptemplatemodule.activities.HomeKioskActivity;
import com.ralvavan.afdptemplatemodule.drawer.DrawerItemFragmentType;
import com.ralvavan.afdptemplatemodule.settings.SettingsActivity;
import com.ralvavan.afdptemplatemodule.settings.SettingsFragment;
import com.ralvavan.afdptemplatemodule.utils.KioskParams;
import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.afdptemplatenextgen.library.fragment.LibraryFragment;
import com.ralvavan.afdptemplatenextgen.settings.NextGenSettingsFragment;
import com.ralvavan.afdptemplatenextgen.store.NextGenStoreModelFragment;
import com.ralvavan.afdptemplatenextgen.store.StoreFragment;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.model.SocialSharingData;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.transition.OverlaySharedElementCallback;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.graphics.drawable.DrawableUtils;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.utils.view.StoreModelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NextGenKioskMainActivity extends HomeKioskActivity {

    /**
     * Bundle key under which the current title text is saved, so onRestoreInstanceState can set it
     * again after the activity is recreated.
     */
    private static final String TITLE_KEY = "titleKey";

    private AppBarLayout _appBarLayout;

    private SocialSharingData _socialSharingData;
    private Fragment _storeFragment;
    private Fragment _libraryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here; onCreateOptionsMenu and onOptionsItemSelected both rely on this field
        // being set.
        _socialSharingData = ConnectionHelper.getInstance(this).getSocialSharingData();

        if (StoreModelUtils.isSmartphone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // initToolbar installs the layout toolbar as the support action bar, so the title setting
        // just above applies to the action bar that existed before that call.
        initToolbar();
        setupTransitions();
    }

    public void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.storekit_detail_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (toolbar != null) {
            // color
            toolbar.setTitleTextColor(getKioskTheme().getPrimaryOppositeColor());
            // The subtitle uses the title colour with its luminosity scaled by 0.6, which sets it
            // apart from the title.
            toolbar.setSubtitleTextColor(AQColorUtils.scaleLuminosity(getKioskTheme().getPrimaryOppositeColor(), 0.6f));

            // home icon
            toolbar.setNavigationIcon(DrawableUtils.changeTint(toolbar.getNavigationIcon(), getKioskTheme().getPrimaryOppositeColor()));

            // overflow icon
            toolbar.setOverflowIcon(DrawableUtils.changeTint(toolbar.getOverflowIcon(), getKioskTheme().getPrimaryOppositeColor()));
        }
        // The app bar is looked up after the toolbar; both lookups tolerate a layout that lacks
        // the view.
        _appBarLayout = (AppBarLayout) findViewById(R.id.storekit_detail_appBarLayout);

        if (_appBarLayout != null) {
            _appBarLayout.setExpanded(true, true);
        }
    }

    protected void setupTransitions() {
        // setExitSharedElementCallback exists only from API 21 (Lollipop), so older devices skip
        // the overlay transition callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setExitSharedElementCallback(new OverlaySharedElementCallback());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The inherited _title is cast to String, so a title set as a non-String CharSequence
        // would fail here.
        outState.putString(TITLE_KEY, (String) _title);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key may be absent from a bundle saved before a title was set, so it is checked
        // before use.
        if (savedInstanceState.containsKey(TITLE_KEY)) {
            setTitle(savedInstanceState.getString(TITLE_KEY));
        }
    }

    @Override
    public void initDrawerItemExecutor() {
        // Store, Library and Settings use the inner classes declared below; the other entries use
        // types not declared in this class.
        _defaultDrawerItemExecutor.addDrawerItemType(new DefaultNoneFragmentType("None"));
        _defaultDrawerItemExecutor.addDrawerItemType(new NextGenStoreFragmentType("Store"));
        _defaultDrawerItemExecutor.addDrawerItemType(new NextGenLibraryFragmentType("Library"));
        _defaultDrawerItemExecutor.addDrawerItemType(new DefaultSettingsFragmentType("Settings"));
        _defaultDrawerItemExecutor.addDrawerItemType(new DefaultExternalWebViewFragmentType("Website"));
        _defaultDrawerItemExecutor.addDrawerItemType(new DefaultRedeemFragmentType("Redeem"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (_socialSharingData.isApplicationSharingEnabled()) {

            // The share item takes order 0 unless the search item is expected. For example, with
            // search enabled and the store fragment shown, order becomes 1 and share is placed
            // after search.
            int order = 0;
            if (KioskParams.isSearchEnable(this) && otherSearchConstraints()) {
                order = 1;
            }

            Drawable shareIcon;
            // The two-argument getDrawable with a theme needs API 21; older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                shareIcon = getResources().getDrawable(R.drawable.ic_share_white_24dp, getTheme());
            } else {
                shareIcon = getResources().getDrawable(R.drawable.ic_share_white_24dp);
            }

            // Item id 10 is the id that onOptionsItemSelected matches to start sharing.
            menu.add(0, 10, order, getResources().getString(R.string.action_share))
                    .setIcon(DrawableUtils.changeTint(shareIcon, getKioskTheme().getPrimaryOppositeColor()))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {

        // The fragment at drawer position 0 is treated as the home screen for back navigation.
        Fragment mainFragment = getFragment(0);
        // Only while the library is shown, and is not itself position 0, does back switch to the
        // first drawer entry; in every other case the default back handling runs.
        if (_currentFragment != mainFragment && _currentFragment instanceof LibraryFragment) {
            selectItem(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean otherSearchConstraints() {
        // Reference comparison with the cached store fragment; it is combined with the search
        // setting to place the share menu item.
        return _currentFragment == _storeFragment;
    }

    @Override
    protected void selectItem(int position) {
        super.selectItem(position);

        // The app bar is reopened after each drawer selection, so new content starts with the
        // toolbar fully expanded.
        if (_appBarLayout != null) {
            _appBarLayout.setExpanded(true, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 10:
                // The application URL for the GOOGLE type is passed to the share helper with no
                // view and type 0; super still handles the item afterwards.
                String url = _socialSharingData.getApplicationUrl(SocialSharingData.ApplicationType.GOOGLE);
                StoreKitViewUtil.shareByViewType(this, null, 0, url);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public class DefaultSettingsFragmentType extends DrawerItemFragmentType {

        public DefaultSettingsFragmentType(String drawerItemType) {
            super(drawerItemType);
        }

        @Override
        public Fragment createFragmentOrExecuteAction(String title) {
            // Settings opens as its own activity and receives the drawer title as an extra;
            // returning null means no fragment replaces the current one.
            Intent intent = new Intent(NextGenKioskMainActivity.this, NextGenSettingsActivity.class);
            intent.putExtra("EXTRA_ACTIVITY_TITLE", title);
            startActivity(intent);
            return null;
        }

        @Override
        public boolean isVisibleOnDrawer() {
            return true;
        }
    }

    public static final class NextGenSettingsActivity extends SettingsActivity {

        /**
         * Static nested class, because the system instantiates activities without an outer
         * instance.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        protected SettingsFragment createSettingFragment() {
            // Supplies the app-specific settings fragment to the base SettingsActivity.
            return new NextGenSettingsFragment();
        }

        @Override
        public ArrayList<String> getOrderedViewList() {
            return super.getOrderedViewList();
        }
    }

    public class NextGenStoreFragmentType extends DrawerItemFragmentType {

        public NextGenStoreFragmentType(String drawerItemType) {
            super(drawerItemType);
        }

        @Override
        public Fragment createFragmentOrExecuteAction(String title) {
            // The store fragment is created on the first selection only; later selections return
            // the cached instance.
            if (_storeFragment == null) {
                // With category view enabled a StoreFragment is shown; otherwise a single store
                // model fragment is built from configuration.
                if (StoreFragment.isCategoryViewEnable(NextGenKioskMainActivity.this)) {
                    _storeFragment = new StoreFragment();
                } else {
                    // The first configured store model id is used; an empty resource array gives
                    // an empty id instead of an index error.
                    List<String> storeModelIdArray = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.afsmt_store_model_id_array)));
                    _storeFragment = NextGenStoreModelFragment
                            .newInstance(storeModelIdArray.isEmpty() ? "" : storeModelIdArray.get(0), false, false);
                }
            }
            return _storeFragment;
        }

        @Override
        public boolean isVisibleOnDrawer() {
            return true;
        }
    }

    public class NextGenLibraryFragmentType extends DrawerItemFragmentType {

        public NextGenLibraryFragmentType(String drawerItemType) {
            super(drawerItemType);
        }

        @Override
        public Fragment createFragmentOrExecuteAction(String title) {
            // Created on first selection and then reused, so the library fragment keeps its
            // identity for onBackPressed's instanceof check.
            if (_libraryFragment == null) {
                _libraryFragment = LibraryFragment.newInstance();
            }
            return _libraryFragment;
        }

        @Override
        public boolean isVisibleOnDrawer() {
            return true;
        }
    }
}
