/*
 * Shows one issue. updateModel takes an issue id and asks the controller to load it. issueLoaded
 * fetches the issue's title for its metadata, builds a full-width header cell (view type 0), sets
 * the activity title and requests similar issues. similarIssuesLoaded turns those into issue cells
 * on a background thread and lists them after the header; an empty result adds a no-content row
 * (view type 4). The header is kept in _highlightItem so later lists keep it, and view creation
 * goes through protected methods that subclasses can replace.
 */
package com.ralvavan.storekit.view.detailview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.adapter.StoreKitGenericAdapter;
import com.ralvavan.storekit.controller.interfaces.StoreKitIssueGenericDetailControllerInterface;
import com.ralvavan.storekit.controller.listener.StoreKitDeeplinkListener;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.listener.StoreKitIssueGenericDetailControllerListener;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.cellview.IssueCellView;
import com.ralvavan.storekit.view.detailview.issue.StoreKitHighlightIssueView;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.generic.StoreKitListBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreKitIssueDetailView extends FrameLayout implements StoreKitGenericItemInterface<String>, StoreKitIssueGenericDetailControllerListener {

    /**
     * Handed to each header view when it is created, so it must be set before the list creates its
     * header holder to reach that view.
     */
    protected StoreKitDeeplinkListener _deeplinkListener;
    protected StoreKitCellViewDTOBuilder _dtoBuilder;
    protected StoreKitListBuilder<StoreKitItem> _builder;
    protected String _issueId;
    protected StoreKitIssueGenericDetailControllerInterface _controller;
    protected StoreKitItem _highlightItem;
    /**
     * The builder's temporary dataset, cached once buildUI has created the builder.
     */
    protected List<StoreKitItem> _tmpDataset;

    public StoreKitIssueDetailView(Context context) {
        this(context, null);
    }

    public StoreKitIssueDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoreKitIssueDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildUI();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StoreKitIssueDetailView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Also builds the UI; the four-argument superclass constructor needs API 21 or higher.
        super(context, attrs, defStyleAttr, defStyleRes);
        buildUI();
    }

    protected void buildUI() {
        // The anonymous vertical list builder sends layout manager and view holder creation to
        // protected getLayoutManager and getViewHolder. Subclasses can change the grid or cell
        // types by overriding those methods.
        _builder = StoreKitListBuilder.buildUI(new StoreKitListBuilder.BaseVerticalListBuilder<StoreKitItem>(this) {
            @Override
            public RecyclerView.LayoutManager buildLayoutManager() {
                return getLayoutManager();
            }

            @Override
            public RecyclerView.Adapter buildAdapter(List<StoreKitItem> dataset) {
                return new StoreKitGenericAdapter(dataset, new StoreKitGenericAdapter.GenericAdapterFactory() {
                    @Override
                    public StoreKitGenericAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup viewGroup, int i) {
                        return getViewHolder(viewGroup, i);
                    }
                });
            }
        });

        _tmpDataset = _builder.getTmpDataset();
        initializeDTOBuilder();
        // A controller is fetched from the application's factory only when none has been assigned
        // yet.
        initializeController();
    }

    @NonNull
    protected RecyclerView.LayoutManager getLayoutManager() {
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.storekit_detailview_category_grid_span));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Issue cells take a single span, everything else fills the row
                int type = _builder.getAdapter().getItemViewType(position);
                // For example, with a span count of 3, the header and the no-content row get 3 and
                // fill their rows, while each type 52 cell gets 1, so three similar issues share a
                // row.
                int span = layoutManager.getSpanCount();
                switch (type) {
                    case 52:
                        span = 1;
                        break;
                }

                return span;
            }
        });


        return layoutManager;
    }

    protected StoreKitGenericAdapter.GenericViewHolder getViewHolder(ViewGroup viewGroup, int i) {
        StoreKitGenericAdapter.GenericViewHolder viewHolder = null;
        // Only types 0, 4 and 52 are handled; any other type leaves the holder null.
        switch (i) {
            case 0:
                viewHolder = new StoreKitGenericAdapter.GenericViewHolder<StoreKitHighlightIssueView>
                        (getHighlightIssueView(viewGroup));
                break;
            case 4:
                viewHolder = new StoreKitGenericAdapter.GenericViewHolder<BaseListNoContentItemView>
                        (getNoContentView());
                break;
            case 52:
                viewHolder = new StoreKitGenericAdapter.GenericViewHolder<IssueCellView>
                        (getItemIssueView(viewGroup));
                break;
            default:
                break;
        }
        return viewHolder;
    }

    protected void initializeDTOBuilder() {
        _dtoBuilder = new StoreKitCellViewDTOBuilder(getContext());
    }

    protected void initializeController() {
        if (_controller == null) {
            _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getStoreKitIssueGenericDetailController();
        }
    }

    protected StoreKitHighlightIssueView getHighlightIssueView(ViewGroup viewGroup) {
        StoreKitHighlightIssueView storeKitHighlightIssueView = (StoreKitHighlightIssueView) LayoutInflater
                .from(getContext()).inflate(R.layout.sk_highlight_issue, viewGroup, false);
        // The listener is read at creation time, so changing it later does not reach views already
        // made.
        storeKitHighlightIssueView.setDeeplinkListener(_deeplinkListener);
        return storeKitHighlightIssueView;
    }

    protected IssueCellView getItemIssueView(ViewGroup viewGroup) {
        return (IssueCellView) LayoutInflater.from(getContext()).inflate(R.layout.sk_cellview_issue, viewGroup, false);
    }

    protected BaseListNoContentItemView getNoContentView() {
        return new BaseListNoContentItemView(getContext());
    }

    @Override
    public void updateModel(String issueId) {
        // Null or empty ids are ignored, leaving the current list and progress state unchanged.
        if ((issueId != null) && !TextUtils.isEmpty(issueId)) {
            _issueId = issueId;
            // Clears the previous issue's header so it is not prepended to the next issue's
            // similar list.
            _highlightItem = null;
            StoreKitViewUtil.setProgressBar(this, true);
            _controller.loadIssue(_issueId, this);
        }
    }

    @Override
    public void issueLoaded(final IssueKiosk issue, ConnectionError issueManagerError) {
        // A null issue turns on the builder's no-content view.
        _builder.updateNoContentView(issue == null);
        final List<StoreKitItem> list = new ArrayList<StoreKitItem>();
        if (issue != null) {

            // The header needs the title's metadata for its aspect ratio, so it is built inside
            // the title callback rather than here.
            _controller.getTitle(issue.getTitleBundleId(), new StoreKitIssueGenericDetailControllerInterface.TitleListener() {
                @Override
                public void onTitleGot(final Title title, int flags) {
                    // A null title leaves an empty metadata map, and the ratio is derived from
                    // that.
                    HashMap<String, Object> metadata = new HashMap<String, Object>();
                    if (title != null) {
                        metadata = title.getMetaDatas();
                    }

                    // A separate builder carries the title's ratio for the header only; similar
                    // issues use _dtoBuilder instead.
                    StoreKitCellViewDTOBuilder dtoBuilder = new StoreKitCellViewDTOBuilder(getContext(), StoreKitViewUtil.getRatioDimensions(metadata));
                    IssueCellViewDTO dto = dtoBuilder.buildIssueDTO(issue);
                    // Full width with wrap-content height, so the header fills its row and sizes
                    // to its content.
                    dto.setLayoutHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    dto.setLayoutWidth(ViewGroup.LayoutParams.MATCH_PARENT);

                    // The cast requires the view's context to be an AppCompatActivity.
                    AppCompatActivity appCompatActivity = (AppCompatActivity) getContext();
                    appCompatActivity.setTitle(issue.getName());

                    // View type 0 makes getViewHolder create the highlight issue view.
                    _highlightItem = new StoreKitItem<IssueCellViewDTO>(issue.getId(), dto, 0);
                    list.add(_highlightItem);
                    // Similar issues are requested only after the header exists, so
                    // similarIssuesLoaded can prepend it. The progress bar stays on until they
                    // arrive.
                    _controller.loadSimilarIssues(issue, StoreKitIssueDetailView.this);
                    StoreKitViewUtil.setProgressBar(StoreKitIssueDetailView.this, true);
                    _builder.updateItems(list);
                }
            });

        } else {
            // With no issue, the progress bar is turned off and an empty list is shown.
            StoreKitViewUtil.setProgressBar(this, false);
            _builder.updateItems(list);
        }

    }

    @Override
    public void similarIssuesLoaded(final List<IssueKiosk> issues, ConnectionError issueManagerError) {
        if (issues != null && !issues.isEmpty()) {
            AsyncTask<Void, Void, List<StoreKitItem>> task = new AsyncTask<Void, Void, List<StoreKitItem>>() {
                @Override
                protected List<StoreKitItem> doInBackground(Void... voids) {
                    List<StoreKitItem> list = new ArrayList<StoreKitItem>();
                    // _highlightItem is read on the background thread, so the header set in the
                    // title callback leads the list.
                    if (_highlightItem != null) {
                        list.add(_highlightItem);
                    }
                    for (Issue item : issues) {
                        // Each element is cast when it is already an IssueKiosk and wrapped
                        // otherwise, then built with the shared _dtoBuilder.
                        IssueCellViewDTO dto = _dtoBuilder.buildIssueDTO(item instanceof IssueKiosk ? (IssueKiosk) item : new IssueKiosk(item));
                        // The view type comes from the DTO; getViewHolder creates issue cells only
                        // for type 52.
                        list.add(new StoreKitItem<IssueCellViewDTO>(dto.getId(), dto, dto.getType()));
                    }
                    return list;
                }

                @Override
                protected void onPostExecute(List<StoreKitItem> objects) {
                    // Runs on the main thread: hides the progress bar and replaces the whole list.
                    StoreKitViewUtil.setProgressBar(StoreKitIssueDetailView.this, false);
                    _builder.updateItems(objects);
                }
            };
            task.execute();
        } else {
            // A null or empty result shows the header, if any, plus a no-content row.
            updateNoContentItemList();
        }
    }

    public void setDeeplinkListener(StoreKitDeeplinkListener deeplinkListener) {
        _deeplinkListener = deeplinkListener;
    }

    /**
     * Runs synchronously. It refills the builder's temporary dataset with the header, if any, then
     * a type 4 placeholder with null id and data.
     */
    private void updateNoContentItemList() {
        StoreKitViewUtil.setProgressBar(StoreKitIssueDetailView.this, false);
        _builder.getTmpDataset().clear();
        if (_highlightItem != null) {
            _builder.getTmpDataset().add(_highlightItem);
        }
        _builder.getTmpDataset().add(new StoreKitItem(null, null, 4));
        _builder.updateItems(_builder.getTmpDataset());
    }
}
