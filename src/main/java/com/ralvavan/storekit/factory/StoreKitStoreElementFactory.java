package com.ralvavan.storekit.factory;

import android.content.Context;
import android.view.View;

import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.factory.interfaces.StoreKitStoreElementFactoryInterface;
import com.ralvavan.storekit.view.bannerview.generic.media.MediaBannerView;
import com.ralvavan.storekit.view.cardview.StoreElementCardView;
import com.ralvavan.storekit.view.featureditem.StoreElementFeaturedItemView;
import com.ralvavan.storekit.view.gridview.StoreElementGridView;
import com.ralvavan.storekit.view.listview.StoreElementListView;

/**
 * Default views of the store elements. Renders without a view of their own (native views, containers)
 * are shown as a list of their reference; a front end with native views gives its own factory.
 */
public class StoreKitStoreElementFactory implements StoreKitStoreElementFactoryInterface {

    @Override
    public View createStoreElementView(Context context, int renderTypeCode) {
        StoreElementRender render = StoreElementRender.fromTypeCode(renderTypeCode);
        if (render == null) {
            return new StoreElementListView(context);
        }
        switch (render) {
            case Grid:
                return new StoreElementGridView(context);
            case Card:
                return new StoreElementCardView(context);
            case Banner:
                return new MediaBannerView(context);
            case Pager:
                return new StoreElementFeaturedItemView(context);
            case List:
            default:
                return new StoreElementListView(context);
        }
    }
}
