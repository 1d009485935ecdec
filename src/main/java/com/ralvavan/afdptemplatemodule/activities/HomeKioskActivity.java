/*
 * Runs the kiosk home screen as a navigation-drawer activity. Each drawer row comes from two
 * parallel string-array resources, and each row maps to a DrawerItemFragmentType registered on a
 * DefaultDrawerItemExecutor. A row either hands back a fragment, which is swapped into the content
 * view, or runs an action (a popup or another activity) and returns null. Account link and unlink
 * callbacks refresh the drawer header, and a separate force-login listener relaunches the app
 * through its launcher when login is required and cannot be skipped. Intent extras route deep
 * links to several targets. On first creation the activity may ask about push notifications and
 * then about analytics consent.
 */
package com.ralvavan.afdptemplatemodule.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatemodule.ModuleSharedPrefManager;
import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.account.AccountActivity;
import com.ralvavan.afdptemplatemodule.clipping.ClippingFragment;
import com.ralvavan.afdptemplatemodule.controller.HomeKioskControllerInterface;
import com.ralvavan.afdptemplatemodule.drawer.DefaultDrawerItemExecutor;
import com.ralvavan.afdptemplatemodule.drawer.DrawerAdapter;
import com.ralvavan.afdptemplatemodule.drawer.DrawerItemFragmentType;
import com.ralvavan.afdptemplatemodule.fragment.ModuleGenericDrawerMainFragment;
import com.ralvavan.afdptemplatemodule.search.ModuleSearchableActivity;
import com.ralvavan.afdptemplatemodule.settings.SettingsActivity;
import com.ralvavan.afdptemplatemodule.settings.view.AnalyticsSettingsView;
import com.ralvavan.afdptemplatemodule.splashscreen.controller.SplashScreenModuleController;
import com.ralvavan.afdptemplatemodule.utils.KioskParams;
import com.ralvavan.afdptemplatemodule.webview.WebViewActivity;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskwidgets.account.AccountActionListener;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerInterface;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerListener;
import com.ralvavan.dp.kioskwidgets.push.PushController;
import com.ralvavan.dp.kioskwidgets.push.PushReceiver;
import com.ralvavan.framework.utils.view.bottomsheet.BottomSheetUtils;
import com.ralvavan.framework.utils.view.bottomsheet.GenericBottomSheet;
import com.ralvavan.framework.utils.widgets.SearchViewUtils;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.activity.StoreKitGenericActivity;
import com.ralvavan.storekit.theme.KioskThemeInterface;
import com.ralvavan.storekit.tracking.SKTrackingImpl;
import com.ralvavan.storekit.view.SKSnackbar;
import com.ralvavan.storekit.view.detailview.subscription.utils.SubscriptionViewUtil;
import com.ralvavan.storekit.view.restore.RestoreDialog;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as listener three ways: it handles clicks on the drawer header, refreshes that header on
 * account events while resumed, and reacts when a section fragment reports being attached.
 */
public class HomeKioskActivity extends StoreKitGenericActivity implements View.OnClickListener, AccountControllerListener, ModuleGenericDrawerMainFragment.OnFragmentChangedListener {

    /**
     * Shared by the login and account-creation screens. onActivityResult only reacts to results
     * carrying this code.
     */
    protected static final int ACCOUNT_REQUEST_CODE = 1;

    /**
     * Both controllers come from the application's factories in onCreate. They must be set before
     * refreshDrawerHeader, configureForceLogin and the intent routing use them.
     */
    protected AccountControllerInterface _accountController;
    protected HomeKioskControllerInterface _homeKioskController;

    protected SearchView _searchView;
    /**
     * Becomes true once the drawer has fully opened and is only reset in onCreate. After that,
     * createSearchModule no longer re-expands the search view with a saved query.
     */
    protected boolean _stopSearchFocus;

    // Drawer
    protected DefaultDrawerItemExecutor _defaultDrawerItemExecutor;
    protected NavigationView _drawerMenu;
    protected ListView _drawerList;
    /**
     * Compared by reference in selectItem. A type that caches its fragment returns the same
     * instance, so reselecting that row changes nothing except closing the drawer.
     */
    protected Fragment _currentFragment;

    protected DrawerLayout _drawerLayout;

    protected CharSequence _drawerTitle;
    /**
     * Last title passed to setTitle. It is reapplied in onResume and each time the drawer settles
     * open or closed.
     */
    protected CharSequence _title;
    protected ActionBarDrawerToggle _drawerToggle;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    protected static final String SEARCH_HAD_FOCUS = "searchHadFocus";
    protected static final String SELECTED_SECTION = "selectedSection";
    /**
     * Holds the query text the search view had when state was saved, if it had focus; otherwise
     * null. A non-null value makes createSearchModule reopen search with that text.
     */
    protected String _searchHadFocus;

    /**
     * Title of the drawer section currently shown. onBackPressed uses it to decide whether to
     * leave, and selectItem uses it to restore the checked row after an action-only item.
     */
    protected String _selectedSection;

    /**
     * Created once and registered for the whole activity lifetime, from onCreate to onDestroy. The
     * activity itself is registered only between onResume and onPause.
     */
    protected AccountControllerListener _forceLoginListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before any findViewById call below.
        setContentView(R.layout.app_navigation_drawer);

        // Fetched before refreshDrawerHeader runs, because that method reads the account
        // controller.
        _accountController = ModuleKioskApplication.getInstance().getKioskControllerFactory().getAccountController();
        _homeKioskController = ModuleKioskApplication.getInstance().getStoreKitControllerFactory().getHomeKioskController();

        _drawerMenu = (NavigationView) findViewById(R.id.left_drawer);
        // The drawer header already exists at this point, before the list is added as a header
        // below. This means header index 0 used by the header methods is that first header.
        refreshDrawerHeader();

        configureForceLogin();

        _drawerTitle = "";
        _title = "";

        _drawerLayout = (DrawerLayout) findViewById(R.id.app_drawer_layout);
        // initToggleDrawer needs _drawerLayout to be set first.
        initToggleDrawer();

        // The executor is created from the resource arrays and then given its item types. This
        // must happen before the adapter below reads the executor's available type and title
        // lists.
        createDrawerItemExecutor();
        initDrawerItemExecutor();

        // The list is inflated with the NavigationView as parent so it gets proper layout params,
        // but it is not attached (false). addHeaderView attaches it next.
        _drawerList = (ListView) LayoutInflater.from(this).inflate(R.layout.navigation_list_view, _drawerMenu, false);
        _drawerMenu.addHeaderView(_drawerList);

        // The adapter shows the executor's available types and titles. A click position is
        // therefore an index into those same lists, which selectItem relies on.
        _drawerList.setAdapter(new DrawerAdapter(this, R.layout.drawer_list_item, _defaultDrawerItemExecutor.getAvailableDrawerTypeList(), _defaultDrawerItemExecutor.getAvailableDrawerTitleList()));
        // a NavigationView header is measured without a height limit, where a wrap_content ListView shows one row
        _drawerList.getLayoutParams().height = _drawerList.getAdapter().getCount() * (getResources().getDimensionPixelSize(R.dimen.drawer_item_height) + _drawerList.getDividerHeight());
        // For example, with 5 rows, a 48 px item height and a 1 px divider, the height computed
        // above is 5 × 49 = 245 px.
        _drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Installed as the action bar before setTitle is first called through selectItem, so the
        // title actually reaches the toolbar.
        setSupportActionBar((Toolbar) findViewById(R.id.storekit_detail_toolbar));

        // Remove toolbar title
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Click listeners are bound only after the header text has been filled in by
        // refreshDrawerHeader.
        initDrawerHeader();

        _stopSearchFocus = false;
        // Selecting the first item
        if (savedInstanceState == null) {
            // Position 0 is selected only on a fresh start. After recreation, only the saved
            // section name and search query are read back, and _currentFragment stays null until
            // the next selection.
            selectItem(0);
        } else {
            _searchHadFocus = savedInstanceState.getString(SEARCH_HAD_FOCUS);
            _selectedSection = savedInstanceState.getString(SELECTED_SECTION);
        }

        // The push dialog takes priority. When it is shown, its own callbacks open the analytics
        // dialog afterwards, and those callbacks check only whether the analytics popup is
        // enabled, not whether the option was already initialized.
        if (KioskParams.isPushEnabled(this) && !_homeKioskController.isPushSet()) {
            showNotificationPushDialog();
        } else if (KioskParams.isAnalyticsPopupViewEnable(this) && !_homeKioskController.isAnalyticsOptionInitialized()) {
            showAnalyticsDialog();
        }
        // Launch intents are routed after the first section is selected, so a deep link such as
        // the library one can replace the default section.
        parseIntentParams(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running activity goes through the same routing as the
        // launch intent.
        parseIntentParams(intent);
    }

    /**
     * Builds the executor from the drawer_array types and the drawer_title_array titles. Entries
     * in the two arrays are paired by index.
     */
    public void createDrawerItemExecutor() {
        String[] drawerType = getResources().getStringArray(R.array.drawer_array);
        String[] drawerTypeTitles = getResources().getStringArray(R.array.drawer_title_array);
        _defaultDrawerItemExecutor = new DefaultDrawerItemExecutor(drawerType, drawerTypeTitles);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so header refreshes from account events happen only while
        // the screen is in the foreground.
        _accountController.addAccountControllerListener(this);

        if (_title != null) {
            // Reapplies the stored title in case the action bar showed something else while
            // paused.
            setTitle(_title);
        }

        ModuleSearchableActivity.hasToClearSearchModule(this, _searchView, getWindow());
    }

    @Override
    protected void onPause() {
        super.onPause();
        _accountController.removeAccountControllerListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the navigation icon to open or close the drawer. Other items
        // fall through to the default handling.
        if (_drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles only the first matching extra, in this order: voucher, library, account, account
     * creation, device id, products, subscribe. For example, an intent carrying both voucher_id
     * and INTENT_OPEN_ACCOUNT_KEY opens only the redeem popup. A missing or empty title_id or
     * product_id causes nothing to be done for that branch.
     */
    protected void parseIntentParams(final Intent intent) {
        if (intent.hasExtra("voucher_id")) {
            ModuleKioskApplication.getInstance().getKioskControllerFactory().getRedeemController().showRedeemPopupWithCode(getSupportFragmentManager(), intent.getStringExtra("voucher_id"));
        } else if (intent.getBooleanExtra("INTENT_GO_TO_LIBRARY_KEY", false)) {
            // go to library
            selectItem(1);
        } else if (intent.getBooleanExtra("INTENT_OPEN_ACCOUNT_KEY", false)) {
            showAccountPopup();
        } else if (intent.getBooleanExtra("INTENT_OPEN_ACCOUNT_CREATION_KEY", false)) {
            showAccountCreationPopup();
        } else if (intent.getBooleanExtra("INTENT_SHOW_DEVICE_ID_KEY", false)) {
            showDeviceIdView();
        } else if (intent.getBooleanExtra("INTENT_SHOW_PRODUCTS_KEY", false)) {
            String titleId = intent.getStringExtra("title_id");
            if(!TextUtils.isEmpty(titleId)) {
                showProductsView(titleId);
            }
        } else if (intent.getBooleanExtra("INTENT_SUBSCRIBE_KEY", false)) {
            String productId = intent.getStringExtra("product_id");
            if(!TextUtils.isEmpty(productId)) {
                showSubscribeView(productId);
            }
        }

    }

    @Override
    public void setTitle(CharSequence title) {
        // The title is stored even when the action bar is missing, so onResume or the drawer
        // callbacks can apply it later.
        _title = title;

        // The action bar is null until setSupportActionBar runs in onCreate.
        if (getSupportActionBar() == null) {
            return;
        }

        if (_title != null) {
            getSupportActionBar().setTitle(_title);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Must run after state restoration so the hamburger icon matches whether the drawer was
        // left open or closed.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        _drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle adjusts its icon for the new configuration.
        _drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Each of the three callbacks calls startLauncherActivity, which acts only when a connection
     * is required and login cannot be skipped. The listener is created once, but every call adds
     * it to the controller again.
     */
    public void configureForceLogin() {
        if (_forceLoginListener == null) {
            _forceLoginListener = new AccountControllerListener() {
                @Override
                public void addAccountActionListener(final AccountActionListener accountActionListener) {
                    startLauncherActivity();
                }

                @Override
                public void onAccountLinked(final String accountName, final ConnectionError connectionError) {
                    startLauncherActivity();
                }

                @Override
                public void onAccountUnlinked(final ConnectionError connectionError) {
                    startLauncherActivity();
                }
            };
        }

        _accountController.addAccountControllerListener(_forceLoginListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the lifetime listener registered in configureForceLogin, so the controller does
        // not keep calling into a destroyed activity.
        _accountController.removeAccountControllerListener(_forceLoginListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The section is always saved. The search query is saved only when search is enabled, the
        // view exists and otherSearchConstraints allows it, and null is stored explicitly when the
        // view had no focus.
        savedInstanceState.putString(SELECTED_SECTION, _selectedSection);
        if (KioskParams.isSearchEnable(this) && _searchView != null && otherSearchConstraints()){
            if (_searchView.hasFocus()){
                savedInstanceState.putString(SEARCH_HAD_FOCUS, _searchView.getQuery().toString());
            } else {
                savedInstanceState.putString(SEARCH_HAD_FOCUS, null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search items are added before the superclass builds its own menu entries.
        createSearchModule(menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void initDrawerHeader() {
        // The whole header listens for clicks, but onClick reacts only to the connection header
        // id, so taps elsewhere in the header do nothing.
        _drawerMenu.getHeaderView(0).setOnClickListener(this);
        if (KioskParams.isAccountEnable(this)) {
            _drawerMenu.getHeaderView(0).findViewById(R.id.drawer_connection_header).setOnClickListener(this);
        } else {
            // With accounts disabled, the connection header gets no dedicated listener and the
            // profile picture is hidden.
            _drawerMenu.getHeaderView(0).findViewById(R.id.user_profil_imageview).setVisibility(View.GONE);
        }
    }

    /**
     * With accounts enabled and a controller present, a connected user gets their username, and
     * their email too when it differs from the username; otherwise the email text keeps its
     * previous value. A disconnected user gets placeholder strings, and with accounts disabled the
     * username is blanked. getUserEmail must be non-null whenever the user is connected.
     */
    public void refreshDrawerHeader() {
        if (KioskParams.isAccountEnable(this)) {
            if (_accountController != null) {
                if (_accountController.isUserConnected()) {
                    ((TextView)_drawerMenu.getHeaderView(0).findViewById(R.id.drawer_username_text)).setText(_accountController.getUsername());
                    if (!_accountController.getUserEmail().equals(_accountController.getUsername())) {
                        ((TextView)_drawerMenu.getHeaderView(0).findViewById(R.id.drawer_email_text)).setText(_accountController.getUserEmail());
                    }
                } else {
                    ((TextView)_drawerMenu.getHeaderView(0).findViewById(R.id.drawer_username_text)).setText(R.string.drawer_login_disconnected_state);
                    ((TextView)_drawerMenu.getHeaderView(0).findViewById(R.id.drawer_email_text)).setText(R.string.drawer_login_empty_email);
                }
            }
        } else {
            ((TextView)_drawerMenu.getHeaderView(0).findViewById(R.id.drawer_username_text)).setText("");
        }
    }

    /**
     * A hook that subclasses can override. Both createSearchModule and onSaveInstanceState read
     * it, so returning false disables search and its state saving together.
     */
    protected boolean otherSearchConstraints() {
        return true;
    }

    /**
     * Runs each time the options menu is created, including after invalidateOptionsMenu from the
     * drawer callbacks. So the expand-or-collapse decision below is re-evaluated every time the
     * drawer settles.
     */
    protected void createSearchModule(final Menu menu) {
        if (KioskParams.isSearchEnable(this) && otherSearchConstraints()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.search_menu, menu);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchItem = menu.findItem(R.id.search_item);
            _searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            // Points the search view at ModuleSearchableActivity's searchable configuration, so
            // submitted queries are sent to that activity.
            _searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, ModuleSearchableActivity.class)));
            _searchView.setIconifiedByDefault(true);

            // Tint the search icon
            SearchViewUtils.setSearchViewTint(_searchView, getKioskTheme().getPrimaryOppositeColor(), this);

            // Reopens search with the saved text only when it had focus before recreation and the
            // drawer has not been opened since.
            if (_searchHadFocus != null && !_stopSearchFocus) {
                _searchView.setIconified(false);
                _searchView.setQuery(_searchHadFocus, false);
                _searchView.requestFocus();
            } else {
                // Otherwise collapses search and hides the keyboard. hideSoftInputFromWindow needs
                // a window token, which comes from the focused view, hence the null check.
                _searchView.setIconified(true);
                _searchView.clearFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocus = this.getCurrentFocus();
                if (currentFocus != null) {
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
        }
    }

    public void initToggleDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.storekit_detail_toolbar);
        // The toggle is bound to the toolbar, so it also supplies the toolbar's navigation icon.
        // Both callbacks refresh the header and rebuild the menu so the search view state is
        // re-evaluated.
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, (Toolbar) findViewById(R.id.storekit_detail_toolbar), R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                setTitle(_title);
                refreshDrawerHeader();
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()

            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                setTitle(_title);
                refreshDrawerHeader();
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                // After the first full open, later menu rebuilds leave search collapsed instead of
                // restoring the saved query.
                _stopSearchFocus = true;
            }
        };

        // Tints the navigation icon with the theme's opposite-of-primary color. If the button
        // cannot be read, no tint is applied.
        ImageButton navButton = getNavButtonView(toolbar);
        if (navButton != null) {
            navButton.setColorFilter(getKioskTheme().getPrimaryOppositeColor(), PorterDuff.Mode.SRC_ATOP);
        }

        // Without this registration the toggle's open and close callbacks above would never fire.
        _drawerLayout.setDrawerListener(_drawerToggle);
    }

    /**
     * Reads the Toolbar's private mNavButtonView field through reflection. Any failure, such as a
     * missing field or a wrong type, is printed and turned into a null return.
     */
    private ImageButton getNavButtonView(Toolbar toolbar) {
        ImageButton imgButton;
        try {
            Field f = Toolbar.class.getDeclaredField("mNavButtonView");
            f.setAccessible(true);
            imgButton = (ImageButton) f.get(toolbar);
        } catch (Exception e) {
            imgButton = null;
            e.printStackTrace();
        }
        return imgButton;
    }

    @Override
    public void onClick(View v) {
        // Only the connection header opens the account screen. The drawer is then closed so it is
        // not left open behind the new activity.
        int i = v.getId();
        // go to account view
        if (i == R.id.drawer_connection_header) {
            showAccountPopup();
            _drawerLayout.closeDrawer(_drawerMenu);
        }
    }

    /**
     * AccountControllerListener method
     */
    @Override
    public void addAccountActionListener(final AccountActionListener accountActionListener) {

    }

    /**
     * AccountControllerListener method
     */
    @Override
    public void onAccountLinked(final String accountName, final ConnectionError connectionError) {

        // The header text is recomputed from the controller on both link and unlink. The error
        // argument is not inspected.
        refreshDrawerHeader();
    }

    /**
     * AccountControllerListener method
     */
    @Override
    public void onAccountUnlinked(final ConnectionError connectionError) {

        refreshDrawerHeader();
    }

    /**
     * OnFragmentChangedListener method
     */
    @Override
    public void onFragmentAttached() {
        // Each time a section fragment attaches, the inherited no-internet handling runs again for
        // that fragment.
        displayNoInternetViewIfAvailable();
    }

    /**
     * Swaps content of current fragment
     */
    protected void selectItem(int position) {

        // Getting the new fragment to be added
        Fragment newFragment = getFragment(position);

        // An action-only item returns null; its action has already run inside getFragment, and the
        // checked row goes back to the current section. For example, tapping Settings launches
        // SettingsActivity and the highlight returns to the row whose title equals
        // _selectedSection. When both references are null, as when the first item selected is
        // action-only, nothing is updated.
        if ((_currentFragment != newFragment)) {
            if (newFragment != null) {
                _currentFragment = newFragment;
                // The section title is taken from the same list the adapter displays, using the
                // clicked position.
                _selectedSection = _defaultDrawerItemExecutor.getAvailableDrawerTitleList().get(position);

                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Any exception from the transaction is caught and ignored, so the title and
                // checked row below are still updated.
                try {

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.storekit_activity_content_view, _currentFragment).commit();
                    // The no-internet view is also requested right after the replace, in addition
                    // to the onFragmentAttached callback.
                    displayNoInternetViewIfAvailable();
                } catch (Exception e) {
                }

                // Highlight the selected item, update the title, and close
                // the drawer
                if (position >= 0)
                    setTitle(_defaultDrawerItemExecutor.getAvailableDrawerTitleList().get(position));
                // Highlights the newly shown section.
                _drawerList.setItemChecked(position, true);
            } else {
                // If _selectedSection is not in the title list, indexOf returns -1.
                _drawerList.setItemChecked(_defaultDrawerItemExecutor.getAvailableDrawerTitleList().indexOf(_selectedSection), true);
            }
        }

        // The drawer closes in every case, including a reselection of the same section.
        _drawerLayout.closeDrawer(_drawerMenu);
    }

    protected Fragment getFragment(int itemPosition) {
        // The DrawerItemFragmentType subclasses registered in initDrawerItemExecutor either return
        // a Fragment or run their action and return null.
        return _defaultDrawerItemExecutor.createFragmentOrExecuteActionFromPosition(itemPosition);
    }

    @Override
    public void onBackPressed() {
        // If the first section is displayed, leave the app
        if (_defaultDrawerItemExecutor.getAvailableDrawerTitleList().get(0).equals(_selectedSection)) {
            // From the first section, back uses the default handling and leaves. From any other
            // section, back returns to position 0 instead.
            super.onBackPressed();
        } else {
            // Select the first item
            selectItem(0);
        }
    }

    /**
     * Launch setting activity
     */
    public void launchSettingsActivity(final String title) {
        // Settings opens as a separate activity and receives the drawer title to display.
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("EXTRA_ACTIVITY_TITLE", title);
        startActivity(intent);
    }

    /**
     * Show the account popup
     */
    public void showAccountPopup() {
        // Uses the same activity and request code as showAccountCreationPopup. Only
        // ARG_SELECTED_INDEX differs: 0 here, 1 there.
        Intent accountIntent = new Intent(this, AccountActivity.class);
        accountIntent.putExtra("ARG_SELECTED_INDEX", 0);
        startActivityForResult(accountIntent, ACCOUNT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only successful results from the account screens are handled, and data is expected to be
        // present whenever the result is OK. A missing or empty account_message shows nothing.
        if (requestCode == ACCOUNT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            final Bundle extras = data.getExtras();
            if (extras != null) {
                final String message = extras.getString("account_message", "");
                if (!TextUtils.isEmpty(message)) {
                    SKSnackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Show the account creation fragment
     */
    public void showAccountCreationPopup() {
        // Same as showAccountPopup, but with ARG_SELECTED_INDEX set to 1.
        Intent accountIntent = new Intent(this, AccountActivity.class);
        accountIntent.putExtra("ARG_SELECTED_INDEX", 1);
        startActivityForResult(accountIntent, ACCOUNT_REQUEST_CODE);
    }

    /**
     * Show the View containing the device ID
     */
    public void showDeviceIdView() {

        // Creating the GenericBottomSheet containing the device id
        GenericBottomSheet bottomSheet = BottomSheetUtils.createBottomSheet(R.layout.uuid_layout, null);

        // Creating the BottomSheetUpdater to manage the data of the GenericBottomSheet
        bottomSheet.setBottomSheetUpdater(new GenericBottomSheet.BottomSheetUpdater() {
            // Called by the bottom sheet to fill its layout. The device id text and the share
            // action are set up only when both views are found.
            @Override
            public void initView(View rootView) {
                TextView deviceIdTv = (TextView) rootView.findViewById(R.id.device_id_value);
                Button shareButton = (Button) rootView.findViewById(R.id.share_button);
                KioskThemeInterface theme = StoreKitApplication.getInstance().getKioskTheme();
                shareButton.setBackgroundColor(theme.getPrimaryDarkColor());
                if (deviceIdTv != null && shareButton != null) {
                    // The id shown here is the same one added to the email body in the share
                    // action below.
                    deviceIdTv.setText(DeviceUtils.getOpenUDID(HomeKioskActivity.this));

                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds a plain-text share intent whose body is the configured text,
                            // two newlines and then the device id. It is shown through a chooser
                            // so the user can pick an app.
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setData(Uri.parse("mailto:"));
                            emailIntent.setType("text/plain");

                            // Adding the subject
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.device_id_share_mail_subject));

                            // Adding the body
                            String contentString = getResources().getString(R.string.device_id_share_mail_extra_text);
                            // For example, a body text of "My id:" and an id of "abc" give "My
                            // id:\n\nabc".
                            contentString += "\n\n" + DeviceUtils.getOpenUDID(HomeKioskActivity.this);

                            emailIntent.putExtra(Intent.EXTRA_TEXT, contentString);

                            // Starting the activity show the user an application to send the mail
                            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.device_id_share_mail_chooser_title)));
                        }
                    });

                }
            }
        });

        // Displaying the BottomSheet
        BottomSheetUtils.displayBottomSheet(HomeKioskActivity.this, "UUID_bottomSheet", bottomSheet);
    }

    /**
     * Display the Subscription page for the given titleId
     */
    private void showProductsView(final String titleId) {
        // Tags the display with the deeplink origin so the subscription page records where it was
        // opened from.
        SubscriptionViewUtil.getInstance().displaySubscription(HomeKioskActivity.this, titleId, SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.deeplink.name());
    }

    /**
     * Subscribe to the given productId
     */
    private void showSubscribeView(final String productId) {

        // The purchase runs through the controller, and the outcome arrives through the listener
        // below. Success shows nothing.
        _homeKioskController.subscribe(productId, SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.deeplink.name(), new HomeKioskControllerInterface.SubscriptionListener() {
            // One restore dialog is created per subscribe call and is used only for the
            // already-bought case.
            RestoreDialog _restoreDialog = new RestoreDialog(HomeKioskActivity.this);

            @Override
            public void subscriptionSucceeded() {
                // Do nothing
            }

            @Override
            public void subscriptionFailed(@NonNull PurchaseCallbackType purchaseCallbackType) {
                // All feedback is anchored to the drawer layout, so nothing is shown if it is
                // missing.
                if(_drawerLayout != null) {
                    String messageToShow = "";

                    // Already bought opens the restore dialog, connectivity errors show the
                    // no-internet snackbar, and a user cancel is silent. Any other type sets the
                    // generic message that is shown below.
                    switch (purchaseCallbackType) {
                        case ALREADY_BOUGHT:
                            _restoreDialog.displayGenericMessageAlreadyPurchase();
                            _restoreDialog.show();
                            break;
                        case CONNECTIVITY_ERROR:
                            SKSnackbar.makeNoInternetSnackBar(_drawerLayout).show();
                            break;
                        case USER_CANCEL:
                            break;
                        default:
                            messageToShow = getResources().getString(R.string.no_subscription_available);
                            break;
                    }
                    if(!TextUtils.isEmpty(messageToShow)) {
                        SKSnackbar.make(_drawerLayout, messageToShow, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    //region - push

    /**
     * Show a dialog to ask the user to activate or not textual push
     * If the user agrees, he is subscribed to the notifications of all titles.
     */
    protected void showNotificationPushDialog() {
        // Cancelling or answering no turns textual push off. Answering yes subscribes the user to
        // all titles. In every case the analytics dialog follows when it is enabled, without
        // waiting for the subscription result.
        DialogUtils.showSimpleQuestionDial(this, R.style.ThemeLightAlertDialog, 0, getResources().getString(R.string.push_dialog_title), getResources().getString(R.string.push_dialog_question), getResources().getString(R.string.yes), getResources().getString(R.string.no), new DialogUtils.SimpleQuestionListener() {
            @Override
            public void dialogCancelled(Object tag) {
                _homeKioskController.activateTextualPush(false);

                // If the analytics view is enabled, the analytics popup view is shown.
                if (KioskParams.isAnalyticsPopupViewEnable(HomeKioskActivity.this)) {
                    showAnalyticsDialog();
                }
            }

            @Override
            public void dialogResponse(boolean positiveResponse, Object tag) {
                if (positiveResponse) {
                   // Runs asynchronously. On success, background download is allowed and the
                   // subscribed title ids are stored; on error, textual push is turned off.
                   _homeKioskController.subscribeToAllTitlesNotification(new PushController.PushControllerTitleListener() {
                        @Override
                        public void onPushSubscribedToTitle(List<String> titleIds) {
                            PushReceiver.allowDownloadInBackground(getApplicationContext(), true);

                            ModuleSharedPrefManager sharedPrefManager = ModuleKioskApplication.getInstance().getKioskControllerFactory().getSharePreferenceController();
                            // The list is copied into a set, so duplicate ids collapse into one
                            // entry.
                            sharedPrefManager.setSubscribedTitlesToNotifications(new HashSet<>(titleIds));
                        }

                        @Override
                        public void onPushTitleError(@Nullable List<String> titleIds, ConnectionError error) {
                            _homeKioskController.activateTextualPush(false);
                        }
                    });

                } else {
                    _homeKioskController.activateTextualPush(false);
                }

                // If the analytics view is enabled, the analytics popup view is shown.
                if (KioskParams.isAnalyticsPopupViewEnable(HomeKioskActivity.this)) {
                    showAnalyticsDialog();
                }
            }
        }, null);
    }
    //endregion

    /**
     * Shows the analytics view using a dialog.
     */
    protected void showAnalyticsDialog() {
        // Creating the instance of the AlertDialog with the AnalyticsSettingsView as content view
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // The analytics settings view is the whole dialog content. It has no title or message.
        dialogBuilder.setView(new AnalyticsSettingsView(this));

        // A null listener means the button simply dismisses the dialog.
        dialogBuilder.setPositiveButton("OK", null);

        final AlertDialog dialog = dialogBuilder.create();

        // On alertdialog shown callback
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Updating the color of the positive button
                int colorDark = StoreKitApplication.getInstance().getKioskTheme().getPrimaryDarkColor();
                // The color is set in onShow because AlertDialog buttons are not created before
                // the dialog is shown, and getButton would return null earlier.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colorDark);
            }
        });

        // Display the dialog
        dialog.show();

        // Update the dialog window to wrap the content of the dialog
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Restart application through its launcher activity when a user connection is required
     */
    protected void startLauncherActivity() {
        // Acts only when a user connection is required and login cannot be skipped. It then
        // finishes this activity and starts the package's launch intent with a fade transition.
        if (SplashScreenModuleController.needUserConnection(this) && !KioskParams.canSkipLogin(this)) {
            finish();
            PackageManager pm = getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
            startActivity(intent);

            // Overriding the default animations.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Method used to initialize the DrawerItemExecutor. This DrawerItemExecutor is responsible for creating the fragment or executing any other action associated to this item.
     */
    public void initDrawerItemExecutor() {
        // Putting the items into the drawer item executor
        _defaultDrawerItemExecutor.addDrawerItemType(new DefaultClippingFragmentType("Clipping"));
        // Of the registered types, Clipping is the only one that returns a fragment. Redeem,
        // Settings and WebSite run actions and return null, and None returns null and is hidden
        // from the drawer.
        _defaultDrawerItemExecutor.addDrawerItemType(new DefaultRedeemFragmentType("Redeem"));
        _defaultDrawerItemExecutor.addDrawerItemType(new DefaultSettingsFragmentType("Settings"));
        _defaultDrawerItemExecutor.addDrawerItemType(new DefaultWebViewFragmentType("WebSite"));
        _defaultDrawerItemExecutor.addDrawerItemType(new DefaultNoneFragmentType("None"));
    }

    //region - DrawerItem

    /**
     * Listener of the drawer items
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list position maps directly onto the executor's lists through selectItem.
            selectItem(position);
        }
    }

    /**
     * Fragment to display the user clipping
     * <br></br>
     * This {@link DrawerItemFragmentType} is associated with the Clipping item in kiosk config.
     */
    public class DefaultClippingFragmentType extends DrawerItemFragmentType {

        /**
         * Created on first use and then reused. Returning the same instance lets selectItem's
         * reference check treat a repeated tap as no change.
         */
        Fragment _clippingFragment;

        public DefaultClippingFragmentType(String identifierString) {
            super(identifierString);
        }

        @Override
        public Fragment createFragmentOrExecuteAction(final String title) {

            if (_clippingFragment == null) {
                _clippingFragment = new ClippingFragment();
            }

            return _clippingFragment;
        }

        @Override
        public boolean isVisibleOnDrawer() {
            return true;
        }
    }

    /**
     * Class to manage the Redeem DrawerItem
     * <br></br>
     * This {@link DrawerItemFragmentType} is associated with the Redeem item in kiosk config.
     */
    public class DefaultRedeemFragmentType extends DrawerItemFragmentType {

        public DefaultRedeemFragmentType(String identifierString) {
            super(identifierString);
        }

        @Override
        public Fragment createFragmentOrExecuteAction(final String title) {

            // Display the Redeem popup
            ModuleKioskApplication.getInstance().getKioskControllerFactory().getRedeemController().showRedeemPopup(getSupportFragmentManager());

            // Returning null keeps the current section on screen, and selectItem re-checks its
            // row.
            return null;
        }

        @Override
        public boolean isVisibleOnDrawer() {
            return true;
        }
    }

    /**
     * Class to manage the Setting DrawerItem
     * <br></br>
     * This {@link DrawerItemFragmentType} is associated with the Setting item in kiosk config.
     */
    public class DefaultSettingsFragmentType extends DrawerItemFragmentType {

        public DefaultSettingsFragmentType(String identifierString) {
            super(identifierString);
        }

        @Override
        public Fragment createFragmentOrExecuteAction(final String title) {
            // Launch settings activity
            launchSettingsActivity(title);

            // Null keeps the current section, because settings open in their own activity.
            return null;
        }

        @Override
        public boolean isVisibleOnDrawer() {
            return true;
        }
    };

    /**
     * Link to external website
     * <br></br>
     * This {@link DrawerItemFragmentType} is associated with the WebSite item in kiosk config.
     */
    public class DefaultWebViewFragmentType extends DrawerItemFragmentType {

        Fragment webViewFragment;

        public DefaultWebViewFragmentType(String identifierString) {
            super(identifierString);
        }

        @Override
        public Fragment createFragmentOrExecuteAction(final String title) {

            // The URL comes from a string resource and is passed to WebViewActivity as ARG_URL. No
            // fragment is produced.
            final String website = getResources().getString(R.string.app_webview_url);

            // if activity used for webView
            Intent intent = new Intent(HomeKioskActivity.this, WebViewActivity.class);
            intent.putExtra("ARG_URL", website);
            startActivity(intent);

            return null;
        }

        @Override
        public boolean isVisibleOnDrawer() {
            return true;
        }
    };

    /**
     * Link to external website in a WebViewActivity
     */
    public class DefaultExternalWebViewFragmentType extends DrawerItemFragmentType {

        /**
         * Behaves the same as DefaultWebViewFragmentType: it opens WebViewActivity with the
         * configured URL and returns null.
         */
        public DefaultExternalWebViewFragmentType(String identifierString) {
            super(identifierString);
        }

        @Override
        public Fragment createFragmentOrExecuteAction(final String title) {

            final String website = getResources().getString(R.string.app_webview_url);

            // if activity used for webView
            Intent intent = new Intent(HomeKioskActivity.this, WebViewActivity.class);
            intent.putExtra("ARG_URL", website);
            startActivity(intent);

            return null;
        }

        @Override
        public boolean isVisibleOnDrawer() {
            return true;
        }
    };

    /**
     * None Fragment
     */
    public class DefaultNoneFragmentType extends DrawerItemFragmentType {
        public DefaultNoneFragmentType(String identifierString) {
            super(identifierString);
        }

        @Override
        public Fragment createFragmentOrExecuteAction(String title) {
            // Does nothing and returns null, so selecting it would only restore the current row's
            // check.
            return null;
        }

        @Override
        public boolean isVisibleOnDrawer() {
            // Reports the item as not visible on the drawer.
            return false;
        }
    };
    //endregion

}
