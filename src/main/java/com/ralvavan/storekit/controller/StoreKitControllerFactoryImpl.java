/*
 * Builds each StoreKit controller anew on every call instead of caching it, and passes the stored
 * context to the implementations whose constructors take one. Two calls to the same getter
 * therefore give two separate controllers, so a caller that needs one controller's state must keep
 * the instance it got. A subclass can override single getters to swap one implementation and
 * inherit the rest.
 */
package com.ralvavan.storekit.controller;

import android.content.Context;
import android.util.Pair;

import com.ralvavan.storekit.controller.implement.DefaultStoreElementListController;
import com.ralvavan.storekit.controller.implement.StoreElementPagerControllerImpl;
import com.ralvavan.storekit.controller.implement.StoreKitCategoryDetailControllerImpl;
import com.ralvavan.storekit.controller.implement.StoreKitCategoryNavigationControllerImpl;
import com.ralvavan.storekit.controller.implement.StoreKitIssueDetailControllerImpl;
import com.ralvavan.storekit.controller.implement.StoreKitIssueGenericDetailControllerImpl;
import com.ralvavan.storekit.controller.implement.StoreKitTitleGenericDetailControllerImpl;
import com.ralvavan.storekit.controller.implement.StoreModelControllerImpl;
import com.ralvavan.storekit.controller.interfaces.StoreElementPagerControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreKitCategoryDetailControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreKitCategoryNavigationControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreKitIssueDetailControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreKitIssueGenericDetailControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreKitListControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreKitTitleGenericDetailControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreModelControllerInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.tracking.SKTrackingImpl;

import java.util.List;

/**
 * Default StoreKit controller factory: a new controller of the StoreKit implementation on each call.
 */
public class StoreKitControllerFactoryImpl implements StoreKitControllerFactoryInterface {

    /**
     * Protected so that subclasses building their own controllers can reuse it. It is stored as
     * given, not reduced to the application context.
     */
    protected Context _context;

    public StoreKitControllerFactoryImpl(Context context) {
        _context = context;
    }

    @Override
    public StoreModelControllerInterface getStoreModelController() {
        return new StoreModelControllerImpl(_context);
    }

    @Override
    public StoreKitListControllerInterface<StoreElementInterface, Object, Pair<Object, List>> getStoreKitSEListController() {
        return new DefaultStoreElementListController(_context);
    }

    @Override
    public StoreElementPagerControllerInterface getStoreElementFeaturedItemController() {
        // The pager controller takes no context: StoreElementPagerControllerImpl reaches KioskKit
        // through the StoreKitApplication instance.
        return new StoreElementPagerControllerImpl();
    }

    @Override
    public StoreKitCategoryNavigationControllerInterface getStoreKitCategoriesNavigationController() {
        return new StoreKitCategoryNavigationControllerImpl(_context);
    }

    @Override
    public StoreKitCategoryDetailControllerInterface getStoreKitCategoryGenericDetailController() {
        // The generic category detail getter returns the plain category detail implementation.
        return new StoreKitCategoryDetailControllerImpl(_context);
    }

    @Override
    public StoreKitTitleGenericDetailControllerInterface getStoreKitTitleGenericDetailController() {
        return new StoreKitTitleGenericDetailControllerImpl(_context);
    }

    @Override
    public StoreKitIssueGenericDetailControllerInterface getStoreKitIssueGenericDetailController() {
        // No context here either: the generic issue detail controller fetches its issue and title
        // managers from the StoreKitApplication instance when it is constructed.
        return new StoreKitIssueGenericDetailControllerImpl();
    }

    @Override
    public StoreKitIssueDetailControllerInterface getStoreKitIssueDetailController() {
        // Distinct from the generic issue detail controller above; this one is built with the
        // context.
        return new StoreKitIssueDetailControllerImpl(_context);
    }

    @Override
    public ISKTracking getSKTrackingController() {
        // A new tracking object is built per call as well, so any state it keeps is not shared
        // between callers.
        return new SKTrackingImpl();
    }
}
