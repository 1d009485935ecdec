/*
 * Hands out the subscription, search, category and restore presentations, creating each one the
 * first time its getter is called and caching it in a field. Later calls on the same factory
 * return that same instance, so every caller shares one presentation of each kind. The four
 * getters do not depend on each other and can be called in any order. None of them passes the
 * stored context to the object it builds.
 */
package com.ralvavan.dp.kioskwidgets.presentation;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.presentation.category.CategoryPresentationImpl;
import com.ralvavan.dp.kioskwidgets.presentation.category.CategoryPresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationImpl;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.search.SearchPresentationImpl;
import com.ralvavan.dp.kioskwidgets.presentation.search.SearchPresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationImpl;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;

/**
 * Implementation of the {@link KioskKitPresentationFactoryInterface}
 */
public class KioskKitPresentationFactoryImpl implements KioskKitPresentationFactoryInterface {

    private Context _context;
    /**
     * Each of these four fields stays null until its getter first runs. From then on it holds the
     * single instance that getter keeps returning.
     */
    private SubscriptionPresentationInterface _subscriptionPresentation;
    private SearchPresentationInterface _searchPresentationInterface;
    private CategoryPresentationInterface _categoryPresentation;
    private RestorePresentationInterface _restorePresentation;

    /**
     * Instantiate a new {@link com.ralvavan.dp.kioskwidgets.presentation.KioskKitPresentationFactoryImpl}
     * @param context
     */
    public KioskKitPresentationFactoryImpl(Context context) {
        _context = context;
    }

    @Override
    public SubscriptionPresentationInterface getSubscriptionPresentation() {
        // The null check builds the implementation only on the first call. Later calls skip it, so
        // state set on the returned presentation (for example managers set on the category one) is
        // seen by every later caller.
        if (_subscriptionPresentation == null) {
            _subscriptionPresentation = new SubscriptionPresentationImpl();
        }
        return _subscriptionPresentation;
    }

    @Override
    public SearchPresentationInterface getSearchPresentation() {
        if(_searchPresentationInterface == null){
            _searchPresentationInterface = new SearchPresentationImpl();
        }
        return _searchPresentationInterface;
    }

    @Override
    public CategoryPresentationInterface getCategoryPresentation() {
        if(_categoryPresentation == null){
            _categoryPresentation = new CategoryPresentationImpl();
        }
        return _categoryPresentation;
    }

    @Override
    public RestorePresentationInterface getRestorePresentation() {
        if(_restorePresentation == null){
            _restorePresentation = new RestorePresentationImpl();
        }
        return _restorePresentation;
    }
}
