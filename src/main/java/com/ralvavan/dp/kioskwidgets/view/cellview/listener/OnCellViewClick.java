package com.ralvavan.dp.kioskwidgets.view.cellview.listener;

import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.cellview.CellViewModel;

/**
 * Handles the touches on a featured item cell.
 */
public interface OnCellViewClick<T extends CellViewModel> {

    void onCellViewClick(CellViewItem<T> cellViewItem);
}
