/*
 * Plain mutable holder that StoreElementListView passes to the list header view's updateModel:
 * element id, title, whether a see-all button exists, and the cells to show.
 */
package com.ralvavan.storekit.view.listview;

import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;

import java.util.List;

public class StoreKitGenericListHeaderModel {

    private String _id;
    private String _title;
    private boolean _hasSeeAll;
    /**
     * Stored as given, not copied. It is null in the first model StoreElementListView builds,
     * before items are loaded.
     */
    private List<StoreKitCellViewDTO> _dataset;

    public StoreKitGenericListHeaderModel(String id, String title, boolean hasSeeAll, List<StoreKitCellViewDTO> dataset) {
        _id = id;
        _title = title;
        _dataset = dataset;
        _hasSeeAll = hasSeeAll;
    }

    public List<StoreKitCellViewDTO> getDataset() {
        return _dataset;
    }

    public void setDataset(List<StoreKitCellViewDTO> dataset) {
        _dataset = dataset;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public boolean hasSeeAll() {
        return _hasSeeAll;
    }

    public void setHasSeeAll(boolean hasSeeAll) {
        _hasSeeAll = hasSeeAll;
    }
}
