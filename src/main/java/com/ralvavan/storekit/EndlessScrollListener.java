package com.ralvavan.storekit;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Asks for the next page of a list when the user scrolls near its end, once per page: it asks again only after
 * the list has grown. Also set as the touch listener of the list, it asks when a list too short to scroll is dragged up.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener implements View.OnTouchListener {

    /** Number of items left below the last visible one when the next page is asked for. */
    private static final int VISIBLE_THRESHOLD = 3;

    private final LinearLayoutManager _layoutManager;
    private int _itemCountAtLastLoad = -1;
    private float _downY;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        _layoutManager = layoutManager;
    }

    /**
     * Load the next page.
     */
    public abstract void onLoadMore();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0) {
            checkLoadMore();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (_downY - event.getY() > 0) {
                    checkLoadMore();
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void checkLoadMore() {
        int itemCount = _layoutManager.getItemCount();
        int lastVisible = _layoutManager.findLastVisibleItemPosition();
        if (itemCount != _itemCountAtLastLoad && lastVisible + VISIBLE_THRESHOLD >= itemCount - 1) {
            _itemCountAtLastLoad = itemCount;
            onLoadMore();
        }
    }
}
