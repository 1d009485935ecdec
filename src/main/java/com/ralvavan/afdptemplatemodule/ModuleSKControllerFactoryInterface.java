/*
 * Extends the store kit controller factory contract with a getter for the home kiosk controller.
 */
package com.ralvavan.afdptemplatemodule;

import com.ralvavan.afdptemplatemodule.controller.HomeKioskControllerInterface;
import com.ralvavan.storekit.controller.StoreKitControllerFactoryInterface;

public interface ModuleSKControllerFactoryInterface extends StoreKitControllerFactoryInterface {

    public HomeKioskControllerInterface getHomeKioskController();

}
