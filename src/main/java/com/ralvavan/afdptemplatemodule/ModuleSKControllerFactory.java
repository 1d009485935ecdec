/*
 * Supplies the module's own controllers to the store kit. The constructor passes the context up to
 * StoreKitControllerFactoryImpl, and each getter builds a new controller around the inherited
 * _context field, so callers get a fresh instance on every call rather than a shared one. Besides
 * overriding the issue-detail, category-navigation and tracking getters, it adds the home kiosk
 * controller that ModuleSKControllerFactoryInterface requires.
 */
package com.ralvavan.afdptemplatemodule;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralvavan.afdptemplatemodule.category.menu.controller.ModuleCategoryNavigationController;
import com.ralvavan.afdptemplatemodule.controller.HomeKioskControllerImpl;
import com.ralvavan.afdptemplatemodule.controller.HomeKioskControllerInterface;
import com.ralvavan.afdptemplatemodule.issue.controller.ModuleIssueDetailControllerImpl;
import com.ralvavan.afdptemplatemodule.tracking.ModuleTrackingImpl;
import com.ralvavan.storekit.controller.StoreKitControllerFactoryImpl;
import com.ralvavan.storekit.controller.interfaces.StoreKitCategoryNavigationControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreKitIssueDetailControllerInterface;
import com.ralvavan.storekit.tracking.ISKTracking;

public class ModuleSKControllerFactory extends StoreKitControllerFactoryImpl implements ModuleSKControllerFactoryInterface {

    public ModuleSKControllerFactory(Context _context) {
        super(_context);;
    }

    @Override
    public StoreKitIssueDetailControllerInterface getStoreKitIssueDetailController() {
        return new ModuleIssueDetailControllerImpl(_context);
    }

    @Override
    public StoreKitCategoryNavigationControllerInterface getStoreKitCategoriesNavigationController() {
        return new ModuleCategoryNavigationController(_context);
    }

    @Override
    public HomeKioskControllerInterface getHomeKioskController() {
        return new HomeKioskControllerImpl(_context);
    }

    @NonNull
    @Override
    public ISKTracking getSKTrackingController() {
        // Unlike the other getters, the tracking controller is built without the context.
        return new ModuleTrackingImpl();
    }

}
