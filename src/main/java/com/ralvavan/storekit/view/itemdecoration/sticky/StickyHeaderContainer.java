/*
 * Holds at most one child, the sticky header view it is given, and shows or hides itself along
 * with it. showHeader rebuilds only when the header differs from the current child, and first
 * detaches the view from any other parent, since a view can have only one parent.
 */
package com.ralvavan.storekit.view.itemdecoration.sticky;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The place above the store element list where the current sticky header is shown.
 */
public class StickyHeaderContainer extends FrameLayout {

    public StickyHeaderContainer(Context context) {
        super(context);
    }

    public StickyHeaderContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showHeader(View header) {
        // When the same view is already shown, only the visibility is set, so repeated calls do
        // not remove and re-add it. hideHeader removes the child, so the next showHeader adds it
        // again.
        if (getChildCount() != 1 || getChildAt(0) != header) {
            removeAllViews();
            if (header.getParent() instanceof ViewGroup) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            addView(header);
        }
        setVisibility(VISIBLE);
    }

    public void hideHeader() {
        removeAllViews();
        setVisibility(GONE);
    }
}
