package com.ralvavan.afdptemplatenextgen;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatemodule.factory.KioskControllerFactoryInterface;
import com.ralvavan.afdptemplatemodule.utils.deeplink.ModuleIntentFactoryInterface;
import com.ralvavan.afdptemplatenextgen.factory.NextGenControllerFactory;
import com.ralvavan.afdptemplatenextgen.factory.NextGenControllerFactoryInterface;
import com.ralvavan.afdptemplatenextgen.factory.NextGenIntentFactory;
import com.ralvavan.storekit.StoreKitApplication;

/**
 * Application of the NextGen front end (the manifest's application): the NextGen controllers (library, issue detail,
 * push settings by title) and the intents of the NextGen screens.
 */
public class NextGenApplication extends ModuleKioskApplication {

    /**
     * @return the running application
     */
    public static NextGenApplication getInstance() {
        return (NextGenApplication) StoreKitApplication.getInstance();
    }

    @Override
    protected KioskControllerFactoryInterface createKioskControllerFactory() {
        return new NextGenControllerFactory(this);
    }

    @Override
    public NextGenControllerFactoryInterface getKioskControllerFactory() {
        return (NextGenControllerFactoryInterface) super.getKioskControllerFactory();
    }

    @Override
    protected ModuleIntentFactoryInterface createIntentFactory() {
        return new NextGenIntentFactory();
    }
}
