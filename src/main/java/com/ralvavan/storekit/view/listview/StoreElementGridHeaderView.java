/*
 * Shows store element cells in a grid instead of a horizontal list, reusing the parent header
 * view's adapter and cache handling. The grid's initial column count comes from a resource, and
 * updateSpanCount can change it later.
 */
package com.ralvavan.storekit.view.listview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.ralvavan.kiosk.R;

public class StoreElementGridHeaderView extends StoreElementListHeaderView{

    public StoreElementGridHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Wrap-content height lets the grid grow to fit all its rows rather than keeping the
        // height the parent layout set.
        _builder.getRecyclerView().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    
    @Override
    public RecyclerView.LayoutManager buildLayoutManager() 
    {
        return new GridLayoutManager(getContext(), getContext().getResources().getInteger(R.integer.storekit_detailview_category_grid_span));
    }

    /**
     * Assumes the builder's layout manager is the GridLayoutManager from buildLayoutManager; any
     * other manager makes this cast fail.
     */
    public void updateSpanCount(int spanCount)
    {
        ((GridLayoutManager)_builder.getLayoutManager()).setSpanCount(spanCount);
    }
}
