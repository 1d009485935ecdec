/*
 * Shows every issue of one title or one category in a sectioned grid, grouped under headers by
 * publication year, month or week, or by the first letter of the name. onCreate builds the views,
 * then reads an item ID and class from the intent and asks the title or category layer for
 * metadata and issues. The metadata sets the screen title, the cell ratio and the sorter type, and
 * the issue list goes to sortNewDataset. That method turns issues into cell items on a background
 * thread, fills the shared _dataset, wraps it in a sorting adapter and attaches it on the UI
 * thread. The inner sorters read _dataset by position and read _orderAsc, so both must be set
 * before a sort runs.
 */
package com.ralvavan.storekit.activity;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SocialSharingData;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.presentation.category.CategoryPresentationInterface;
import com.ralvavan.framework.utils.adapters.CollapsableSortingAdapter;
import com.ralvavan.framework.utils.widgets.recycler.BaseItemAnimator;
import com.ralvavan.framework.utils.widgets.recycler.SectionableRecyclerView;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.adapter.StoreKitGenericAdapter;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.cellview.IssueCellView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Must be started with EXTRA_ITEM_ID and EXTRA_ITEM_CLASS. EXTRA_SORTER_TYPE is optional.
 */
public class SeeAllActivity extends StoreKitCollapsableActivity {

    @NonNull
    protected Toolbar _toolbar;

    @NonNull
    protected TextView _error;

    @NonNull
    protected ProgressBar _progressBar;

    @NonNull
    protected SectionableRecyclerView _recycler;

    @NonNull
    protected GridLayoutManager _layoutManager;

    /**
     * Single list shared by the generic adapter and every sorter. sortNewDataset refills it in
     * place, so the sorters, which index it by wrapped position, read the same items the adapter
     * was given.
     */
    @NonNull
    protected List<StoreKitItem> _dataset = new ArrayList<StoreKitItem>();

    /**
     * Chosen sorter. It is assigned from title or category metadata and from EXTRA_SORTER_TYPE
     * when present, and it is read when a new dataset is sorted.
     */
    @NonNull
    protected SorterType _currentSorterType = SorterType.ALPHABETICALLY;

    /**
     * Direction flag read by every sorter on each comparison. Its effect depends on the sorter:
     * true puts the newest years and months first, the oldest weeks first, and names in ascending
     * order.
     */
    protected boolean _orderAsc = true;

    /**
     * Width-to-height ratio for issue cells, taken from metadata and handed to the DTO builder. It
     * stays 0 until metadata has been read.
     */
    protected float _ratio = 0;

    @NonNull
    protected StoreKitGenericAdapter _wrappedAdapter;

    /**
     * Sorting wrapper around _wrappedAdapter that groups items into collapsable sections. Both
     * adapters are created together, and only in sortNewDataset.
     */
    @NonNull
    protected CollapsableSortingAdapter<StoreKitGenericAdapter.GenericViewHolder> _adapter;

    /**
     * Read in onCreate and used by the share menu item to get the application link.
     */
    private SocialSharingData _socialSharingData;

    //region Extras

    public static final String EXTRA_ITEM_ID = "EXTRA_ITEM_ID";
    public static final String EXTRA_ITEM_CLASS = "EXTRA_ITEM_CLASS";
    public static final String EXTRA_SORTER_TYPE = "extraSorter";

    //endregion

    //region Creation & Initialization

    public static SorterType parseSorterTypeFromMetadatas(@Nullable Map<String, Object> metadatas) {
        // Maps the periodicity metadata value, compared case-insensitively, to a sorter: weekly,
        // monthly and Annual select the date sorters. A missing map, a missing key or any other
        // value prints a stack trace and leaves ALPHABETICALLY as the result.
        SorterType sorterType = SorterType.ALPHABETICALLY;
        if (metadatas != null) {
            Object object = metadatas.get("periodicity");
            if (object != null) {
                if (((String) object).equalsIgnoreCase("weekly")) {
                    sorterType = SorterType.WEEKLY;
                } else if (((String) object).equalsIgnoreCase("monthly")) {
                    sorterType = SorterType.MONTHLY;
                } else if (((String) object).equalsIgnoreCase("Annual")) {
                    sorterType = SorterType.YEARLY;
                } else {
                    (new RuntimeException("Unexpected periodicity type")).printStackTrace();
                }
            } else {
                (new RuntimeException("Unexpected periodicity value")).printStackTrace();
            }
        } else {
            (new RuntimeException("No metadata")).printStackTrace();
        }
        return sorterType;
    }

    /**
     * Builds the views before reading extras, so showError and setTitle are usable by the
     * callbacks started below. A missing ID or class, or a class other than Title or Category,
     * ends creation with a RuntimeException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        buildUI();
        _socialSharingData = ConnectionHelper.getInstance(this).getSocialSharingData();

        Bundle extras = getIntent().getExtras();
        String itemId = extras.getString(EXTRA_ITEM_ID);
        @SuppressWarnings("unchecked")
        Class itemClass = (Class) getIntent().getSerializableExtra(EXTRA_ITEM_CLASS);

        if (TextUtils.isEmpty(itemId) || itemClass == null) {
            throw new RuntimeException("Item ID or Class were not provided as extras");
        }

        if (Title.class.equals(itemClass)) {
            initForTitle(itemId);
        } else if (Category.class.equals(itemClass)) {
            initForCategory(itemId);
        } else {
            throw new RuntimeException("No title nor category ID passed as extra to See All activity");
        }

        // The extra sets the sorter here, and the metadata callbacks assign
        // _currentSorterType only when the extra is absent.
        if (extras.containsKey(EXTRA_SORTER_TYPE)) {
            _currentSorterType = (SorterType) getIntent().getExtras().getSerializable(EXTRA_SORTER_TYPE);
        }
    }

    /**
     * Keeps the grid span count in step with the resource value for the new configuration. It is
     * changed only when it differs, and the sorting adapter reads the span count live through
     * getMaximumSpanSize.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (_layoutManager != null) {
            int spanSize = getResources().getInteger(R.integer.storekit_detailview_category_grid_span);
            if (_layoutManager.getSpanCount() != spanSize) {
                _layoutManager.setSpanCount(spanSize);
            }
        }
    }

    private void initForCategory(@NonNull String categoryID) {
        CategoryPresentationInterface categoryPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getCategoryPresentation();
        // Requests the category and its issues in one call. categoryGot supplies the screen title,
        // the ratio and the sorter, and issuesGot supplies the grid content. Titles and
        // subcategories are ignored.
        categoryPresentation.retrieveCategoryAndItems(categoryID, 259, new CategoryPresentationInterface.CategoryAndItemsListener() {

            @Override
            public void categoryGot(Category category, int outputFlags, ConnectionError connectionError) {
                // Because _orderAsc starts true, this keeps it true. It runs before the sorter
                // type is replaced below, so it tests the previous type.
                _orderAsc = (_currentSorterType == SorterType.ALPHABETICALLY) || _orderAsc;

                // A null error counts as success. A failure that arrives without an error object
                // leaves the screen unchanged.
                if ((connectionError == null || ConnectionError.isSuccess(connectionError)) && category != null) {

                    _ratio = StoreKitViewUtil.getRatioDimensions(category.getMetaDatas());

                    if (!getIntent().hasExtra(EXTRA_SORTER_TYPE)) {
                        _currentSorterType = parseSorterTypeFromMetadatas(category.getMetaDatas());
                    }
                    setTitle(category.getName());
                } else if (connectionError != null) {
                    showError(connectionError.getMessage());
                }
            }

            @Override
            public void titlesGot(Category category, List<Title> titles, int outputFlags, ConnectionError connectionError) {
            }

            @Override
            public void subCategoriesGot(Category parentCategory, List<Category> subCategories, int outputFlags, ConnectionError connectionError) {
            }

            @Override
            public void issuesGot(Category category, List<IssueKiosk> issues, int outputFlags, ConnectionError connectionError) {
                boolean success = connectionError == null ||
                        ConnectionError.isSuccess(connectionError);

                // There are three outcomes. A non-empty list is sorted into the grid, an empty
                // successful list shows the default no-content text, and a failed request shows
                // the error message.
                if (success && !issues.isEmpty()) {
                    sortNewDataset(issues);
                } else if (success && issues.isEmpty()) {
                    showError(getResources().getString(R.string.no_content_default_txt));
                } else if (connectionError != null) {
                    showError(connectionError.getMessage());
                }
            }
        });
    }

    /**
     * Loads the title first and requests its issues only from inside the title callback. This way
     * the ratio and sorter type from the title metadata are set before sortNewDataset reads them.
     */
    private void initForTitle(@NonNull final String titleID) {

        TitleManagerInterface titleManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getTitleManager();
        final IssueManagerInterface issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();

        titleManager.retrieveTitleByBundleID(titleID, 259, new com.ralvavan.dp.connection.callback.Callback<Title>() {
            @Override
            public void callback(@Nullable Title result, int outputFlags, @NonNull ConnectionError error) {
                if (result != null && ConnectionError.isSuccess(error)) {
                    if (!getIntent().hasExtra(EXTRA_SORTER_TYPE)) {
                        _currentSorterType = parseSorterTypeFromMetadatas(result.getMetaDatas());
                    }
                    _orderAsc = (_currentSorterType == SorterType.ALPHABETICALLY) || _orderAsc;

                    _ratio = StoreKitViewUtil.getRatioDimensions(result.getMetaDatas());

                    setTitle(result.getName());
                } else {
                    // A failed title lookup still falls through to the issue request below. A
                    // later successful issue result then hides this error, because
                    // showProgress(false) hides the error view.
                    showError(error.getMessage());
                }

                issueManager.retrieveIssueKioskListForTitle(titleID, 259, new com.ralvavan.dp.connection.callback.Callback<List<IssueKiosk>>() {
                    @Override
                    public void callback(@Nullable List<IssueKiosk> result, int outputFlags, @NonNull ConnectionError error) {
                        // Here success is decided only by isSuccess on the non-null error object.
                        if (ConnectionError.isSuccess(error) && null != result && !result.isEmpty()) {
                            sortNewDataset(result);
                        } else if (ConnectionError.isSuccess(error) && null != result && result.isEmpty()) {
                            showError(getResources().getString(R.string.no_content_default_txt));
                        } else {
                            showError(error.getMessage());
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.see_all_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Shares the Google application URL from the social sharing data. The menu event is still
        // passed to the superclass.
        if (R.id.menu_share == item.getItemId()) {
            String appUrl = _socialSharingData.getApplicationUrl(SocialSharingData.ApplicationType.GOOGLE);
            StoreKitViewUtil.shareByViewType(this, null, 0, appUrl);
        }

        return super.onOptionsItemSelected(item);
    }

    private void buildUI() {
        // Inflates the layout into the container provided by the parent activity. The title shows
        // a loading text until metadata arrives.
        View.inflate(this, R.layout.activity_see_all, getContainer());

        // Get elements
        _recycler = (SectionableRecyclerView) findViewById(R.id.recycler);
        // Section names come from whichever sorting adapter is current, by mapping the first
        // visible wrapper position to its header text.
        _recycler.setSectionProvider(new SectionableRecyclerView.SectionProvider() {
            @Override
            public String getSectionName(int curFirstPos) {
                return _adapter.getHeaderForWrapperPosition(curFirstPos);
            }
        });
        _recycler.setLayoutManager(_layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.storekit_detailview_category_grid_span)));
        // Removal slides a cell down by half its height while it fades out, and addition runs the
        // same motion in reverse. endRemove leaves alpha at 0, which is why onBindViewHolder
        // resets alpha and translation on bound views.
        _recycler.setItemAnimator(new BaseItemAnimator() {
            @Override
            protected void startRemove(View view) {
                // Set the view to visible and not invisible before doing any removal args
                view.setTranslationY(0);
                view.setAlpha(1);
            }

            @Override
            protected ViewPropertyAnimatorCompat animRemove(View v, ViewPropertyAnimatorCompat ap) {
                return ap.translationY(v.getHeight() / 2).alpha(0);
            }

            @Override
            protected void endRemove(View v) {
                v.setTranslationY(0);
                v.setAlpha(0);
            }

            @Override
            protected void startAdd(View view) {
                view.setTranslationY(view.getHeight() / 2);
                view.setAlpha(0);
            }

            @Override
            protected ViewPropertyAnimatorCompat animAdd(View view, ViewPropertyAnimatorCompat ap) {
                return ap.translationY(0.f).alpha(1);
            }

            @Override
            protected void endAdd(View v) {
                v.setTranslationY(0);
                v.setAlpha(1);
            }
        });
        _progressBar = (ProgressBar) findViewById(R.id.progressbar);
        _error = (TextView) findViewById(R.id.error);

        // Set default text values
        setTitle(R.string.loading);
    }

    /**
     * Progress and list are shown one at a time: showing progress hides the list, and hiding
     * progress shows it. The error view is hidden in both cases.
     */
    private void showProgress(boolean show) {
        _recycler.setVisibility(show ? View.GONE : View.VISIBLE);
        _progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        _error.setVisibility(View.GONE);
    }

    /**
     * Hides both the list and the spinner so that only the message is visible.
     */
    private void showError(String message) {
        _recycler.setVisibility(View.GONE);
        _progressBar.setVisibility(View.GONE);
        _error.setVisibility(View.VISIBLE);
        _error.setText(message);
    }

    //endregion

    //region Sorting & Bucketing

    public enum SorterType {
        ALPHABETICALLY, WEEKLY, MONTHLY, YEARLY
    }

    /**
     * Builds a fresh sorter on every call. The default branch is reached only by an enum constant
     * that has no case here.
     */
    private CollapsableSortingAdapter.Sorter newSorterFromType(SorterType type) {
        CollapsableSortingAdapter.Sorter sorter;
        switch (type) {
            case WEEKLY:
                sorter = new WeekSorter();
                break;
            case MONTHLY:
                sorter = new MonthSorter();
                break;
            case YEARLY:
                sorter = new YearSorter();
                break;
            case ALPHABETICALLY:
                sorter = new AlphabeticalSorter();
                break;
            default:
                throw new RuntimeException("unreachable");
        }
        return sorter;
    }

    /**
     * Re-sorts the existing adapter off the UI thread and shows the spinner meanwhile.
     * _currentSorterType changes only after the sort finishes, and the options menu is then
     * invalidated.
     */
    private void changeSorter(final SorterType newSorterType) {
        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress(true);
            }

            @Override
            protected Void doInBackground(Void... params) {
                _adapter.setSorter(newSorterFromType(newSorterType));
                _adapter.sort();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                _currentSorterType = newSorterType;
                showProgress(false);
                supportInvalidateOptionsMenu();
            }
        }).execute();
    }

    /**
     * Runs the heavy work in doInBackground: each issue becomes an IssueCellViewDTO built with the
     * current ratio, wrapped in a StoreKitItem keyed by the DTO ID. The adapter is attached and
     * the list shown only in onPostExecute, on the UI thread.
     */
    private void sortNewDataset(@NonNull final List<? extends Issue> issues) {
        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                @NonNull List<StoreKitItem> newDataset = new ArrayList<StoreKitItem>();
                StoreKitCellViewDTOBuilder _dtoBuilder = new StoreKitCellViewDTOBuilder(SeeAllActivity.this);
                _dtoBuilder.setRatio(_ratio);
                for (Issue issue : issues) {
                    final IssueCellViewDTO dto = _dtoBuilder.buildIssueDTO(issue);
                    newDataset.add(new StoreKitItem(dto.getId(), dto, 52));
                }

                // Cleared and refilled rather than replaced: the sorters read this field, and the
                // new generic adapter is given this same list object.
                _dataset.clear();
                _dataset.addAll(newDataset);
                _wrappedAdapter = new StoreKitGenericAdapter(_dataset, new StoreKitGenericAdapter.GenericAdapterFactory() {
                    @Override
                    public StoreKitGenericAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup viewGroup, int viewType) {
                        IssueCellView cellView = (IssueCellView) LayoutInflater.from(SeeAllActivity.this).inflate(R.layout.sk_cellview_issue, viewGroup, false);
                        return new StoreKitGenericAdapter.GenericViewHolder<>(cellView);
                    }
                });
                _adapter = new CollapsableSortingAdapter<StoreKitGenericAdapter.GenericViewHolder>(_wrappedAdapter) {
                    @Override
                    public int getMaximumSpanSize() {
                        return _layoutManager.getSpanCount();
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        super.onBindViewHolder(holder, position);
                        // Reset alpha and translation left by item animations
                        View itemView = holder.itemView;
                        itemView.setAlpha(1);
                        itemView.setTranslationY(0);
                    }
                };

                // The sorter must be set before sort(). The span lookup is taken from the adapter
                // only after sorting.
                _adapter.setSorter(newSorterFromType(_currentSorterType));
                _adapter.sort();

                _layoutManager.setSpanSizeLookup(_adapter.newSpanner());

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                _recycler.setAdapter(_adapter);
                showProgress(false);
            }
        }).execute();
    }

    /**
     * Groups issues by publication year. When _orderAsc is true, later years come first:
     * bucketCompare(2014, 2015) returns 2015 - 2014 = 1, so 2015 sorts ahead of 2014.
     */
    class YearSorter implements CollapsableSortingAdapter.Sorter {

        /**
         * The Calendar and the formatter are per-sorter instances reused on every call, so a
         * single sorter must not be used from two threads at once.
         */
        final Calendar _cal = Calendar.getInstance();
        final DateFormat _dayFormat = new SimpleDateFormat("yyyy", Locale.getDefault());

        @NonNull
        final Date getIssuePublicationDate(int wrappedPosition) {
            // Follows the wrapped position into _dataset and unwraps the issue's publication date.
            // Every item is cast to IssueCellViewDTO.
            StoreKitItem item = _dataset.get(wrappedPosition);
            IssueCellViewDTO dto = (IssueCellViewDTO) item.getData();
            IssueKiosk issueKiosk = dto.getIssueKiosk();
            return issueKiosk.getPublicationDate();
        }

        @Override
        public int getBucket(int position) {
            Date publicationDate = getIssuePublicationDate(position);
            _cal.setTime(publicationDate);
            return _cal.get(Calendar.YEAR);
        }

        @Override
        public int itemCompare(int positionA, int positionB) {
            Date date1 = getIssuePublicationDate(positionA);
            Date date2 = getIssuePublicationDate(positionB);
            return _orderAsc ? date2.compareTo(date1) : date1.compareTo(date2);
        }

        @Override
        public int bucketCompare(int bucketLeft, int bucketRight) {
            return _orderAsc ? bucketRight - bucketLeft : bucketLeft - bucketRight;
        }

        @Nullable
        @Override
        public String getHeaderText(int bucketId) {
            _cal.clear();
            // Only the year is formatted, so the month and day set here do not change the header.
            _cal.set(bucketId, 1, 1);
            return _dayFormat.format(_cal.getTime());
        }
    }

    /**
     * Groups issues by publication month. Like YearSorter, a true _orderAsc puts later months and
     * later dates first.
     */
    class MonthSorter implements CollapsableSortingAdapter.Sorter {

        final Calendar _cal = Calendar.getInstance();
        final DateFormat _dayFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

        @NonNull
        final Date getIssuePublicationDate(int wrappedPosition) {
            StoreKitItem item = _dataset.get(wrappedPosition);
            IssueCellViewDTO dto = (IssueCellViewDTO) item.getData();
            IssueKiosk issueKiosk = dto.getIssueKiosk();
            return issueKiosk.getPublicationDate();
        }

        @Override
        public int getBucket(int position) {
            Date publicationDate = getIssuePublicationDate(position);
            _cal.setTime(publicationDate);
            int month = _cal.get(Calendar.MONTH);
            int year = _cal.get(Calendar.YEAR);
            // Packs the year and the zero-based month into one int. March 2015 has MONTH 2, so
            // 2015 * 100 + 2 = 201502, and buckets order chronologically by plain subtraction.
            return year * 100 + month;
        }

        @Override
        public int itemCompare(int positionA, int positionB) {
            Date date1 = getIssuePublicationDate(positionA);
            Date date2 = getIssuePublicationDate(positionB);
            return _orderAsc ? date2.compareTo(date1) : date1.compareTo(date2);
        }

        @Override
        public int bucketCompare(int bucketLeft, int bucketRight) {
            return _orderAsc ? bucketRight - bucketLeft : bucketLeft - bucketRight;
        }

        @Nullable
        @Override
        public String getHeaderText(int bucketId) {
            // Reverses getBucket: 201502 / 100 = 2015 and 201502 - 201500 = 2. set(2015, 2, 1) is
            // then 1 March 2015, formatted as month name and year.
            int year = bucketId / 100;
            int month = bucketId - year * 100;
            _cal.clear();
            _cal.set(year, month, 1);
            return _dayFormat.format(_cal.getTime());
        }
    }

    /**
     * Groups issues by calendar week. Here a true _orderAsc orders both the weeks and the items
     * inside them from earliest to latest.
     */
    class WeekSorter implements CollapsableSortingAdapter.Sorter {

        final Calendar _cal = Calendar.getInstance();
        final DateFormat _dayFormat = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

        @NonNull
        final Date getIssuePublicationDate(int wrappedPosition) {
            StoreKitItem item = _dataset.get(wrappedPosition);
            IssueCellViewDTO dto = (IssueCellViewDTO) item.getData();
            IssueKiosk issueKiosk = dto.getIssueKiosk();
            return issueKiosk.getPublicationDate();
        }

        @Override
        public int getBucket(int position) {
            Date publicationDate = getIssuePublicationDate(position);
            _cal.setTime(publicationDate);
            int week = _cal.get(Calendar.WEEK_OF_YEAR);
            int year = _cal.get(Calendar.YEAR);
            if (week == 1 && _cal.get(Calendar.MONTH) == Calendar.DECEMBER) {
                year++;
            }
            // Uses the same packing as MonthSorter, with WEEK_OF_YEAR running from 1 to 53: week 7
            // of 2015 becomes 201507.
            return year * 100 + week;
        }

        @Override
        public int itemCompare(int positionA, int positionB) {
            Date date1 = getIssuePublicationDate(positionA);
            Date date2 = getIssuePublicationDate(positionB);
            return _orderAsc ? date1.compareTo(date2) : date2.compareTo(date1);
        }

        @Override
        public int bucketCompare(int bucketLeft, int bucketRight) {
            return _orderAsc ? bucketLeft - bucketRight : bucketRight - bucketLeft;
        }

        @Nullable
        @Override
        public String getHeaderText(int bucketId) {
            int year = bucketId / 100;
            int week = bucketId - year * 100;
            _cal.clear();
            _cal.set(Calendar.YEAR, year);
            _cal.set(Calendar.WEEK_OF_YEAR, week);
            // Moves to the locale's first day of that week. Its day-of-month number opens the
            // range.
            _cal.set(Calendar.DAY_OF_WEEK, _cal.getFirstDayOfWeek());
            String firstDay = String.valueOf(_cal.get(Calendar.DAY_OF_MONTH));
            // Move to the last day of the week
            _cal.add(Calendar.DAY_OF_YEAR, 6);
            // Adding 6 days reaches the last day of the week, which is formatted in full. A week
            // from the 2nd to the 8th of a month reads as "2-8" followed by that month and year.
            String lastDay = _dayFormat.format(_cal.getTime());
            return firstDay + "-" + lastDay;
        }
    }

    /**
     * Groups issues by the first Unicode code point of their name. An empty or null name goes into
     * bucket 0.
     */
    class AlphabeticalSorter implements CollapsableSortingAdapter.Sorter {

        @NonNull
        final String getIssueName(int wrappedPosition) {
            StoreKitItem item = _dataset.get(wrappedPosition);
            IssueCellViewDTO dto = (IssueCellViewDTO) item.getData();
            IssueKiosk issueKiosk = dto.getIssueKiosk();
            return issueKiosk.getName();
        }

        @Override
        public int getBucket(int position) {
            String issueName = getIssueName(position);
            // codePointAt keeps a character outside the 16-bit range whole; for example, a name
            // starting with "A" gives bucket 65.
            return !TextUtils.isEmpty(issueName) ? issueName.codePointAt(0) : 0;
        }

        @Override
        public int itemCompare(int positionA, int positionB) {
            String issueName1 = getIssueName(positionA);
            String issueName2 = getIssueName(positionB);
            // String.compareTo orders by UTF-16 code unit, so the comparison is case-sensitive and
            // uppercase ASCII letters sort before lowercase ones.
            return _orderAsc ? issueName1.compareTo(issueName2) : issueName2.compareTo(issueName1);
        }

        @Override
        public int bucketCompare(int bucketLeft, int bucketRight) {
            // Code points are at most 0x10FFFF, so subtracting two buckets cannot overflow.
            return _orderAsc ? bucketLeft - bucketRight : bucketRight - bucketLeft;
        }

        @Nullable
        @Override
        public String getHeaderText(int bucketId) {
            // Turns the code point back into its character, so bucket 65 shows as "A". Code points
            // above the 16-bit range come back as a surrogate pair.
            return new String(Character.toChars(bucketId));
        }
    }

    //endregion
}
