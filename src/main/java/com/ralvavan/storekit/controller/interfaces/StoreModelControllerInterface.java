/*
 * Declares how a store model is loaded by key, with or without a locale, and how the list of
 * locales it exists in is loaded. Each result comes back through one of the two nested listeners,
 * which both have their own onError callback.
 */
package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.storekit.entity.StoreModel;

import java.util.List;
import java.util.Locale;

public interface StoreModelControllerInterface {

    /**
     * Takes no locale, so which locale is loaded is left to the implementation.
     */
    void loadStoreModel(String storeModelKey, StoreModelListener listener);

    void loadStoreModel(String storeModelKey, Locale storeModelLocale, StoreModelListener listener);

    /**
     * Load the locales in which a store model exists.
     */
    void loadStoreModelList(String storeModelKey, LocalizationListener listener);

    interface StoreModelListener {
        /**
         * Carries the model, whether it came from the cache, and an error in one call, so a
         * listener should look at all three.
         */
        void storeModelLoaded(StoreModel storeModel, boolean fromCache, ConnectionError error);

        void onError(ConnectionError error);
    }

    interface LocalizationListener {
        void storeModelListWithKeyLoaded(List<Locale> locales, ConnectionError error);

        void onError(ConnectionError error);
    }
}
