/*
 * Gives access to the controllers of the kiosk template, one getter each: account, analytics,
 * redeem and shared preferences. The application creates its implementation lazily.
 */
package com.ralvavan.afdptemplatemodule.factory;

import com.ralvavan.afdptemplatemodule.ModuleSharedPrefManager;
import com.ralvavan.afdptemplatemodule.redeem.controller.RedeemControllerInterface;
import com.ralvavan.analyticsmanagerlibrary.AnalyticsDispatcherInterface;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerInterface;

/**
 * <p>
 * Factory of the controllers of the kiosk template
 * </p>
 */
public interface KioskControllerFactoryInterface {

    AccountControllerInterface getAccountController();

    AnalyticsDispatcherInterface getAnalyticsController();

    RedeemControllerInterface getRedeemController();

    /**
     * Returns the preferences manager that holds the last readings, the analytics choice and the
     * subscribed titles.
     */
    ModuleSharedPrefManager getSharePreferenceController();
}
