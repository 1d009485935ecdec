/*
 * Shows one category as a grid. updateModel takes a category id, turns on the progress bar and
 * asks the controller to load the category and its content, with this view as the listener.
 * categoryLoaded may build a header item (view type 0) from the category's header images and shows
 * it at once. The issue, title or sub-category callback then turns its models into cell DTOs on a
 * background thread and replaces the list, putting that header first. _highlightItem is the state
 * these callbacks share, so the header reaches the content list only if categoryLoaded ran before
 * the content callback.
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
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.adapter.StoreKitGenericAdapter;
import com.ralvavan.storekit.controller.StoreKitSharedPreferences;
import com.ralvavan.storekit.controller.interfaces.StoreKitCategoryDetailControllerInterface;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.data.highlightDTO.HighlightViewDTO;
import com.ralvavan.storekit.listener.StoreKitCategoryDetailControllerListener;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.cellview.IssueCellView;
import com.ralvavan.storekit.view.cellview.StoreKitCellView;
import com.ralvavan.storekit.view.detailview.generic.StoreKitHighlightGenericView;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.generic.StoreKitListBuilder;
import com.ralvavan.storekit.view.generic.StoreKitListBuilderInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreKitCategoryDetailView extends FrameLayout implements StoreKitGenericItemInterface<String>, StoreKitCategoryDetailControllerListener, StoreKitListBuilderInterface<StoreKitItem> {

    /**
     * Id of the category last accepted by updateModel; requestItems passes it to the controller.
     */
    protected String _categoryId;
    protected StoreKitCategoryDetailControllerInterface _controller;
    protected StoreKitCellViewDTOBuilder _dtoBuilder;
    protected Context _context;
    protected StoreKitListBuilder<StoreKitItem> _listBuilder;

    /**
     * Both limits are read from shared preferences in buildUI, falling back to 2 and 10 when
     * nothing is stored.
     */
    protected int minNumberForHorizontalListViewDisplay;
    protected int maxNumberForHorizontalListViewDisplay;

    /**
     * Header row built in categoryLoaded. It is cleared for every new id and put at the head of
     * each later list, so content updates keep the header on top.
     */
    protected StoreKitItem _highlightItem;

    public StoreKitCategoryDetailView(Context context) {
        this(context, null);
    }

    public StoreKitCategoryDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoreKitCategoryDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The one- and two-argument constructors chain here, so buildUI runs once for each
        // construction path.
        buildUI();
    }

    protected void buildUI() {
        _context = getContext();

        // This view is passed as the list builder interface, so its inflateLayout, buildAdapter
        // and buildLayoutManager supply the builder's layout, adapter and layout manager.
        _listBuilder = StoreKitListBuilder.buildUI(this);
        _dtoBuilder = new StoreKitCellViewDTOBuilder(_context);
        // A controller is fetched from the application's controller factory only when none has
        // been assigned yet.
        if (_controller == null) {
            _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getStoreKitCategoryGenericDetailController();
        }
        minNumberForHorizontalListViewDisplay = StoreKitSharedPreferences
                .getIntPref(getContext(), "minNumberForHorizontalListViewDisplay", 2);
        maxNumberForHorizontalListViewDisplay = StoreKitSharedPreferences
                .getIntPref(getContext(), "maxNumberForHorizontalListViewDisplay", 10);
    }

    @Override
    public void updateModel(String data) {
        // Null or empty ids are ignored, leaving the current list and progress state as they are.
        if (data != null && !TextUtils.isEmpty(data)) {
            _categoryId = data;
            // Drops the previous category's header, so it cannot be prepended to the new
            // category's content before categoryLoaded supplies a new one.
            _highlightItem = null;
            StoreKitViewUtil.setProgressBar(this, true);
            requestItems();
        }
    }


    /**
     * Protected hook. The controller gets this view as its listener, so results come back through
     * the category callbacks below.
     */
    protected void requestItems() {
        _controller.loadCategoryAndItems(_categoryId, this);
    }

    @Override
    public View inflateLayout() {
        // With attachToRoot set to true, the layout is added to this FrameLayout and inflate
        // returns this view itself, not the layout's root.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_generic_vertical_list, this, true);
        return view;
    }

    @Override
    public StoreKitGenericAdapter buildAdapter(List<StoreKitItem> dataset) {
        StoreKitGenericAdapter adapter = new StoreKitGenericAdapter(dataset,
                new StoreKitGenericAdapter.GenericAdapterFactory() {
                    @Override
                    public StoreKitGenericAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup viewGroup, int i) {
                        StoreKitGenericAdapter.GenericViewHolder viewHolder = null;
                        // The view type picks the cell: 0 is the header, 4 the no-content row, 50,
                        // 51 and 53 the generic cell, and 52 the issue cell. Any other type leaves
                        // the holder null, so the dataset must use only these types.
                        switch (i) {
                            case 0:
                                // Highlight BaseCategory
                                viewHolder = new StoreKitGenericAdapter.GenericViewHolder<StoreKitHighlightGenericView>
                                        ((StoreKitHighlightGenericView) LayoutInflater
                                                .from(getContext()).inflate(R.layout.sk_highlight_category, viewGroup, false));
                                break;
                            case 4:
                                // No Content
                                viewHolder = new StoreKitGenericAdapter.GenericViewHolder<BaseListNoContentItemView>(new BaseListNoContentItemView(getContext()));
                                break;
                            case 50:
                            case 51:
                            case 53:
                                viewHolder = new StoreKitGenericAdapter.GenericViewHolder<StoreKitCellView>
                                        ((StoreKitCellView) LayoutInflater.from(getContext()).inflate(R.layout.sk_cellview_generic, viewGroup, false));
                                break;
                            case 52:
                                viewHolder = new StoreKitGenericAdapter.GenericViewHolder<IssueCellView>
                                        ((IssueCellView) LayoutInflater.from(getContext()).inflate(R.layout.sk_cellview_issue, viewGroup, false));
                                break;
                            default:
                                break;
                        }

                        return viewHolder;
                    }
                });
        return adapter;
    }

    @Override
    public RecyclerView.LayoutManager buildLayoutManager() {
        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.storekit_detailview_category_grid_span));

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Cell items take a single span, everything else fills the row
                int type = _listBuilder.getAdapter().getItemViewType(position);
                // For example, with a span count of 3, the header at position 0 gets 3 and fills
                // its row, while each issue cell (type 52) gets 1, so three cells sit side by
                // side.
                int span = layoutManager.getSpanCount();
                switch (type) {
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                        span = 1;
                        break;
                }
                return span;
            }
        });

        return layoutManager;
    }

    @Override
    public void categoryLoaded(Category category, ConnectionError connectionError) {
        // A null category turns on the builder's no-content view, and the list below stays empty.
        _listBuilder.updateNoContentView(category == null);
        final List<StoreKitItem> list = new ArrayList<StoreKitItem>();
        if (category != null) {

            //Set ActionBar title
            ActionBar actionbar = ((AppCompatActivity) getContext()).getSupportActionBar();
            if (actionbar != null) {
                actionbar.setTitle(category.getName());
            }

            List<String> headerImagesIds = category.getHeaderImagesIds();
            // A header is built only when there is at least one header image. Otherwise
            // _highlightItem stays null and later lists start directly with content.
            if ((headerImagesIds != null) && (headerImagesIds.size() > 0)) {
                HighlightViewDTO dto = new HighlightViewDTO(category.getId());
                dto.setTitle(category.getName());
                dto.setDescription(category.getDescription());
                dto.setBackImageIdsList(headerImagesIds);

                HashMap<String, Object> metadata = category.getMetaDatas();
                if (metadata != null) {
                    // Heights parsed from the metadata are in dips and are converted to pixels.
                    // Without metadata the DTO keeps its default height.
                    dto.setHeight(Pixels.convertDipsToPixels(StoreKitViewUtil.parseHeights(getContext(), metadata)));
                }
                // View type 0 makes buildAdapter create the highlight view. The item is also kept
                // for the content callbacks to prepend.
                _highlightItem = new StoreKitItem<HighlightViewDTO>(dto.getId(), dto, 0);
                list.add(_highlightItem);
            }

        }
        // Shows the header, or an empty list, right away. The progress bar stays on until a
        // content callback replaces the list.
        _listBuilder.updateItems(list);
    }

    @Override
    public void categoryIssuesLoaded(List<IssueKiosk> issuesList, final Category parentCategory, ConnectionError connectionError) {
        // A null or empty issue list falls back to the header plus a no-content row.
        if (issuesList != null && !issuesList.isEmpty()) {
            updateItemIssueList(issuesList, parentCategory);
        } else {
            updateNoContentItemList();
        }
    }

    @Override
    public void categoryTitlesLoaded(List<Title> titles, Category parentCategory, ConnectionError connectionError) {
        if (titles != null && !titles.isEmpty()) {
            updateItemList(titles, parentCategory);
        } else {
            updateNoContentItemList();
        }
    }

    @Override
    public void categorySubCategoriesLoaded(List<Category> subCateogries, Category parentCategory, ConnectionError connectionError) {
        if (subCateogries != null && !subCateogries.isEmpty()) {
            updateItemList(subCateogries, parentCategory);
        } else {
            updateNoContentItemList();
        }
    }

    /**
     * doInBackground builds the DTOs off the main thread, and onPostExecute applies the result on
     * the main thread.
     */
    private void updateItemIssueList(final List<IssueKiosk> objectList, final Category parentCategory) {
        AsyncTask<Void, Void, List<StoreKitItem>> task = new AsyncTask<Void, Void, List<StoreKitItem>>() {
            @Override
            protected List<StoreKitItem> doInBackground(Void... voids) {
                List<StoreKitItem> list = new ArrayList<StoreKitItem>();
                // _highlightItem is read on the background thread, so the list gets whatever
                // header was set when the task runs.
                if (_highlightItem != null) {
                    list.add(_highlightItem);
                }

                // The ratio from the parent category's metadata sizes every cell built in this
                // pass. parentCategory must be non-null, and the shared _dtoBuilder keeps this
                // ratio for later builds.
                _dtoBuilder.setRatio(StoreKitViewUtil.getRatioDimensions(parentCategory.getMetaDatas()));
                for (IssueKiosk item : objectList) {
                    IssueCellViewDTO dto = _dtoBuilder.buildIssueDTO(item);
                    // Type 52 selects the issue cell in buildAdapter and a single grid span.
                    list.add(new StoreKitItem<IssueCellViewDTO>(dto.getId(), dto, 52));
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<StoreKitItem> objects) {
                // Runs on the main thread: hides the progress bar and replaces the whole list,
                // header included.
                StoreKitViewUtil.setProgressBar(StoreKitCategoryDetailView.this, false);
                _listBuilder.updateItems(objects);
            }
        };
        task.execute();
    }

    private void updateItemList(final List<?> objectList, final Category parentCategory) {
        AsyncTask<Void, Void, List<StoreKitItem>> task = new AsyncTask<Void, Void, List<StoreKitItem>>() {
            @Override
            protected List<StoreKitItem> doInBackground(Void... voids) {
                List<StoreKitItem> list = new ArrayList<StoreKitItem>();
                if (_highlightItem != null) {
                    list.add(_highlightItem);
                }

                _dtoBuilder.setRatio(StoreKitViewUtil.getRatioDimensions(parentCategory.getMetaDatas()));
                for (Object item : objectList) {
                    StoreKitCellViewDTO dto = _dtoBuilder.builStoreKitCellViewDTO(item);
                    // The view type comes from the DTO and must be one buildAdapter handles (50 to
                    // 53 for cells).
                    list.add(new StoreKitItem<StoreKitCellViewDTO>(dto.getId(), dto, dto.getType()));
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<StoreKitItem> objects) {
                StoreKitViewUtil.setProgressBar(StoreKitCategoryDetailView.this, false);
                _listBuilder.updateItems(objects);
            }
        };
        task.execute();
    }

    /**
     * Runs synchronously on the calling thread. It refills the builder's reusable temporary
     * dataset: clear it, add the header if any, then one placeholder.
     */
    protected void updateNoContentItemList() {
        StoreKitViewUtil.setProgressBar(StoreKitCategoryDetailView.this, false);
        _listBuilder.getTmpDataset().clear();
        if (_highlightItem != null) {
            _listBuilder.getTmpDataset().add(_highlightItem);
        }
        // The placeholder has a null id and null data. View type 4 makes buildAdapter create a
        // BaseListNoContentItemView that spans the whole row.
        _listBuilder.getTmpDataset().add(new StoreKitItem(null, null, 4));
        _listBuilder.updateItems(_listBuilder.getTmpDataset());
    }
}
