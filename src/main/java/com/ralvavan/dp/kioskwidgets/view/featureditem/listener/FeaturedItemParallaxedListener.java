package com.ralvavan.dp.kioskwidgets.view.featureditem.listener;

import android.view.View;

/**
 * A featured item cell that moves its elements when the pager scrolls.
 */
public interface FeaturedItemParallaxedListener {

    /**
     * @param parentView the pager
     * @param positionOffset the offset of the cell from the current page, -1 to 1
     */
    void parallaxeFeaturedItemInPager(View parentView, float positionOffset);
}
