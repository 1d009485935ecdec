/*
 * Declares the nine getters through which the StoreKit views obtain their controllers. An
 * implementation chooses whether each call builds a new object or returns a shared one.
 */
package com.ralvavan.storekit.controller;

import android.util.Pair;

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

import java.util.List;

/**
 * Hands out the controllers of the StoreKit views.
 */
public interface StoreKitControllerFactoryInterface {

    StoreModelControllerInterface getStoreModelController();

    /**
     * The store element list controller is typed on StoreElementInterface items, with Object and
     * Pair<Object, List> as its remaining type arguments; the List is raw.
     */
    StoreKitListControllerInterface<StoreElementInterface, Object, Pair<Object, List>> getStoreKitSEListController();

    /**
     * Despite its featured item name, it returns the pager controller, which loads the featured
     * items of a pager store element.
     */
    StoreElementPagerControllerInterface getStoreElementFeaturedItemController();

    StoreKitCategoryNavigationControllerInterface getStoreKitCategoriesNavigationController();

    StoreKitCategoryDetailControllerInterface getStoreKitCategoryGenericDetailController();

    StoreKitTitleGenericDetailControllerInterface getStoreKitTitleGenericDetailController();

    /**
     * Two issue controllers exist: this generic detail one and the plain detail one below.
     */
    StoreKitIssueGenericDetailControllerInterface getStoreKitIssueGenericDetailController();

    StoreKitIssueDetailControllerInterface getStoreKitIssueDetailController();

    ISKTracking getSKTrackingController();
}
