/*
 * Feeds a RecyclerView of store elements and splits out sticky elements that a sticky-header
 * decoration draws above the items that follow them. updateItems is the entry point for data: it
 * divides the input into plain items and sticky headers and hands each list, with its own
 * observer, to RecyclerViewAdapterUtils. It then rebuilds a map from each element to the id of the
 * nearest sticky element before it. Item positions index the plain list, and the header callbacks
 * look up the map by that position, then find the header by id in the sticky list. Item views and
 * header views both come from the application's store element factory, keyed by render type code.
 */
package com.ralvavan.storekit.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.factory.interfaces.StoreKitStoreElementFactoryInterface;
import com.ralvavan.storekit.view.itemdecoration.sticky.StickyHeaderAdapterInterface;
import com.ralvavan.storekit.view.recyclerview.RecyclerViewAdapterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreElementAdapter extends RecyclerView.Adapter<StoreElementAdapter.StoreElementViewHolder>
        implements StickyHeaderAdapterInterface<StoreElementAdapter.StoreElementViewHolder> {

    @SuppressWarnings("unused")
    private static final String TAG = StoreElementAdapter.class.getSimpleName();

    protected Context _context;
    /**
     * Plain items in display order; its size is the item count. A sticky element appears here only
     * when it is the last input element.
     */
    private ArrayList<StoreElementInterface> _dataItemList;
    /**
     * Sticky elements that can act as headers, which is every sticky element except one in last
     * position.
     */
    private ArrayList<StoreElementInterface> _stickyItemList;
    /**
     * Maps each element to the id of the nearest header before it. Headers themselves map to null,
     * and elements before the first header have no entry. Lookups rely on the elements' equals and
     * hashCode.
     */
    private HashMap<StoreElementInterface, String> _storeElementPreviousStickyIdMap;

    protected StoreKitStoreElementFactoryInterface _storeKitStoreElementFactoryInterface;

    public StoreElementAdapter(Context context) {
        _context = context;
        // The factory is fetched once here, so views are built by whichever factory the
        // application held when the adapter was created.
        _storeKitStoreElementFactoryInterface = StoreKitApplication.getInstance().getStoreKitStoreElementFactory();
        _dataItemList = new ArrayList<>();
        _stickyItemList = new ArrayList<>();
        _storeElementPreviousStickyIdMap = new HashMap<>();
    }

    @Override
    public int getItemViewType(int position) {
        // The render type code serves as the view type, and onCreateViewHolder passes it back to
        // the factory to build the matching view.
        return _dataItemList.get(position).getRender().getTypeCode();
    }

    @Override
    public StoreElementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        //Get me the correct AbsStoreElementView of the viewType (depending of the BasicRenderTypeCode)
        View view = _storeKitStoreElementFactoryInterface.createStoreElementView(parent.getContext(), viewType);
        StoreElementViewHolder storeElementViewHolder = new StoreElementViewHolder(view);

        return storeElementViewHolder;
    }

    @Override
    public void onBindViewHolder(StoreElementViewHolder holder, int position) {
        // A position outside the current list is not bound, and the recycled view keeps showing
        // its previous model.
        if (position < _dataItemList.size()) {
            holder.getStoreElementView().updateModel(_dataItemList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return _dataItemList.size();
    }

    @Override
    public String getHeaderId(int position) {
        // Returns null when the element has no preceding header or the position is out of range.
        // Any exception from the lookup, such as an out-of-bounds index, is swallowed and gives
        // the same null result.
        String result = null;
        try {
            StoreElementInterface storeElement = _dataItemList.get(position);
            if (_storeElementPreviousStickyIdMap.containsKey(storeElement)) {
                result = _storeElementPreviousStickyIdMap.get(storeElement);
            }
        } catch (Exception ignored) {
            // Nothing to do here.
        }
        return result;
    }

    public int getHeaderItemViewType(int position) {
        // Unlike the other header methods, this indexes the sticky list directly, and it returns
        // -1 past the end of that list.
        return position < _stickyItemList.size() ? _stickyItemList.get(position).getRender().getTypeCode() : -1;
    }

    @Override
    public StoreElementViewHolder onCreateHeaderViewHolder(ViewGroup parent, int position) {
        // Stays -1, and is passed to the factory as the view type, when the item at this data
        // position has no header or its header id matches no sticky element.
        int headerRenderType = -1;
        StoreElementInterface dataItem = _dataItemList.get(position);
        if (dataItem != null && _storeElementPreviousStickyIdMap.containsKey(dataItem)) {
            String headerId = _storeElementPreviousStickyIdMap.get(dataItem);
            StoreElementInterface se = getStoreElementHeaderFromId(headerId);
            if (se != null) {
                headerRenderType = se.getRender().getTypeCode();
            }
        }

        //Get me the correct AbsStoreElementView of the viewType (depending of the BasicRenderTypeCode)
        View view = _storeKitStoreElementFactoryInterface.createStoreElementView(parent.getContext(), headerRenderType);
        StoreElementViewHolder storeElementViewHolder = new StoreElementViewHolder(view);
        // Points the header's gesture dispatcher at the RecyclerView; AbsStoreElementView forwards
        // touch and intercept events to that dispatcher when its element is sticky.
        storeElementViewHolder.getStoreElementView().getStickyHeaderGestureDispatcher().setViewToIntercept(parent);

        return storeElementViewHolder;
    }

    @Override
    public void onBindHeaderViewHolder(StoreElementViewHolder holder, int position) {
        StoreElementInterface headerElement;

        // position is a data position, and the header is found through the item's mapped id. If
        // the item has no map entry, the holder keeps its previous model.
        StoreElementInterface dataItem = _dataItemList.get(position);
        if (dataItem != null && _storeElementPreviousStickyIdMap.containsKey(dataItem)) {
            String headerId = _storeElementPreviousStickyIdMap.get(dataItem);
            headerElement = getStoreElementHeaderFromId(headerId);
            holder.getStoreElementView().updateModel(headerElement);
        }
    }

    private StoreElementInterface getStoreElementHeaderFromId(String headerId) {
        StoreElementInterface storeElement = null;
        for (StoreElementInterface headerItem : _stickyItemList) {
            // Ids are matched case-insensitively and the loop keeps scanning, so with duplicate
            // ids the last match wins; a null headerId matches nothing and yields null.
            if (headerItem.getId().equalsIgnoreCase(headerId)) {
                storeElement = headerItem;
            }
        }

        return storeElement;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onViewDetachedFromWindow(StoreElementViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    public List<StoreElementInterface> getDataItemList() {
        // Returns the live list, so any change made through it reaches the adapter without any
        // notification.
        return _dataItemList;
    }

    /**
     * Forwards the range events raised while syncing the plain list to the adapter, using the
     * single-item notify calls when exactly one item is affected.
     */
    protected RecyclerView.AdapterDataObserver updateObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            if (itemCount == 1) {
                notifyItemChanged(positionStart);
            } else {
                notifyItemRangeChanged(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (itemCount == 1) {
                notifyItemInserted(positionStart);
            } else {
                notifyItemRangeInserted(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (itemCount == 1) {
                notifyItemRemoved(positionStart);
            } else {
                notifyItemRangeRemoved(positionStart, itemCount);
            }
        }
    };
    /**
     * Serves the sticky list: inserts and removals are reported as changes at the same positions,
     * so header updates refresh existing rows instead of animating moves. The positions are the
     * sticky list's own indexes.
     */
    protected RecyclerView.AdapterDataObserver updateStickyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            if (itemCount == 1) {
                notifyItemChanged(positionStart);
            } else {
                notifyItemRangeChanged(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (itemCount == 1) {
                notifyItemChanged(positionStart);
            } else {
                notifyItemRangeChanged(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (itemCount == 1) {
                notifyItemChanged(positionStart);
            } else {
                notifyItemRangeChanged(positionStart, itemCount);
            }
        }
    };


    /**
     * Behaves exactly like updateItems; there is no separate path for a first load.
     */
    public void loadData(List<StoreElementInterface> allItems) {
        updateItems(allItems);
    }

    /**
     * Example: for [A*, B, C, D*, E, F*], where * marks sticky elements, the plain list becomes
     * [B, C, E, F*] and the sticky list becomes [A*, D*]. The map then holds A*→null, B→A, C→A,
     * D*→null, E→D and F*→D, where A and D stand for the header ids.
     */
    public void updateItems(final List<StoreElementInterface> allItems) {
        List<StoreElementInterface> stickyElement = new ArrayList<>(allItems);
        List<StoreElementInterface> simpleElement = new ArrayList<>(allItems);

        // The loop stops before the last index, so a sticky element at the end stays a plain item
        // and never becomes a header with nothing below it. remove drops the first element equal
        // to current.
        for (int i = 0; i < allItems.size() - 1; i++) //remove the sticky elements from the simple elements, except the last item
        {
            StoreElementInterface current = allItems.get(i);
            if (current.isSticky()) {    //We avoid to notify that we removed last element because there are no sticky header at the bottom
                simpleElement.remove(current);
            }
        }

        //update all item view and add change of position (Move normal elements only)
        RecyclerViewAdapterUtils.updateItems(updateObserver, _dataItemList, simpleElement, 0, _dataItemList.size());

        // Removing every plain element leaves exactly the sticky headers, in input order.
        stickyElement.removeAll(simpleElement);

        //update only sticky elements and avoid all move item blink
        RecyclerViewAdapterUtils.updateItems(updateStickyObserver, _stickyItemList, stickyElement, 0, _stickyItemList.size());
        // The map is rebuilt from scratch after both lists are synced, so getHeaderId reflects
        // only the latest input.
        _storeElementPreviousStickyIdMap.clear();

        String previousHeaderId = null;
        for (int i = 0; i < allItems.size(); i++) {
            StoreElementInterface item = allItems.get(i);
            // A sticky element that is not last starts a new header. Every other element,
            // including a sticky one in last place, is mapped to the current header id once a
            // header has been seen.
            if (!(item.isSticky() && i != allItems.size() - 1)) //We don't want to put Header at the bottom (last orphan Header)
            {
                if (previousHeaderId != null) {
                    _storeElementPreviousStickyIdMap.put(item, previousHeaderId);
                }
            } else if (item.isSticky() && i < allItems.size() - 1) {
                _storeElementPreviousStickyIdMap.put(item, null);
                previousHeaderId = item.getId();
            }
        }
    }

    public static class StoreElementViewHolder extends RecyclerView.ViewHolder {

        public StoreElementViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The cast assumes itemView is an AbsStoreElementView subclass, as the views from the
         * store element factory are expected to be.
         */
        public AbsStoreElementView getStoreElementView() {
            return (AbsStoreElementView) itemView;
        }
    }
}
