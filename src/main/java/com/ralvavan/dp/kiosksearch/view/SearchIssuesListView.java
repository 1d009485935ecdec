/*
 * Shows issue search results as a grid, with one cell per IssueKiosk and a full-width "no content"
 * row when there are no results. The constructor calls buildUI, which asks StoreKitListBuilder to
 * inflate the list layout, create the adapter and its view-holder factory, and set up the grid
 * layout manager. It then keeps the builder's RecyclerView and lists in fields. setDataset turns
 * issues into cell DTOs and hands them to the builder. A click on an issue cell sends a search
 * tracking event.
 */
package com.ralvavan.dp.kiosksearch.view;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kiosksearch.view.item.GlobalSearchItem;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.adapter.StoreKitGenericAdapter;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.view.cellview.IssueCellView;
import com.ralvavan.storekit.view.cellview.StoreKitCellView;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.generic.StoreKitListBuilder;
import com.ralvavan.storekit.view.generic.StoreKitListBuilderInterface;

import java.util.ArrayList;
import java.util.List;

public class SearchIssuesListView extends FrameLayout implements StoreKitGenericItemInterface<Object> {

    public SearchIssuesListView(Context context) {
        this(context, null);
    }

    public SearchIssuesListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so buildUI runs once per instance and _builder is set before
     * setDataset can be called.
     */
    public SearchIssuesListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildUI();
    }

    protected void buildUI() {
        _builder = StoreKitListBuilder.buildUI(new StoreKitListBuilderInterface<StoreKitItem>() {
            @Override
            public View inflateLayout() {
                // Inflating with attachToRoot true makes the generic list layout a child of this
                // FrameLayout rather than a separate view.
                return LayoutInflater.from(getContext()).inflate(R.layout.view_generic_list, SearchIssuesListView.this, true);
            }

            @Override
            public RecyclerView.Adapter buildAdapter(List<StoreKitItem> dataset) {
                return new StoreKitGenericAdapter(dataset, new StoreKitGenericAdapter.GenericAdapterFactory() {
                    @Override
                    public StoreKitGenericAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup viewGroup, int viewType) {
                        StoreKitGenericAdapter.GenericViewHolder view;
                        // View type 4 is the "no content" row
                        if (viewType == 4) {
                            BaseListNoContentItemView viewTmp = new BaseListNoContentItemView(getContext());
                            viewTmp.setNoContentText("");
                            view = new StoreKitGenericAdapter.GenericViewHolder(viewTmp);
                        } else {
                            // Any view type other than 4, including type 2 from setDataset, gets
                            // an issue cell.
                            view = new StoreKitGenericAdapter.GenericViewHolder(createIssueCellView(viewGroup, viewType));
                        }
                        return view;
                    }
                });
            }

            @Override
            public RecyclerView.LayoutManager buildLayoutManager() {
                final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.global_issue_grid_span));
                // The lookup reads _builder when a span is requested, not when it is built,
                // because the field is only assigned after StoreKitListBuilder.buildUI returns.
                // With a span count of 3, the no-content row takes 3 columns and each issue cell
                // takes 1.
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // The "no content" row spans the whole grid width
                        return _builder.getAdapter().getItemViewType(position) == 4 ? layoutManager.getSpanCount() : 1;
                    }
                });
                return layoutManager;
            }
        });

        _tmpDataset = _builder.getTmpDataset();
        _dataset = _builder.getDataset();
        _recyclerView = _builder.getRecyclerView();
        // View.setPadding takes raw pixels, so this is 15 px on each side whatever the screen
        // density.
        _recyclerView.setPadding(15, 15, 15, 15);
    }

    public StoreKitCellView createIssueCellView(ViewGroup viewGroup, int viewType) {
        // The RecyclerView attaches holder views itself, so the view is inflated without attaching
        // it. The cast throws ClassCastException if the layout's root is not an IssueCellView.
        StoreKitCellView cellView = (IssueCellView) LayoutInflater.from(getContext()).inflate(R.layout.sk_cellview_issue, viewGroup, false);
        cellView.setOnSKCellViewClickListener(new StoreKitCellView.OnSKCellViewClickListener<StoreKitCellViewDTO>() {
            @Override
            public void onClick(View view, StoreKitCellViewDTO o) {
                // Only an IssueCellViewDTO carries an IssueKiosk, so clicks on any other DTO type
                // are not tracked.
                if(o instanceof IssueCellViewDTO) {
                    trackItemClickEvent(((IssueCellViewDTO) o).getIssueKiosk());
                }
            }
        });

        return cellView;
    }

    /**
     * The event is created by the application's tracking controller, filled with the issue and a
     * type, and then passed back to the same controller.
     */
    public void trackItemClickEvent(IssueKiosk issueKiosk) {
        ISKTracking storeTrackingInterface = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();

        ISKTracking.StoreEvent events = storeTrackingInterface.createSearchEvent()
                .setIssueRef(issueKiosk)
                .setType(21);

        storeTrackingInterface.onTrackEvent(events);
    }

    @Override
    public void updateModel(Object data) {

    }

    /**
     * Each call replaces all the items. For example, three issues become three type-2 items, while
     * an empty or null list becomes a single type-4 item. When the error is non-null and not a
     * success, that item carries the error's type and message; otherwise it carries null and an
     * empty string.
     */
    public void setDataset(List<IssueKiosk> issueList, ConnectionError error, int type) {
        final Pair<ConnectionError.ConnectionErrorType, String> noContentData;
        if (error != null && !ConnectionError.isSuccess(error)) {
            noContentData = new Pair<>(error.getType(), error.getMessage());
        } else {
            noContentData = new Pair<>(null, "");
        }

        if (issueList != null) {
            List<StoreKitItem> issueItemList = new ArrayList<>();
            StoreKitCellViewDTOBuilder builder = new StoreKitCellViewDTOBuilder(getContext());
            for (IssueKiosk issueKiosk : issueList) {
                StoreKitCellViewDTO dto = builder.buildIssueDTO(issueKiosk);
                // The item id comes from the DTO's id, and view type 2 sends the item through the
                // factory's issue-cell branch.
                issueItemList.add(new GlobalSearchItem(dto.getId(), dto, 2));
            }

            // Adding the no-content row here keeps the grid from being blank when a search returns
            // no issues.
            if (issueItemList.isEmpty()) {
                issueItemList.add(new StoreKitItem(null, noContentData, 4));
            }
            _builder.updateItems(issueItemList);
        } else {
            List<StoreKitItem> issueItemList = new ArrayList<>();
            issueItemList.add(new StoreKitItem(null, noContentData, 4));
            _builder.updateItems(issueItemList);
        }
    }

    private StoreKitApplication _application;
    protected RecyclerView _recyclerView;
    protected List<StoreKitItem> _tmpDataset;
    protected List<StoreKitItem> _dataset;
    protected StoreKitListBuilder<StoreKitItem> _builder;
}
