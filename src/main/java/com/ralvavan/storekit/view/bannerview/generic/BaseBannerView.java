package com.ralvavan.storekit.view.bannerview.generic;

import android.content.Context;

import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.interfaces.StoreElementBannerInterface;
import com.ralvavan.storekit.view.AbsStoreElementView;

/**
 * Base view of the banner store elements: a full width element that does not scroll horizontally.
 *
 * @param <T> the banner element
 */
public abstract class BaseBannerView<T extends StoreElementBannerInterface> extends AbsStoreElementView<T> {

    public BaseBannerView(Context context) {
        super(context);
    }

    @Override
    public int getType() {
        return StoreElementRender.Banner.getTypeCode();
    }

    @Override
    public boolean isElementHorizontallyScrollable() {
        return false;
    }

    @Override
    public void animateItemInRecyclerView(int recyclerViewHeight, int dx, int dy) {
        // a banner keeps its place while the list scrolls
    }
}
