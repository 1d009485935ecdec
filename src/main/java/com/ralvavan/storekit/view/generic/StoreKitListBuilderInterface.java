package com.ralvavan.storekit.view.generic;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

/**
 * What a {@link StoreKitListBuilder} asks of the view that holds the list.
 *
 * @param <DataSet> the items of the list
 */
public interface StoreKitListBuilderInterface<DataSet> {

    /**
     * @return the content view, holding a RecyclerView with the id recycler_view
     */
    View inflateLayout();

    RecyclerView.LayoutManager buildLayoutManager();

    RecyclerView.Adapter buildAdapter(List<DataSet> dataset);
}
