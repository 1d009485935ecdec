package com.ralvavan.storekit.controller.interfaces.parallax;

/**
 * A store element view that moves with the scroll of the store model list.
 */
public interface StoreKitItemParallaxed {

    void animateItemInRecyclerView(int height, int dx, int dy);
}
