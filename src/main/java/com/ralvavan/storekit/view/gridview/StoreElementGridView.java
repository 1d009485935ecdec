/*
 * Shows a store element as a grid of cells under a header, loading its items through a
 * StoreElementListPresenter. updateModel stops any running load, shows the header with a progress
 * bar, then either loads the container first (autofill) or asks for the items directly. The
 * container callback stores the image ratio, works out the column count and requests enough items
 * to fill whole rows. The list callback sets the span count, hides the progress bar and hands the
 * items to the header view. Header clicks open the see-all screen and cell clicks send tracking
 * events once the element label has been retrieved.
 */
package com.ralvavan.storekit.view.gridview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.interfaces.StoreElementGridInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.util.tracking.AnalyticsLabelService;
import com.ralvavan.storekit.view.AbsStoreElementView;
import com.ralvavan.storekit.view.cellview.StoreKitCellView;
import com.ralvavan.storekit.view.listview.StoreElementGridHeaderView;
import com.ralvavan.storekit.view.listview.StoreElementListPresenter;
import com.ralvavan.storekit.view.listview.StoreKitGenericListHeaderModel;

import java.util.List;

/**
 * StoreElementView used as Grid.
 */
public class StoreElementGridView extends AbsStoreElementView<StoreElementGridInterface>
        implements StoreElementListPresenter.OnStoreElementListLoadedListener<StoreKitCellViewDTO>,
        View.OnClickListener
{
    /**
     * Gridview view.
     */
    protected StoreElementGridHeaderView _gridView;

    /**
     * Ratio of the image.
     */
    protected float _ratio = 0;

    /**
     * OnSKCellViewClickListener of the cell included in this StoreElement.
     */
    protected StoreKitCellView.OnSKCellViewClickListener _onSKCellViewClickListener;

    /**
     * Presenter used to get the issues list.
     */
    protected StoreElementListPresenter _storeElementListPresenter;

    /**
     * Label of the store element.
     */
    protected String _seLabel;

    public StoreElementGridView(Context context)
    {
        super(context);
    }

    public StoreElementGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StoreElementGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public StoreElementGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void buildUI()
    {
        super.buildUI();

        // attachToRoot is false so inflate returns the grid view itself, which is then added
        // explicitly; the layout root must be a StoreElementGridHeaderView.
        _gridView = (StoreElementGridHeaderView) LayoutInflater.from(getContext()).inflate(R.layout.sk_se_grid, this, false);
        // Header clicks go to onClick, which acts only when the element has a see-all button.
        _gridView.getHeaderView().setOnClickListener(this);
        addView(_gridView);

        // Created through getNewPresenter so a subclass can supply its own presenter.
        _storeElementListPresenter = getNewPresenter();

        _storeElementListPresenter.getDTOBuilder().setLayoutWidth(LayoutParams.MATCH_PARENT);
        _storeElementListPresenter.getDTOBuilder().setLayoutHeight(LayoutParams.WRAP_CONTENT);

        setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
    }

    protected StoreElementListPresenter getNewPresenter()
    {
        return new StoreElementListPresenter(getContext());
    }

    @Override
    public void updateModel(StoreElementGridInterface model)
    {
        // Stops any load started for a previous model before this view is rebound.
        _storeElementListPresenter.stopLoading();
        super.updateModel(model);

        _analyticsLabel = model.getLabel();

        // The header is shown at once with the element label and no items; the progress bar stays
        // until onStoreElementListLoaded.
        _gridView.updateModel(new StoreKitGenericListHeaderModel(_storeElement.getId(), _storeElement.getLabel(), _storeElement.hasSeeAllButton(), null));
        StoreKitViewUtil.setProgressBar(_gridView, true);

        if (_storeElement.isAutoFill())
        {
            // The container gives the image ratio needed to count columns;
            // onStoreElementContainerLoaded then requests the items.
            _storeElementListPresenter.loadContainer(model, this);
        }
        else
        {
            // Without autofill the minimum count is requested directly, passing the builder's
            // current dataset.
            _storeElementListPresenter.loadItemList(model, model.getMinNumberOfElements(), _gridView.getBuilder().getDataset(), this);
        }

        // The listener is rebuilt for each model so its tracking events refer to the current
        // element.
        buildItemListener(model);
        _gridView.setOnSKCellViewClickListener(_onSKCellViewClickListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        /**
         * If the StoreElementGridView has no height defined, we fix it when the StoreElementGridHeaderView has a defined height.
         * So when this one is measured, we apply this value to the current one.
         */
        int gridHeight = _gridView.getMeasuredHeight();
        // Only when this view measured to zero while the grid has a height, it remeasures to
        // exactly the grid height plus its top and bottom margins, for example 300 plus 8 and 8
        // gives 316; the second pass measures non-zero, so it does not repeat.
        if (getMeasuredHeight() == 0 && gridHeight > 0)
        {
            int gridMargin =
                    ((FrameLayout.LayoutParams) _gridView.getLayoutParams()).bottomMargin + ((FrameLayout.LayoutParams) _gridView.getLayoutParams()).topMargin;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(gridHeight + gridMargin, MeasureSpec.EXACTLY);
            measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onStoreElementContainerLoaded(final StoreElementInterface loadedFrom, Object container, float ratio)
    {
        // Stored before any sizing, since updateStoreElementViewSize and getNbColumns read it.
        _ratio = ratio;

        /**
         * Update the size of the view.
         */
        updateStoreElementViewSize();

        /**
         * Calculate the item per row
         */
        int minNumberOfColumn = getNbColumns();
        int minNumberOfElements = getNbIssuesToRequest(minNumberOfColumn);

        // Always requests a full-row count, because this callback comes only from the autofill
        // path.
        _storeElementListPresenter.loadItemList(loadedFrom, minNumberOfElements, _gridView.getBuilder().getDataset(), this);
    }

    @Override
    public void onStoreElementListLoaded(StoreElementInterface loadedFrom, String title, List<StoreKitCellViewDTO> issues)
    {
        // Recounting columns on each load also resets the recycler view padding.
        int nbColumn = getNbColumns();
        _gridView.updateSpanCount(nbColumn);

        StoreKitViewUtil.setProgressBar(_gridView, false);

        // The element's own label wins; the loaded title is used only when that label is empty.
        _seLabel = !TextUtils.isEmpty(_storeElement.getLabel()) ? _storeElement.getLabel() : title;
        _gridView.updateModel(new StoreKitGenericListHeaderModel(_storeElement.getId(), _seLabel, _storeElement.hasSeeAllButton(), issues));
    }

    @Override
    public void updateStoreElementViewSize()
    {
        // A fixed content height leaves the column count as it is.
        if (_storeElement.getContent().getHeight() != 0)
        {
            return;
        }

        // With the ratio still 0, no column count is worked out; a ratio arrives through
        // onStoreElementContainerLoaded.
        if (_ratio > 0)
        {
            int nbColumn = getNbColumns();
            _gridView.updateSpanCount(nbColumn);
        }
    }

    @Override
    public int getType()
    {
        return StoreElementRender.List.getTypeCode();
    }

    @Override
    public void animateItemInRecyclerView(int totalHeight, int diffX, int diffY)
    {
    }

    @Override
    public boolean isElementHorizontallyScrollable()
    {
        return true;
    }

    protected int getNbIssuesToRequest(int nbColumn)
    {
        // Calculate the number of element to request.
        /**
         * Because the grid is autofill, it will display a complete grid line.
         * We must request enough elements to complete it.
         */
        int minNumberOfElements = _storeElement.getMinNumberOfElements();
        int nbIssuesToAdd = 0;
        if (_storeElement.isAutoFill() && nbColumn > 0)
        {
            // Rounds up to a full row, for example 7 elements in 3 columns gives 7 % 3 = 1, so 2
            // are added for 9; with 6 nothing is added; without autofill or with 0 columns the
            // minimum is returned as it is, which also avoids a modulo by zero.
            nbIssuesToAdd = minNumberOfElements % nbColumn == 0 ? 0 : (nbColumn - (minNumberOfElements % nbColumn));
        }
        return minNumberOfElements + nbIssuesToAdd;
    }

    protected int getNbColumns()
    {

        /**
         * Calculate the number column to display.
         */
        int maxWidth = StoreKitViewUtil.getPercentScreen(getContext(), 10, 100, 0);

        Point size = StoreKitViewUtil.getGridItemSizeFromHeight(getContext(), _storeElement.getHeight(), maxWidth, _ratio);

        // Integer division already drops the fraction, for example 1000 / 300 gives 3 columns; at
        // least one column is always used.
        int minNumberOfColumn = (int) Math.floor(maxWidth / size.x);
        if (minNumberOfColumn == 0)
        {
            minNumberOfColumn = 1;
        }
        /*
         * The item must be centered in its parent.
         The padding applied is the remaining space divided by two.
         Add one pixel to the right padding if the remaining space is odd.
          */
        int intRest = maxWidth % minNumberOfColumn;
        int leftPadding = intRest / 2;
        int rightPadding = intRest - leftPadding;

        // Counting columns also sets the recycler view padding, which is why callers run it before
        // updateSpanCount.
        RecyclerView recyclerView = _gridView.getBuilder().getRecyclerView();
        recyclerView.setPadding(leftPadding, 0, rightPadding, 0);

        return minNumberOfColumn;
    }

    @Override
    public void onClick(View v)
    {
        // Clicks do nothing when the element has no see-all button.
        if (_storeElement.hasSeeAllButton())
        {
            trackOnSeeAllEvent(_storeElement);
            Intent detailIntent = StoreKitApplication.getInstance().getIntentFactory().getSeeAllActivityIntent(getContext());
            // The see-all screen receives the element reference and class type as extras.
            detailIntent.putExtra("EXTRA_ITEM_ID", _storeElement.getReference());
            detailIntent.putExtra("EXTRA_ITEM_CLASS", getStoreElementClassType());
            // The fade transition that follows casts the context to AppCompatActivity, so this
            // view must sit in one.
            getContext().startActivity(detailIntent);
            ((AppCompatActivity) getContext()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Send an event when the 'see all' button is clicked.
     *
     * @param storeElementGrid : a store element grid
     */
    public void trackOnSeeAllEvent(@NonNull final StoreElementGridInterface storeElementGrid)
    {

        // The event is built only once getLabel delivers the label through its callback, and
        // carries that label as its reference with type code 2.
        getLabel(storeElementGrid, new AnalyticsLabelService.ILabelRetriever()
        {
            @Override
            public void onLabelRetrieved(String label)
            {
                /**
                 * Generate tracking info
                 */
                ISKTracking storeTrackingInterface = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();

                ISKTracking.StoreEvent events = storeTrackingInterface.createSEContainerEvent()
                        .setReference(label)
                        .setElementRef(storeElementGrid)
                        .setStoreModelRef(storeElementGrid.getStoreModel())
                        .setType(2);
                storeTrackingInterface.onTrackEvent(events);
            }
        });
    }

    /**
     * build the cell view click listener that will send event to one or more tracking implementation
     *
     * @param storeElementGrid current grid view component
     */
    public void buildItemListener(@NonNull final StoreElementGridInterface storeElementGrid)
    {
        // The listener captures the element passed in, so its events keep that element's reference
        // and store model.
        _onSKCellViewClickListener = new StoreKitCellView.OnSKCellViewClickListener<StoreKitCellViewDTO>()
        {
            @Override
            public void onClick(View view, StoreKitCellViewDTO dto)
            {
                getLabel(storeElementGrid, new AnalyticsLabelService.ILabelRetriever()
                {
                    @Override
                    public void onLabelRetrieved(String label)
                    {
                        /**
                         * Generate tracking info
                         */
                        ISKTracking storeTrackingInterface = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
                        // The item name joins the parent title and the title with an underscore,
                        // for example "Sport" and "Issue 12" give "Sport_Issue 12"; with an empty
                        // parent title it is just "Issue 12".
                        String ItemName = ((TextUtils.isEmpty(dto.getParentTitle())) ? "" : dto.getParentTitle() + "_") + dto.getTitle();

                        ISKTracking.StoreEvent events = storeTrackingInterface.createSEContainerEvent()
                                .setItemName(ItemName)
                                .setReference(label)
                                .setElementRef(storeElementGrid)
                                .setStoreModelRef(storeElementGrid.getStoreModel())
                                .setType(7);
                        storeTrackingInterface.onTrackEvent(events);
                    }
                });
            }
        };
    }
}
