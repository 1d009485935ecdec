package com.ralvavan.storekit.view.itemdecoration.sticky;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * An adapter whose items can sit under a sticky header.
 *
 * @param <VH> the view holder of the headers
 */
public interface StickyHeaderAdapterInterface<VH extends RecyclerView.ViewHolder> {

    /**
     * @return the id of the header the item at the position sits under, or null
     */
    String getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent, int position);

    void onBindHeaderViewHolder(VH holder, int position);
}
