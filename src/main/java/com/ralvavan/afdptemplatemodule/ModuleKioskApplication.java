package com.ralvavan.afdptemplatemodule;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.ralvavan.afdptemplatemodule.factory.KioskControllerFactory;
import com.ralvavan.afdptemplatemodule.factory.KioskControllerFactoryInterface;
import com.ralvavan.afdptemplatemodule.utils.deeplink.ModuleIntentFactory;
import com.ralvavan.afdptemplatemodule.utils.deeplink.ModuleIntentFactoryInterface;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.push.TaskInfoPushFactory;
import com.ralvavan.storekit.StoreKitApplication;

/**
 * Application of the drawer kiosk template: on top of the StoreKit application it holds the kiosk controller
 * factory (account, analytics, redeem, shared preferences) and the intent factory of the module screens.
 */
public class ModuleKioskApplication extends StoreKitApplication {

    protected KioskControllerFactoryInterface _kioskControllerFactory;

    /**
     * @return the running application
     */
    public static ModuleKioskApplication getInstance() {
        return (ModuleKioskApplication) StoreKitApplication.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Image pipeline of the drawee views
        Fresco.initialize(this);

        // Handlers of KioskKit and of the connection helper
        KioskKitController.initHandler();
    }

    /**
     * Creates the kiosk controller factory, to override by the front ends that extend it
     *
     * @return a new kiosk controller factory
     */
    protected KioskControllerFactoryInterface createKioskControllerFactory() {
        return new KioskControllerFactory(this);
    }

    /**
     * @return the factory of the account, analytics, redeem and preferences controllers
     */
    public KioskControllerFactoryInterface getKioskControllerFactory() {
        if (_kioskControllerFactory == null) {
            _kioskControllerFactory = createKioskControllerFactory();
        }
        return _kioskControllerFactory;
    }

    /**
     * Creates the intent factory, to override by the front ends that extend it
     *
     * @return a new intent factory
     */
    protected ModuleIntentFactoryInterface createIntentFactory() {
        return new ModuleIntentFactory();
    }

    @Override
    public ModuleIntentFactoryInterface getIntentFactory() {
        if (!(_intentFactory instanceof ModuleIntentFactoryInterface)) {
            _intentFactory = createIntentFactory();
        }
        return (ModuleIntentFactoryInterface) _intentFactory;
    }

    @Override
    public ModuleSKControllerFactoryInterface getStoreKitControllerFactory() {
        return (ModuleSKControllerFactoryInterface) super.getStoreKitControllerFactory();
    }

    /**
     * @return the factory of the task info of the issues downloaded from a push
     */
    public TaskInfoPushFactory getPushInfoFactory() {
        return getTaskInfoPushFactory();
    }

    /**
     * @return the category ids in the order of the category navigation, empty to keep the server order
     */
    public String[] getOrderedCategoriesIdsTab() {
        return getResources().getStringArray(R.array.afsmt_ordered_category_id_array);
    }
}
