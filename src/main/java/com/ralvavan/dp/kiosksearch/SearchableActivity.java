/*
 * Shows issue search results for a query delivered by a search intent, running the search through
 * the issue manager and revealing results with animations. onCreate restores saved query state,
 * inflates the layout and passes the launching intent to handleIntent, and onNewIntent does the
 * same for later searches. Each search gets a new id so that callbacks from older searches are
 * dropped. The request callback may fire twice: a first successful result is shown at once, then a
 * final result or an error ends the search. The query and the SearchView focus are saved on state
 * save and put back into the SearchView when the options menu is built. A shared-preferences flag
 * set on create lets hasToClearSearchModule reset another SearchView once afterwards.
 */
package com.ralvavan.dp.kiosksearch;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kiosksearch.view.SearchIssuesListView;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.reader.services.search.IndexationManager;
import com.ralvavan.framework.utils.widgets.SearchViewUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.activity.StoreKitCollapsableActivity;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.utils.view.StoreModelUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchableActivity extends StoreKitCollapsableActivity {

    /**
     * Bundle keys for the query outside the search view, the query typed in a focused search view,
     * and whether that view had focus.
     */
    private static final String LAST_QUERY = "ralvavan.lastQuery";
    private static final String LAST_QUERY_WITH_FOCUS = "ralvavan.lastQueryWithFocus";
    private static final String SEARCHED_VIEW_IS_FOCUSED = "ralvavan.isFocused";
    /**
     * True between the first successful callback and the final one of the current search; reset on
     * each new search and whenever a search stops, so it tells the callback which of the two calls
     * it is in.
     */
    boolean _hasLaunchedLocalSearch = false;
    private SearchIssuesListView _searchIssuesListView;
    private static StoreKitApplication _application;
    private static boolean _copyLaunched;
    private SearchView _searchView;
    private LinearLayout _inProgressLayout;
    private ProgressBar _progressBar;
    private TextView _resultsForSearch;
    private LinearLayout _searchResultLayout;
    private Animation _progressAnimation;
    private TextView _numberOfResults;
    private String _query;
    private String _lastQuery;
    private String _lastQueryFocus;
    private TextView _searchedText;
    /**
     * Last count given to the counter animation; set to -1 at the start of each search so the next
     * animation begins at 0.
     */
    private int _currentResultsNumber;
    private boolean _isFocused;
    /**
     * Incremented for each search intent; each request callback compares its captured copy with
     * this field and ignores itself when a newer search has started.
     */
    private int _searchId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Smartphones are locked to portrait; other devices keep the default orientation.
        if (StoreModelUtils.isSmartphone(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //Marks the search as launched so that the kiosk search gets cleared afterwards
        hasToClearKioskSearch();
        _isFocused = false;
        // On recreation, these restored values take priority over the intent query in handleIntent
        // and when the menu is built.
        if (savedInstanceState != null) {
            _lastQuery = savedInstanceState.getString(LAST_QUERY);
            _lastQueryFocus = savedInstanceState.getString(LAST_QUERY_WITH_FOCUS);
            _isFocused = savedInstanceState.getBoolean(SEARCHED_VIEW_IS_FOCUSED);
        }

        // Views are inflated into the container supplied by the parent activity, so the lookups
        // below must come after this call.
        LayoutInflater.from(this).inflate(R.layout.searchable_activity_view, getContainer(), true);
        _copyLaunched = false;
        _searchResultLayout = (LinearLayout) findViewById(R.id.layout_search_results);
        _inProgressLayout = (LinearLayout) findViewById(R.id.in_progress_container);
        _searchIssuesListView = (SearchIssuesListView) findViewById(R.id.search_issue_list_view);
        _numberOfResults = (TextView) findViewById(R.id.number_of_results);
        _resultsForSearch = (TextView) findViewById(R.id.result_for_search);
        _searchedText = (TextView) findViewById(R.id.searched_text);
        _progressBar = (ProgressBar) findViewById(R.id.search_in_progress);
        // Must run before handleIntent, because the search callback starts _progressAnimation and
        // would otherwise get a null animation.
        createAnimationListener();
        // The menu is not built yet here, so _searchView is still null and handleIntent skips
        // clearing its focus.
        handleIntent(getIntent());
    }

    /**
     * Search initialisation entry point; currently does nothing.
     * @param activity activity that will be used in order to launch the search module
     */
    public static void initSearch(Activity activity) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search_item);
        // The SearchView is taken from the menu item and bound to this activity's searchable
        // configuration, so submitting a query sends a new ACTION_SEARCH intent to onNewIntent.
        _searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        _searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        _searchView.setIconifiedByDefault(false);
        _searchView.setIconified(false);
        SearchViewUtils.setSearchViewTint(_searchView, getKioskTheme().getPrimaryOppositeColor(), this);


        // Query text priority: text typed in a focused view before the pause, then the last
        // non-empty query outside the view, then the current query.
        if (_lastQueryFocus != null) {
            //If we have searched something, focused and paused , setted the query in _searchView
            _searchView.setQuery(_lastQueryFocus, false);
        } else if (!TextUtils.isEmpty(_lastQuery)) {
            //If we have searched something before without focusing , setted the query in _searchView
            _searchView.setQuery(_lastQuery, false);
        } else
            //Otherwise, set the current query in _searchView
            _searchView.setQuery(_query, false);
        // Focus is restored only when the view was focused when state was saved; otherwise it is
        // cleared so the keyboard does not open.
        if (_isFocused) {
            _searchView.requestFocus();
        } else {
            _searchView.clearFocus();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the soft keyboard hidden when the window is shown again.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // When the parent activity is not in this task, the task's back stack is rebuilt
                // from the parent instead of simply navigating up.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //Saving the last search if defined out of search view
        outState.putString(LAST_QUERY, _query);
        //Saving the search is defined in search view
        if (_searchView != null && _searchView.hasFocus()) {
            outState.putString(LAST_QUERY_WITH_FOCUS, _searchView.getQuery().toString());
            outState.putBoolean(SEARCHED_VIEW_IS_FOCUSED, true);
        } else {
            // Writing null and false explicitly means a restored Bundle never holds a focused
            // query from an earlier save.
            outState.putString(LAST_QUERY_WITH_FOCUS, null);
            outState.putBoolean(SEARCHED_VIEW_IS_FOCUSED, false);
        }
        super.onSaveInstanceState(outState);
    }

    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Each search starts counting from zero and starts in the "first callback" state.
            _currentResultsNumber = -1;
            _hasLaunchedLocalSearch = false;
            // Captured by the callback below to recognise results that belong to an older search.
            final int searchId = ++_searchId;
            _query = intent.getStringExtra(SearchManager.QUERY);
            if (_searchView != null) {
                _searchView.clearFocus();
            }
            // A restored query overrides the intent query only once; emptying _lastQuery lets
            // later intents use their own query.
            if (!TextUtils.isEmpty(_lastQuery)) {
                _query = _lastQuery;
                _lastQuery = "";
            }
            _searchedText.setText(" " + _query);
            //launch the search
            _searchResultLayout.setVisibility(View.GONE);
            _progressBar.setVisibility(View.VISIBLE);
            _inProgressLayout.setVisibility(View.VISIBLE);
            _inProgressLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_to_top));

            // The flags value is passed through as given; the callback runs once or twice
            // depending on what the manager returns.
            StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager().retrieveIssueKioskListBySearchTerm(
                    _query, 259,
                    new Callback<List<IssueKiosk>>() {
                        // Holds the list from the first callback, so the error branch can still
                        // tell whether anything was shown.
                        private List<IssueKiosk> _lastIssuesFound = new ArrayList<>();

                        @Override
                        public void callback(@Nullable List<IssueKiosk> issueList, int outputFlags, @NonNull ConnectionError error) {
                            if (searchId != _searchId) {
                                return;
                            }
                            int numberOfResults = 0;
                            boolean stopSearch = false;

                            // First callback of a search: keep its list and start the fade-out,
                            // whose end listener swaps the progress area for the results area.
                            if (!_hasLaunchedLocalSearch) {
                                if (_lastIssuesFound != null) {
                                    _lastIssuesFound.clear();
                                }
                                if (issueList != null) {
                                    _lastIssuesFound = issueList;
                                }
                                _inProgressLayout.startAnimation(_progressAnimation);
                            }
                            // intermediate callback : with network flags, the cache result is likely to be returned only
                            if (!_hasLaunchedLocalSearch && error == null) {
                                _hasLaunchedLocalSearch = true;

                                if (issueList != null && issueList.size() > 0) {
                                    if (issueList.size() == 1) {
                                        _resultsForSearch.setText(getResources().getString(R.string.result_for));
                                    } else {
                                        _resultsForSearch.setText(getResources().getString(R.string.results_for));
                                    }
                                    incrementResultsNumberWithAnimation(issueList.size());
                                    _searchIssuesListView.setDataset(issueList, error, 0);
                                }
                            } else if (ConnectionError.isSuccess(error)) {
                                trackLanguageSearchEvent(_query, (issueList != null) ? issueList.size() : 0);
                                // complete callback : the remote result is returned in any case
                                _searchIssuesListView.setDataset(issueList, error, 0);

                                numberOfResults = (issueList == null) ? 0 : issueList.size();
                                incrementResultsNumberWithAnimation(numberOfResults);

                                if (numberOfResults == 1) {
                                    _resultsForSearch.setText(getResources().getString(R.string.result_for));
                                } else {
                                    _resultsForSearch.setText(getResources().getString(R.string.results_for));
                                }
                                stopSearch = true;
                            } else {
                                trackLanguageSearchEvent(_query, (issueList != null) ? issueList.size() : 0);
                                numberOfResults = _lastIssuesFound.size();
                                stopSearch = true;
                            }
                            if (stopSearch) {
                                // No results: clear the list, show the empty-result message and
                                // blank the counter.
                                if (numberOfResults <= 0) {
                                    _searchIssuesListView.setDataset(null, null, 0);
                                    _resultsForSearch.setText(getResources().getString(R.string.no_search_result));
                                    _numberOfResults.setText("");
                                }
                                // Reset so the next search's first callback is again treated as
                                // intermediate.
                                _hasLaunchedLocalSearch = false;
                                _progressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
            );
        }
    }

    /**
     * security test in order to know if the search module has to be reinitialized
     * @param context context of the application
     * @param searchView searchView defined on the tabset
     * @param window window that need to be cleaned
     */
    public static void hasToClearSearchModule(Context context, SearchView searchView, Window window) {
        // With a null SearchView nothing happens and the stored flag stays as it is.
        if (searchView != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.searchable_shared_preferences), Context.MODE_PRIVATE);
            // The flag is read and reset to false at once, so the view is cleared only once after
            // each launch of this activity.
            boolean hasToClear = sharedPref.getBoolean(context.getString(R.string.searchable_activity_launched), false);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(context.getString(R.string.searchable_activity_launched), false);
            editor.commit();
            // Clears the text, drops focus, collapses the action view and hides the keyboard.
            if (hasToClear) {
                searchView.setQuery("", false);
                searchView.clearFocus();
                searchView.onActionViewCollapsed();
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    }

    /**
     * Sets the flag that hasToClearSearchModule reads and resets; commit writes it synchronously
     * before the activity goes on.
     */
    public void hasToClearKioskSearch() {
        SharedPreferences sharedPref = this.getSharedPreferences(this.getString(R.string.searchable_shared_preferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getString(R.string.searchable_activity_launched), true);
        editor.commit();
    }

    private static void launchIndexationService(Activity activity) {
        _copyLaunched = true;
        IndexationManager indexationManager = new IndexationManager(activity);
        String cacheFolder = KioskConstants.buildIssueFilePath(activity, "");
        indexationManager.requestDBCopy(cacheFolder);
    }

    private void createAnimationListener() {
        // Fade-out for the progress area; its end listener hides it and slides the results layout
        // in.
        _progressAnimation = AnimationUtils.loadAnimation(this, R.anim.quick_fade_out);
        _progressAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _inProgressLayout.setVisibility(View.GONE);
                _searchResultLayout.setVisibility(View.VISIBLE);
                _searchResultLayout.startAnimation(AnimationUtils.loadAnimation(SearchableActivity.this, R.anim.slide_bottom_to_top));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void incrementResultsNumberWithAnimation(int size) {
        final ValueAnimator animator = new ValueAnimator();
        // Example: with _currentResultsNumber at -1 and size 5, the counter runs 0 to 5 over one
        // second.
        animator.setObjectValues(_currentResultsNumber + 1, size);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                _numberOfResults.setText(animation.getAnimatedValue() + " ");
            }
        });
        animator.start();
        // Stored as soon as the animation starts, not when it ends, so a following call starts
        // from this size plus one.
        _currentResultsNumber = size;
    }

    public void trackLanguageSearchEvent(String searchTerms, int count) {
        // Each search that finishes sends one search event carrying the query terms and the number
        // of issues returned.
        ISKTracking storeTrackingInterface = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
        ISKTracking.StoreEvent events = storeTrackingInterface.createSearchEvent()
                .setTerms(searchTerms)
                .setResultCount(count)
                .setType(20);
        storeTrackingInterface.onTrackEvent(events);
    }
}
