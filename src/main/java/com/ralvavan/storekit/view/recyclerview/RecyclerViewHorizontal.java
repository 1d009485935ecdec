package com.ralvavan.storekit.view.recyclerview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

/**
 * Horizontal list of a store element. The list keeps its scroll position under its unique id, so that a list view
 * recycled for another element, then given back its element, comes back to where the user left it.
 */
public class RecyclerViewHorizontal extends RecyclerView {

    private static final Map<String, Integer> sPositions = new HashMap<>();

    private String _uniqueId;

    public RecyclerViewHorizontal(Context context) {
        this(context, null);
    }

    public RecyclerViewHorizontal(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE && _uniqueId != null && getLayoutManager() instanceof LinearLayoutManager) {
                    sPositions.put(_uniqueId, ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition());
                }
            }
        });
    }

    /**
     * @param uniqueId the id of the element shown; the list goes back to the position saved under it
     */
    public void setUniqueId(String uniqueId) {
        _uniqueId = uniqueId;
        Integer position = uniqueId != null ? sPositions.get(uniqueId) : null;
        scrollToPosition(position != null && position >= 0 ? position : 0);
    }
}
