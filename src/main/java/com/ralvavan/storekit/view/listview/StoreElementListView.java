/*
 * Shows one store element as a titled, horizontally scrolling row of cells under a clickable
 * header. buildUI inflates the header-and-list view, sends header clicks to this view and creates
 * a presenter whose DTO builder sizes each cell. updateModel must follow buildUI because it uses
 * the view and presenter made there. It shows the title with no items and a progress bar, then
 * either asks the presenter to load the items or reports an empty list at once.
 * onStoreElementListLoaded hides the progress bar and swaps in the items, and header and cell
 * clicks send tracking events that carry a label fetched through getLabel.
 */
package com.ralvavan.storekit.view.listview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementListInterface;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.util.tracking.AnalyticsLabelService;
import com.ralvavan.storekit.view.AbsStoreElementView;
import com.ralvavan.storekit.view.cellview.StoreKitCellView;
import com.ralvavan.storekit.view.generic.StoreKitListHeaderBuilder;

import java.util.ArrayList;
import java.util.List;

public class StoreElementListView extends AbsStoreElementView<StoreElementListInterface> implements StoreElementListPresenter.OnStoreElementListLoadedListener<StoreKitCellViewDTO>, View.OnClickListener {

    /**
     * Rebuilt by buildItemListener on every updateModel and handed to the list view, so it is null
     * before the first updateModel.
     */
    protected StoreKitCellView.OnSKCellViewClickListener _onSKCellViewClickListener;

    /**
     * Inflated from R.layout.sk_se_list in buildUI and added as this view's child; updateModel,
     * resizeStoreElement and the callbacks all read it.
     */
    protected StoreElementListHeaderView _listView;

    protected StoreKitListHeaderBuilder _listViewBuilder;
    protected StoreElementListPresenter _storeElementListPresenter;
    /**
     * Title shown after loading: the element's own label when it is non-empty, otherwise the title
     * reported by the loader.
     */
    protected String _seLabel;

    public StoreElementListView(Context context) {
        super(context);
    }

    public StoreElementListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreElementListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StoreElementListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void buildUI() {
        super.buildUI();
        _listView = getNewStoreElementListHeaderView();
        _listViewBuilder = _listView.getBuilder();

        // Header taps reach onClick, which does something only when the element has a see-all
        // button.
        _listView.getHeaderView().setOnClickListener(this);
        addView(_listView);
        _storeElementListPresenter = getNewPresenter();
        // Each cell DTO the presenter builds is wrap-content wide and match-parent high, so cells
        // line up along the horizontal row at its full height.
        _storeElementListPresenter.getDTOBuilder().setLayoutWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        _storeElementListPresenter.getDTOBuilder().setLayoutHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    protected StoreElementListPresenter getNewPresenter() {
        return new StoreElementListPresenter(getContext());
    }

    /**
     * attachToRoot is false so that inflate returns the inflated view itself, which the cast
     * needs, and buildUI can add it with addView.
     */
    protected StoreElementListHeaderView getNewStoreElementListHeaderView() {
        return (StoreElementListHeaderView) LayoutInflater.from(getContext())
                .inflate(R.layout.sk_se_list, StoreElementListView.this, false);
    }

    @Override
    public void updateModel(StoreElementListInterface data) {
        // Stops the presenter's current load before the new element is bound.
        _storeElementListPresenter.stopLoading();
        super.updateModel(data);
        _analyticsLabel = data.getLabel();
        // First pass passes a null dataset, so the header shows the title with no cells until
        // onStoreElementListLoaded supplies the list.
        _listView.updateModel(new StoreKitGenericListHeaderModel(data.getId(), data.getLabel(),  _storeElement.hasSeeAllButton() ,null));

        // The progress bar stays up until onStoreElementListLoaded hides it; in the no-reference
        // branch that happens within this same call.
        StoreKitViewUtil.setProgressBar(this, true);

        // TextUtils.isEmpty is true for both null and "", so an element without a reference never
        // reaches the presenter.
        if (!TextUtils.isEmpty(data.getReference())) {
            // Hands over the builder's current dataset and this view as listener; the result comes
            // back through onStoreElementListLoaded.
            _storeElementListPresenter.loadItemList(data, _listView.getBuilder().getDataset(), this);
        } else {
            onStoreElementListLoaded(data, _storeElement.getLabel(),  new ArrayList<>());
        }
        // The cell listener captures data, so it is rebuilt and re-set on each bind; otherwise
        // cell clicks would be tracked against the previous element, or no listener would be set
        // on the first bind.
        buildItemListener(data);

        _listView.setOnSKCellViewClickListener(_onSKCellViewClickListener);
    }

    @Override
    public void onStoreElementListLoaded(StoreElementInterface loadedFrom, String title, List<StoreKitCellViewDTO> itemList) {
        StoreKitViewUtil.setProgressBar(this, false);
        // Example: label "" and loader title "News" give "News"; label "Top" gives "Top" whatever
        // the title.
        _seLabel = !TextUtils.isEmpty(_storeElement.getLabel()) ? _storeElement.getLabel() : title;
        _listView.updateModel(new StoreKitGenericListHeaderModel(_storeElement.getId(), _seLabel, _storeElement.hasSeeAllButton(), itemList));
    }

    @Override
    public void onStoreElementContainerLoaded(StoreElementInterface loadedFrom, Object container, float contentRatio) {
        // nothing
    }

    @Override
    public void resizeStoreElement(int targetHeight) {

        int height = targetHeight;
        View headerView = _listView.getHeaderView();

        // A zero measured height means the header has not been measured yet; UNSPECIFIED specs
        // with size 0 let it take its natural size, so the total still includes the header.
        if (headerView.getMeasuredHeight() == 0)
        {
            int wrapcWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int wrapcHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            headerView.measure(wrapcWidthMeasureSpec, wrapcHeightMeasureSpec);
        }
        height += headerView.getMeasuredHeight();
        // Interspace and elevation are each counted twice, once for the top edge and once for the
        // bottom.
        height += getContext().getResources().getDimensionPixelOffset(R.dimen.storekit_detailview_category_grid_interspace) * 2;
        height += getContext().getResources().getDimensionPixelOffset(R.dimen.cellview_cardElevation) * 2;
        super.resizeStoreElement(height);
    }

    @Override
    public void onClick(View v) {
        // Without a see-all button, header taps do nothing: no detail screen and no tracking
        // event.
        if (_storeElement.hasSeeAllButton()) {
            startDetailActivity();
            trackOnSeeAllEvent(_storeElement);
        }
    }

    /**
     * Tracking waits for getLabel's callback, and the retrieved label, not the element id, becomes
     * the event reference with type code 1.
     */
    public void trackOnSeeAllEvent(@NonNull final StoreElementListInterface storeElementList) {

        getLabel(storeElementList, new AnalyticsLabelService.ILabelRetriever() {
            @Override
            public void onLabelRetrieved(String label){
                final ISKTracking storeTrackingInterface = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
                // the reference is the label of the SE
                ISKTracking.StoreEvent events = storeTrackingInterface.createSEContainerEvent()
                        .setElementRef(storeElementList)
                        .setReference(label)
                        .setStoreModelRef(storeElementList.getStoreModel())
                        .setType(1);
                storeTrackingInterface.onTrackEvent(events);
            }
        });
    }

    @Override
    public int getType() {
        return StoreElementRender.List.getTypeCode();
    }

    @Override
    public void animateItemInRecyclerView(int recyclerViewHeight, int dx, int dy) {
        // not implemented

    }

    @Override
    public boolean isElementHorizontallyScrollable() {
        // Matches the horizontal LinearLayoutManager the header view supplies for its list.
        return true;
    }

    /**
     * The listener is bound to storeElementList, the element passed to this call, so each click
     * event names that element and its store model.
     */
    public void buildItemListener(@NonNull final StoreElementListInterface storeElementList) {
        _onSKCellViewClickListener = new StoreKitCellView.OnSKCellViewClickListener<StoreKitCellViewDTO>() {

            @Override
            public void onClick(View view, final StoreKitCellViewDTO dto) {
                getLabel(storeElementList, new AnalyticsLabelService.ILabelRetriever() {
                    @Override
                    public void onLabelRetrieved(String label){
                        final ISKTracking storeTrackingInterface = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
                        //The item name is the parent's title (if any) followed by the item's title, the reference is the SE label
                        String itemName = (TextUtils.isEmpty(dto.getParentTitle()) ? "" : dto.getParentTitle() + "_") + dto.getTitle();
                        ISKTracking.StoreEvent events = storeTrackingInterface.createSEContainerEvent()
                                .setItemName(itemName)
                                .setReference(label)
                                .setElementRef(storeElementList)
                                .setStoreModelRef(storeElementList.getStoreModel())
                                .setType(6);
                        storeTrackingInterface.onTrackEvent(events);
                    }
                });
            }
        };
    }
}
