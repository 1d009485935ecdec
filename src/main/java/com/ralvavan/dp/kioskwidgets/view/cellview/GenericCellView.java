package com.ralvavan.dp.kioskwidgets.view.cellview;

import android.content.Context;
import android.widget.RelativeLayout;

import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.cellview.CellViewModel;

/**
 * A view that shows a featured item cell.
 */
public abstract class GenericCellView<T extends CellViewModel> extends RelativeLayout {

    public GenericCellView(Context context) {
        super(context);
    }

    /**
     * Shows the cell.
     */
    public abstract void cellViewUpdated(CellViewItem<T> cellViewItem);

    /**
     * Shows the cell while its content is not there yet.
     */
    public abstract void cellViewUpdatedTemp(CellViewItem<T> cellViewItem);
}
