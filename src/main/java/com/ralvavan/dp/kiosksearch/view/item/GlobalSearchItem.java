package com.ralvavan.dp.kiosksearch.view.item;

import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;

/**
 * An issue found by the search, in the list of results.
 */
public class GlobalSearchItem extends StoreKitItem<StoreKitCellViewDTO> {

    public GlobalSearchItem(String id, StoreKitCellViewDTO cellViewDTO, int type) {
        super(id, cellViewDTO, type);
    }
}
