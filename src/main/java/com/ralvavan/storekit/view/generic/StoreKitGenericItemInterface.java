package com.ralvavan.storekit.view.generic;

/**
 * A view that shows one model.
 *
 * @param <Model> what the view shows
 */
public interface StoreKitGenericItemInterface<Model> {

    void updateModel(Model model);
}
