package com.ralvavan.storekit.view.itemdecoration.sticky;

import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows in a {@link StickyHeaderContainer} the sticky header that the first visible item of the list sits under.
 * The header views are made once per header id, until {@link #invalidateHeaders()}.
 */
public class StickyHeaderDecoration<VH extends RecyclerView.ViewHolder> extends RecyclerView.ItemDecoration {

    private final StickyHeaderAdapterInterface<VH> _adapter;
    private final Map<String, VH> _headers = new HashMap<>();
    private StickyHeaderContainer _headerDisplayer;

    public StickyHeaderDecoration(StickyHeaderAdapterInterface<VH> adapter) {
        _adapter = adapter;
    }

    public void setOnHeaderViewDisplayer(StickyHeaderContainer headerDisplayer) {
        _headerDisplayer = headerDisplayer;
    }

    /**
     * Drop the header views made, as the items changed.
     */
    public void invalidateHeaders() {
        _headers.clear();
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        onLayoutHeaders(parent, state);
    }

    /**
     * Show the header of the first visible item, or none.
     */
    public void onLayoutHeaders(RecyclerView parent, RecyclerView.State state) {
        if (_headerDisplayer == null || !(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int position = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
        String headerId = position != RecyclerView.NO_POSITION ? _adapter.getHeaderId(position) : null;
        if (headerId == null) {
            _headerDisplayer.hideHeader();
            return;
        }
        VH holder = _headers.get(headerId);
        if (holder == null) {
            holder = _adapter.onCreateHeaderViewHolder(parent, position);
            _adapter.onBindHeaderViewHolder(holder, position);
            _headers.put(headerId, holder);
        }
        _headerDisplayer.showHeader(holder.itemView);
    }
}
