package com.ralvavan.storekit.factory.interfaces;

import android.content.Context;
import android.view.View;

/**
 * Creates the view of a store element from its render type code.
 */
public interface StoreKitStoreElementFactoryInterface {

    /**
     * @param context        the context of the view
     * @param renderTypeCode the type code of the render of the element
     * @return an AbsStoreElementView for that render
     */
    View createStoreElementView(Context context, int renderTypeCode);
}
