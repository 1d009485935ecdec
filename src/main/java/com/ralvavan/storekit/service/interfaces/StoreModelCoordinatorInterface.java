/*
 * Declares how store models are loaded by key, by key and locale, or as the list of localized
 * variants of one key. Results go to a StoreModelCoordinatorListener instead of being returned.
 * Each get and request form has a stop method that takes the same key, the same optional locale
 * and a listener. The three hasAlreadyBeenRequested checks mirror the three request forms.
 */
package com.ralvavan.storekit.service.interfaces;

import com.ralvavan.storekit.listener.StoreModelCoordinatorListener;

import java.util.Locale;

/**
 * Gets the store models from the StoreKit database ("get") or from the backend ("request", which saves them).
 */
public interface StoreModelCoordinatorInterface {

    /**
     * Uses the key alone. The locale overload below narrows the request to one localized variant
     * of the same key.
     */
    void requestStoreModelWithKey(String storeModelKey, StoreModelCoordinatorListener listener);

    void requestStoreModelWithKeyAndLocale(String storeModelKey, Locale storeModelLocale, StoreModelCoordinatorListener listener);

    void requestLocalizedStoreModelList(String storeModelKey, StoreModelCoordinatorListener listener);

    void getStoreModelWithKey(String storeModelKey, StoreModelCoordinatorListener listener);

    /**
     * loadStoreElements is passed through by the caller. The shorter overload takes no such flag,
     * so the implementation chooses that behaviour.
     */
    void getStoreModelWithKey(String storeModelKey, boolean loadStoreElements, StoreModelCoordinatorListener listener);

    void getStoreModelWithKeyAndLocale(String storeModelKey, Locale storeModelLocale, boolean loadStoreElements, StoreModelCoordinatorListener listener);

    void getLocalizedStoreModelList(String storeModelKey, StoreModelCoordinatorListener listener);

    void getLocalizedStoreModelList(String storeModelKey, boolean loadStoreElements, StoreModelCoordinatorListener listener);

    /**
     * Answers whether a request for this key has already been made, so a caller can check before
     * issuing another.
     */
    boolean hasStoreModelWithKeyAlreadyBeenRequested(String storeModelKey);

    boolean hasStoreModelWithKeyAlreadyBeenRequested(String storeModelKey, Locale storeModelLocale);

    boolean hasLocalizedStoreModelListAlreadyBeenRequested(String storeModelKey);

    /**
     * Each stop method matches one start method by its parameters, so a caller passes the same
     * key, locale and listener it started with.
     */
    void stopGetStoreModelWithKey(String storeModelKey, StoreModelCoordinatorListener listener);

    void stopGetStoreModelWithKey(String storeModelKey, Locale storeModelLocale, StoreModelCoordinatorListener listener);

    void stopRequestStoreModelWithKey(String storeModelKey, StoreModelCoordinatorListener listener);

    void stopRequestStoreModelWithKey(String storeModelKey, Locale storeModelLocale, StoreModelCoordinatorListener listener);

    void stopGetLocalizedStoreModelList(String storeModelKey, StoreModelCoordinatorListener listener);

    void stopRequestLocalizedStoreModelList(String storeModelKey, StoreModelCoordinatorListener listener);
}
