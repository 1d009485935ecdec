/*
 * Shows one title's detail screen as a grid: an optional highlight header built from the title,
 * followed by issue cells or a no-content placeholder. updateModel starts the load through the
 * controller, which reports back through titleLoaded and issuesLoaded. titleLoaded shows the
 * header alone and stores it in _highlightItem. issuesLoaded then rebuilds the whole list with
 * that header first and converts issues to cell DTOs on a background thread. StoreKitListBuilder
 * owns the RecyclerView and asks this class for its layout, adapter and layout manager.
 */
package com.ralvavan.storekit.view.detailview;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.adapter.StoreKitGenericAdapter;
import com.ralvavan.storekit.controller.interfaces.StoreKitTitleGenericDetailControllerInterface;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.data.highlightDTO.HighlightViewDTO;
import com.ralvavan.storekit.listener.StoreKitTitleGenericDetailControllerListener;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.cellview.IssueCellView;
import com.ralvavan.storekit.view.detailview.generic.StoreKitHighlightGenericView;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.generic.StoreKitListBuilder;
import com.ralvavan.storekit.view.generic.StoreKitListBuilderInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Built-view to display a title
 */
public class StoreKitTitleDetailView extends FrameLayout implements StoreKitGenericItemInterface<String>, StoreKitListBuilderInterface<StoreKitItem>, StoreKitTitleGenericDetailControllerListener {


    /**
     * Last non-empty id passed to updateModel, which is the title currently being loaded.
     */
    protected String _titleId;
    protected StoreKitListBuilder<StoreKitItem> _listBuilder;
    protected StoreKitTitleGenericDetailControllerInterface _controller;
    /**
     * Header row built in titleLoaded. It is reset on every updateModel and put first by each
     * later rebuild of the list, so the header only survives if titleLoaded ran before the
     * rebuild.
     */
    protected StoreKitItem _highlightItem;
    /**
     * Shared builder whose ratio is set per title in issuesLoaded, so that setting carries over to
     * every later issue DTO it builds.
     */
    protected StoreKitCellViewDTOBuilder _dtoBuilder;

    public StoreKitTitleDetailView(Context context) {
        this(context, null);
    }

    public StoreKitTitleDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so buildUI runs once per instance whichever way the
     * view is created.
     */
    public StoreKitTitleDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildUI();
    }

    protected void buildUI() {
        _listBuilder = StoreKitListBuilder.buildUI(this);
        _dtoBuilder = new StoreKitCellViewDTOBuilder(getContext());
        // Keeps a controller that is already assigned, and otherwise takes one from the
        // application's controller factory.
        if (_controller == null) {
            _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getStoreKitTitleGenericDetailController();
        }
    }

    @Override
    public void updateModel(String data) {
        // A null or empty id is ignored, which leaves the current rows and progress state
        // untouched.
        if (data != null && !TextUtils.isEmpty(data)) {
            _titleId = data;

            // Cleared so a header from the previous title is not carried into a title that has no
            // header images.
            _highlightItem = null;

            StoreKitViewUtil.setProgressBar(StoreKitTitleDetailView.this, true);
            _controller.loadTitleAndIssues(_titleId, StoreKitTitleDetailView.this);
        }
    }

    @Override
    public View inflateLayout() {
        return LayoutInflater.from(getContext()).inflate(R.layout.view_generic_vertical_list, this, true);
    }


    @Override
    public StoreKitGenericAdapter buildAdapter(List<StoreKitItem> dataset) {
        // Maps each row's view type to its cell view. Any type other than the three handled here
        // leaves the holder null.
        return new StoreKitGenericAdapter(dataset, new StoreKitGenericAdapter.GenericAdapterFactory() {
            @Override
            public StoreKitGenericAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup viewGroup, int viewType) {
                StoreKitGenericAdapter.GenericViewHolder vh = null;
                switch (viewType) {

                    // highlight header
                    case 0: {
                        vh = new StoreKitGenericAdapter.GenericViewHolder<>((StoreKitHighlightGenericView) LayoutInflater.from(getContext()).inflate(R.layout.sk_highlight_title, viewGroup, false));
                        break;
                    }
                    // issue cell
                    case 52: {
                        vh = new StoreKitGenericAdapter.GenericViewHolder<>((IssueCellView) LayoutInflater.from(getContext()).inflate(R.layout.sk_cellview_issue, viewGroup, false));
                        break;
                    }

                    // no content placeholder
                    case 4: {
                        vh = new StoreKitGenericAdapter.GenericViewHolder<>(new BaseListNoContentItemView(StoreKitTitleDetailView.this.getContext()));
                        break;
                    }
                }
                return vh;
            }
        });
    }


    @Override
    public RecyclerView.LayoutManager buildLayoutManager() {
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.storekit_detailview_category_grid_span));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Defaults to the full row, so headers and the placeholder stretch across all
                // columns. With a span count of 3, for example, issue cells sit three to a row.
                int span = layoutManager.getSpanCount();

                // issue cells take a single column, everything else the full row
                if (52 == _listBuilder.getAdapter().getItemViewType(position)) {
                    span = 1;
                }
                return span;
            }
        });
        return layoutManager;
    }

    private void updateNoContentItemList() {
        // Turns off the progress bar that updateModel turned on, because this path ends the load
        // without issues.
        StoreKitViewUtil.setProgressBar(StoreKitTitleDetailView.this, false);

        // The reused temporary dataset is cleared first so rows from an earlier load do not remain
        // alongside the placeholder.
        _listBuilder.getTmpDataset().clear();
        if (_highlightItem != null) {
            _listBuilder.getTmpDataset().add(_highlightItem);
        }
        _listBuilder.getTmpDataset().add(new StoreKitItem(null, null, 4));
        _listBuilder.updateItems(_listBuilder.getTmpDataset());
    }

    @Override
    public void titleLoaded(Title title, ConnectionError error) {
        final List<StoreKitItem> list = new ArrayList<>();
        if (title != null) {

            // Requires the view to be hosted directly in an AppCompatActivity, since the context
            // is cast to one to reach the action bar.
            final ActionBar actionbar = ((AppCompatActivity) getContext()).getSupportActionBar();
            if (actionbar != null) {
                actionbar.setTitle(title.getName());
            }

            final List<String> headerImages = title.getHeaderImages();
            // A header is built only when the title has at least one header image. Otherwise the
            // list shown stays empty.
            if (headerImages != null && headerImages.size() > 0) {
                HighlightViewDTO dto = new HighlightViewDTO(title.getId());
                dto.setTitle(title.getName());
                dto.setDescription(title.getDescription());
                dto.setBackImageIdsList(headerImages);

                HashMap<String, Object> metadata = title.getMetaDatas();
                if (metadata != null) {
                    // Heights parsed from metadata are in dips and are converted to pixels here.
                    dto.setHeight(Pixels.convertDipsToPixels(StoreKitViewUtil.parseHeights(getContext(), metadata)));
                }

                _highlightItem = new StoreKitItem<>(dto.getId(), dto, 0);
                list.add(_highlightItem);
            }
        }

        // Shows the header alone, or nothing when the title is null or has no images, until issues
        // arrive. The progress bar stays on in this case.
        _listBuilder.updateItems(list);
    }

    @Override
    public void issuesLoaded(final List<IssueKiosk> issues, final Title title, ConnectionError error) {
        // A null or empty issue list shows the placeholder, below the header if one is already
        // stored.
        if (issues == null || issues.isEmpty()) {
            updateNoContentItemList();
        } else {
            // Builds the DTOs off the UI thread. onPostExecute then swaps the rows in on the UI
            // thread.
            AsyncTask<Void, Void, List<StoreKitItem>> task = new AsyncTask<Void, Void, List<StoreKitItem>>() {
                @Override
                protected List<StoreKitItem> doInBackground(Void... params) {
                    final List<StoreKitItem> list = new ArrayList<>();

                    if (_highlightItem != null) {
                        list.add(_highlightItem);
                    }

                    if (title != null) {
                        // The ratio is set before the loop so that every issue DTO in this batch
                        // uses this title's proportions.
                        _dtoBuilder.setRatio(StoreKitViewUtil.getRatioDimensions(title.getMetaDatas()));
                    }

                    for (Issue issue : issues) {
                        IssueCellViewDTO dto = null;
                        if (issue instanceof IssueKiosk) {
                            dto = _dtoBuilder.buildIssueDTO((IssueKiosk) issue);
                        } else {
                            dto = _dtoBuilder.buildIssueDTO(new IssueKiosk(issue));
                        }

                        // The row's view type comes from the DTO, and getSpanSize gives a single
                        // column only to type 52.
                        list.add(new StoreKitItem(dto.getId(), dto, dto.getType()));
                    }

                    return list;
                }

                @Override
                protected void onPostExecute(List<StoreKitItem> list) {
                    // The progress bar is turned off only once the issue rows replace the current
                    // list.
                    StoreKitViewUtil.setProgressBar(StoreKitTitleDetailView.this, false);

                    _listBuilder.updateItems(list);
                }
            };

            task.execute();

        }
    }

}
