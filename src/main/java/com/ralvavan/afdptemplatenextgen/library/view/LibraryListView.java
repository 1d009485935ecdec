package com.ralvavan.afdptemplatenextgen.library.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.afdptemplatemodule.ModuleSharedPrefManager;
import com.ralvavan.afdptemplatemodule.utils.KioskParams;
import com.ralvavan.afdptemplatenextgen.NextGenApplication;
import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.LibraryControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.TitlesControllerInterface;
import com.ralvavan.afdptemplatenextgen.data.NextGenItem;
import com.ralvavan.afdptemplatenextgen.library.view.lastread.LastReadListView;
import com.ralvavan.afdptemplatenextgen.library.view.title.LibraryTitleItemView;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.storekit.EndlessScrollListener;
import com.ralvavan.storekit.adapter.StoreKitGenericAdapter;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.cellview.IssueCellView;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.generic.StoreKitListBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * This the view of the center of NextGenLibraryView.
 * it displays a list of titles if there is no title id, or the issues of the title otherwise
 * Extends {@link FrameLayout}
 * Implements {@link StoreKitGenericItemInterface} to have the look of a genericItemInterface like the others items
 *                {@link LibraryControllerInterface.PaginatedListener} to follow the web service implementation for pagination
 */
public class LibraryListView extends FrameLayout implements StoreKitGenericItemInterface<String>,
                                                            LibraryControllerInterface.PaginatedListener
{
    /**
     * The number of screen of page to display, so 2x number of issues in a page
     */
    private final static int SCREENS = 2;

    /**
     * The minimum of issues we need to display LastRead
     */
    private static final int MIN_ISSUES_TO_DISPLAY_LAST_READ = 2;

    /**
     * The controller that manages all the method of the view, like get title list, get issue list...
     */
    private LibraryControllerInterface _controller;

    /**
     * The main object to manage the content of the recyclerView
     */
    private StoreKitListBuilder<StoreKitItem> _builder;

    /**
     * The dataSet of this view
     */
    protected List<StoreKitItem> _dataset;

    /**
     * an additional dataSet for the lastReads
     */
    protected List<NextGenItem> _fixedViewList;

    /**
     * A swipe Container, used especially as loader, when we create the RecyclerView, or when we are loading more to the Library
     */
    private SwipeRefreshLayout _swipeRefreshLayout;

    /**
     * The current size of the container
     */
    protected Point _containerSize;

    /**
     * The current ratio of the issue.
     */
    protected float _ratio;

    /**
     * The maximum of issue we display on a page, i.e NumberOfColumns * rowsPerScreen * SCREENS
     * It's used when we reach the end of the LibraryListView to ask for more issues
     * {@link EndlessScrollListener}
     */
    protected int _limit;

    /**
     * The onTouchListener that detect when we reach the end of the List
     */
    private EndlessScrollListener _endlessListener;

    /**
     * The Preferences to get the Last Read list (issue)
     */
    public ModuleSharedPrefManager _moduleSharedPrefManager;

    /**
     * If the list has enough items
     */
    protected boolean _hasEnoughItemsForLastReading = false;

    /**
     * Boolean that indicates if the list need to update
     */
    private boolean _needToUpdate = true;

    /**
     * The title id, empty is title list, not empty is the title's issue list
     */
    private String _titleId;

    /**
     * Boolean that indicates if it remains more issues to load for the title in LibraryListView
     */
    private boolean _moreToLoad;

    /**
     * Boolean that indicates if we display a title library list or an issue list
     */
    private boolean _titleListLoaded;

    /**
     * Boolean that defines we should display last read section
     */
    private boolean _lastReadToDisplay = false;

    /**
     * Listener to identify that the loading method for issues is finished
     */
    protected IssuesLoadedListener _issuesLoadedListener;

    /**
     * Handler and task used to stop loading spinner when there is no issue to retrieve
     */
    private final Handler _spinnerHandler = new Handler();

    private final Runnable _taskStopSpinner = new Runnable() {
        @Override
        public void run() {
            if(_swipeRefreshLayout != null){
                _swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * The constructor for using this in Java Code
     * @param context the context
     */
    public LibraryListView(Context context) {
        this(context, null);
    }

    /**
     * The constructor for using this in XML Code without a style
     * @param context the context
     * @param attrs the attrs
     */
    public LibraryListView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * The constructor for using this in XML Code with a style
     * @param context the context
     * @param attrs the attrs
     * @param defStyleAttr the style we wan't to apply
     */
    public LibraryListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        buildUI();
    }

    /**
     * The constructor for APIs >= Build.VERSION_CODES.LOLLIPOP
     * @param context the context
     * @param attrs the attrs
     * @param defStyleAttr the style we wan't to apply
     * @param defStyleRes the defStyleRes
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LibraryListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        buildUI();
    }

    /**
     * Set up the UI, and set the RecyclerView to manage the content of this view
     */
    private void buildUI() {
        // Load the controller only outside of edit mode
        if (!isInEditMode()) {
            _controller = NextGenApplication.getInstance().getKioskControllerFactory().getLibraryController(getContext());

            _builder = StoreKitListBuilder.buildUI(new StoreKitListBuilder.BaseVerticalListBuilder<StoreKitItem>(this) {
                @Override
                public View inflateLayout() {
                    return LayoutInflater.from(getContext()).inflate(R.layout.library_issues_list_view, LibraryListView.this, true);
                }

                @Override
                public RecyclerView.Adapter buildAdapter(List<StoreKitItem> datas) {
                    return new StoreKitGenericAdapter(datas, new StoreKitGenericAdapter.GenericAdapterFactory() {
                        @Override
                        public StoreKitGenericAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup parent, final int viewType) {
                            StoreKitGenericAdapter.GenericViewHolder viewHolder = null;

                            switch (viewType) {
                                case 3: // last read list
                                    viewHolder = new StoreKitGenericAdapter.GenericViewHolder(
                                                                                                                                    (LastReadListView) LayoutInflater.from(getContext()).inflate(
                                                                                                                                                                                                                  R.layout.last_read_list_view, parent, false)
                                    );
                                    break;
                                case 52: // issue cell
                                    viewHolder = new StoreKitGenericAdapter.GenericViewHolder(
                                                                                                                                    (IssueCellView) LayoutInflater.from(getContext()).inflate(
                                                                                                                                                                                                               R.layout.sk_cellview_issue, parent, false)
                                    );
                                    break;
                                case 4: // no content
                                    viewHolder = new StoreKitGenericAdapter.GenericViewHolder(new BaseListNoContentItemView(getContext()));
                                    break;
                                case 10: // title, left layout
                                    viewHolder = new StoreKitGenericAdapter.GenericViewHolder(
                                                                                                                                    (LibraryTitleItemView) LayoutInflater.from(getContext()).inflate(
                                                                                                                                                                                                                      R.layout.library_title_item_left_view, parent, false)
                                    );
                                    break;
                                case 11: // title, right layout
                                    viewHolder = new StoreKitGenericAdapter.GenericViewHolder(
                                                                                                                                    (LibraryTitleItemView) LayoutInflater.from(getContext()).inflate(
                                                                                                                                                                                                                      R.layout.library_title_item_right_view, parent, false)
                                    );
                                    break;
                            }

                            return viewHolder;
                        }
                    });
                }

                @Override
                public RecyclerView.LayoutManager buildLayoutManager() {
                    final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.storekit_detailview_category_grid_span));

                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            int spanCount= layoutManager.getSpanCount();
                            int itemViewType = _builder.getAdapter().getItemViewType(position);

                            switch(itemViewType){
                                case 52: // issue cells take one column
                                    spanCount = 1;
                                    break;
                            }

                            return spanCount;
                        }
                    });
                    return layoutManager;
                }
            });

            _dataset = _builder.getDataset();
            _fixedViewList = new ArrayList<>();
            _swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container_issue);
            _swipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.spinner_colors));
            _swipeRefreshLayout.setRotation(180);
            _swipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * Set the containerSize
     * @param containerSize the size of the container
     */
    public void setContainerSize(Point containerSize){
        _containerSize = containerSize;
    }

    /**
     * Update model with the title Id
     * @param genericId the title id of the genericId to update. If empty, retrieve and display titleList, if not display issue library list of titleid
     */
    @Override
    public void updateModel(String genericId) {
        _titleListLoaded = false;
        _moreToLoad = false;
        _hasEnoughItemsForLastReading = false;
        _needToUpdate = true;
        _titleId = genericId;

        if(TextUtils.isEmpty(genericId)){
            buildUITitleList();
        }
        else if(_containerSize != null && _containerSize.x != 0 && _containerSize.y != 0){
            _needToUpdate = false;
            buildUIIssueGrid(genericId);
        }
    }

    /**
     * If the title id is empty, we display a list of title
     */
    private void buildUITitleList(){
        addLastReadingItem();
        StoreKitViewUtil.setProgressBar(LibraryListView.this, true);
        _controller.getAllTitles(new TitlesControllerInterface.TitleControllerListener() {
            @Override
            public void onAllTitlesGot(final List<Title> titleList, int currentState, final ConnectionError connectionError) {
                if ((titleList != null && !titleList.isEmpty()) || (0x10000 & currentState) == 0) {
                    StoreKitViewUtil.setProgressBar(LibraryListView.this, false);
                }

                List<StoreKitItem> newDataset = new ArrayList<>();

                if (titleList != null && !titleList.isEmpty()) {
                    _titleListLoaded = true;

                    int totalTitleNumbers = titleList.size();
                    int lastTitleIndex = (totalTitleNumbers - 1);

                    if (totalTitleNumbers > 0) {
                        if (_fixedViewList != null && !_fixedViewList.isEmpty()) {
                            newDataset.addAll(_fixedViewList);
                        }

                        int count = 0;

                        for (Title title : titleList) {
                            if ((count % 2) == 0) {
                                newDataset.add(new NextGenItem(title.getId(), new LibraryTitleItemView.LibraryTitleItemDTO(title, count == lastTitleIndex), 10));
                            } else {
                                newDataset.add(new NextGenItem(title.getId(), new LibraryTitleItemView.LibraryTitleItemDTO(title, count == lastTitleIndex), 11));
                            }
                            count++;
                        }
                    } else {
                        if(KioskParams.isLandscape(LibraryListView.this.getContext()) && LibraryListView.this._dataset.size() == 0){
                            newDataset.add(new StoreKitItem(null, LibraryListView.this.getNoContentInternal(connectionError), 4));
                        } else if((!KioskParams.isLandscape(LibraryListView.this.getContext()) && LibraryListView.this._dataset.size() == 0)
                                || (LibraryListView.this._dataset.size() == 1 && 3 == LibraryListView.this._dataset.get(0).getType())){
                            newDataset.add(new StoreKitItem(null, LibraryListView.this.getNoContentInternal(connectionError), 4));
                        }
                    }
                } else {
                    if(_dataset.isEmpty()){ //If there are elements, we replace only if there is no error
                        newDataset.add(new StoreKitItem(null, LibraryListView.this.getNoContentInternal(connectionError), 4));
                    } else if(connectionError == null || ConnectionError.isSuccess(connectionError)){
                        newDataset.add(new StoreKitItem(null, LibraryListView.this.getNoContentInternal(connectionError), 4));
                    }
                }

                if(!newDataset.isEmpty()){
                    _builder.updateItems(newDataset);
                }
            }
        });
    }

    /**
     * If the title id is not empty, we display a library list
     */
    private void buildUIIssueGrid(final String titleId) {
        StoreKitViewUtil.setProgressBar(LibraryListView.this, true);
        _builder.getTmpDataset().clear();

        _controller.getTitle(titleId, new LibraryControllerInterface.LibraryTitleListener() {
            @Override
            public void onTitleGot(Title result, ConnectionError connectionError) {
                if (result == null
                        || _containerSize == null) { // no event if no container size
                    StoreKitViewUtil.setProgressBar(LibraryListView.this, false);
                    if (_builder.getDataset().isEmpty()) { // no issue has been loaded
                        List<StoreKitItem> newDataset = new ArrayList<>();
                        newDataset.add(new StoreKitItem(null, LibraryListView.this.getNoContentInternal(connectionError), 4));
                        _builder.updateItems(newDataset);
                    }
                    return;
                }

                _ratio = StoreKitViewUtil.getRatioDimensions(result.getMetaDatas());
                _limit = getLimit(_containerSize.x, _containerSize.y, _ratio);

                if (_dataset.size() > 0) {
                    _controller.getAllPreviousPages(result.getId(), _limit, LibraryListView.this);
                } else {
                    _swipeRefreshLayout.setRefreshing(true);
                    _controller.getNextPage(result.getId(), _limit, LibraryListView.this);
                }
            }
        });

        _endlessListener = new EndlessScrollListener((LinearLayoutManager) _builder.getLayoutManager()) {

            @Override
            public void onLoadMore() {
                if (_moreToLoad) {
                    _swipeRefreshLayout.setRefreshing(true);
                    _controller.getNextPage(titleId, _limit, LibraryListView.this);
                }
            }
        };
        _builder.getRecyclerView().clearOnScrollListeners();
        _builder.getRecyclerView().addOnScrollListener(_endlessListener);
        _builder.getRecyclerView().setOnTouchListener(_endlessListener);
    }

    /**
     * @param storeKitIssueItemList the itemList for the generic adapter
     * @param currentState indicate if there is no error, or a error, or if there is no Url in the service
     */
    @Override
    public void onIssueListGot(List<StoreKitItem> storeKitIssueItemList, int currentState) { // only call if a title is selected
        // check if there is data to display
        if ((storeKitIssueItemList != null && !storeKitIssueItemList.isEmpty()) || (0x10000 & currentState) == 0) {
            StoreKitViewUtil.setProgressBar(LibraryListView.this, false);
        }

        if(!_titleListLoaded){
            if (!_hasEnoughItemsForLastReading && storeKitIssueItemList != null && storeKitIssueItemList.size() >= MIN_ISSUES_TO_DISPLAY_LAST_READ) {
                _hasEnoughItemsForLastReading = true;
                if (_issuesLoadedListener != null) {
                    _issuesLoadedListener.enoughIssuesLoaded();
                }
            }

            if (_lastReadToDisplay && _hasEnoughItemsForLastReading) {
                this.addLastReadingItem();
            }

            List<StoreKitItem> newDataset = new ArrayList<>();
            if (_fixedViewList != null && !_fixedViewList.isEmpty()) {
                newDataset.addAll(_fixedViewList);
            }
            if (storeKitIssueItemList != null && !storeKitIssueItemList.isEmpty()) {
                newDataset.addAll(storeKitIssueItemList);
            }
            _builder.updateItems(newDataset);

            boolean wsNoError = (currentState & 2) > 0;
            if(wsNoError){
                _spinnerHandler.removeCallbacks(_taskStopSpinner);
                _spinnerHandler.postDelayed(_taskStopSpinner, 1000);
            }
            else{
                _swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void addLastReadingItem() {
        String cryptedMail = KioskKitController.getInstance(getContext()).getUserData().getAccount().getCryptedMail();

        if (!TextUtils.isEmpty(cryptedMail)) {
            _moduleSharedPrefManager = new ModuleSharedPrefManager(getContext(), cryptedMail);
        } else {
            _moduleSharedPrefManager = new ModuleSharedPrefManager(getContext());
        }

        _fixedViewList.clear();

        if (!KioskParams.isLandscape(getContext())) {
            List<String> lastReadingsSorted = _moduleSharedPrefManager.getSortedLastReadingIdsWithLimit();

            if (lastReadingsSorted.size() > 0) {
                _fixedViewList.add(new NextGenItem(String.valueOf(lastReadingsSorted.hashCode()), lastReadingsSorted, 3));
            }
        }
    }

    /**
     * Called by the controller to add or remove the endless listener in _builder's RecyclerView
     * @param moreToLoad if there is more to lead
     */
    @Override
    public void onMoreToLoadChanged(boolean moreToLoad) {
        _moreToLoad = moreToLoad;

        _builder.getRecyclerView().clearOnScrollListeners();
        _builder.getRecyclerView().setOnTouchListener(null);
        if (moreToLoad) {
            _builder.getRecyclerView().addOnScrollListener(_endlessListener);
            _builder.getRecyclerView().setOnTouchListener(_endlessListener);
        }
    }

    /**
     * Define the number of issues * 2 so 2 screens to display according to the maxWidth and maxHeight, and the ratio of the issues
     * @param maxWidth the maximum width of the view
     * @param maxHeight the maximum Height of the view
     * @param ratio the ratio of the issues
     * @return the limit defined by nbColumns x nbIssuesToDisplayPerScreens x 2 (rounded).
     */
    private int getLimit(int maxWidth, int maxHeight, float ratio) {
        int spanW = getResources().getInteger(R.integer.storekit_detailview_category_grid_span);
        Point size = StoreKitViewUtil.getGridItemSizeFromWidth(getContext(), spanW, maxWidth, ratio);
        int spanHPerScreen = Math.round((float) maxHeight / size.y);
        return spanW * SCREENS * spanHPerScreen;
    }

    /**
     * create a Pair with {ConnectionErrorType ; Message}
     * @param connectionError the connectionError from webService
     * @return the Pair with {ConnectionErrorType ; Message}
     */
    private Pair<ConnectionError.ConnectionErrorType, String> getNoContentInternal(ConnectionError connectionError) {
        return (connectionError != null && !ConnectionError.isSuccess(connectionError)) ?
                new Pair<ConnectionError.ConnectionErrorType, String>(connectionError.getType(), connectionError.getMessage()) :
                new Pair<ConnectionError.ConnectionErrorType, String>(null, getResources().getString(R.string.afsmt_empty_purchased_content));
    }

    /**
     * Clear all items of the view
     */
    public void clear() {
        _builder.updateItems(new ArrayList<StoreKitItem>());
        _dataset.clear();
        _fixedViewList.clear();
        _titleListLoaded = false;
        _moreToLoad = false;
        _hasEnoughItemsForLastReading = false;
    }

    /**
     * Measure the view, and if the measure is ok reload all issues
     * @param widthMeasureSpec the currentWidth
     * @param heightMeasureSpec the currentHeight
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(_needToUpdate){
            if(MeasureSpec.getSize(widthMeasureSpec)>0 && !TextUtils.isEmpty(_titleId)) {
                _needToUpdate = false;
                setContainerSize(new Point(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec)));
                buildUIIssueGrid(_titleId);
            }
        }
    }

    /**
     * Set an IssuesLoadedListener to call when first issues are loaded
     * @param issuesLoadedListener
     */
    public void setIssuesLoadedListener(IssuesLoadedListener issuesLoadedListener){
        _issuesLoadedListener = issuesLoadedListener;
    }

    /**
     * If lastRead PART shall be displayed
     * @param lastReadToDisplay
     */
    public void setLastReadToDisplay(boolean lastReadToDisplay) {
        _lastReadToDisplay = lastReadToDisplay;
    }

    /**
     * Whether needs or not be updated with LastRead issues
     * @param needToUpdate Boolean
     */
    public void setNeedToUpdateLastRead(boolean needToUpdate) {
        _needToUpdate = needToUpdate;
    }

    /**
     * Notified by this view when enough issues have been loaded
     */
    public interface IssuesLoadedListener{
        /**
         * Called once, when enough issues have been loaded to display the last read section
         */
        void enoughIssuesLoaded();
    }
}
