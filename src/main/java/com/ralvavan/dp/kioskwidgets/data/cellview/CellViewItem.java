/*
 * Holds, fixed after construction, the id, model, media type and touch listener of one featured
 * item cell. The generic parameter ties the listener to the same model type as the data, so a
 * listener written for one kind of cell model can only be paired with that kind.
 */
package com.ralvavan.dp.kioskwidgets.data.cellview;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskwidgets.model.cellview.CellViewModel;
import com.ralvavan.dp.kioskwidgets.view.cellview.listener.OnCellViewClick;

/**
 * A featured item cell: its model, its media type and who handles its touches.
 */
public class CellViewItem<T extends CellViewModel> {

    private final String _id;
    private final T _data;
    private final FeaturedItemInfo.FeaturedItemMediaType _mediaType;
    private final OnCellViewClick<T> _cellViewListener;

    /**
     * Each argument is stored as given with no null check, so a getter returns null if null was
     * passed here.
     */
    public CellViewItem(String id, T data, FeaturedItemInfo.FeaturedItemMediaType mediaType, OnCellViewClick<T> cellViewListener) {
        _id = id;
        _data = data;
        _mediaType = mediaType;
        _cellViewListener = cellViewListener;
    }

    public String getId() {
        return _id;
    }

    public T getData() {
        return _data;
    }

    public FeaturedItemInfo.FeaturedItemMediaType getMediaType() {
        return _mediaType;
    }

    public OnCellViewClick<T> getCellViewListener() {
        return _cellViewListener;
    }
}
