package com.ralvavan.afdptemplatenextgen.activities;

import com.ralvavan.afdptemplatemodule.splashscreen.ModuleSKSplashscreenActivity;
import com.ralvavan.storekit.activity.StoreKitViewInitializer;

/**
 * Launcher of the NextGen front end: initializes KioskKit and StoreKit, then opens {@link NextGenKioskMainActivity},
 * or the pushed issue's {@link NextGenDetailActivity} for a push notification
 */
public class NextGenSplashscreenActivity extends ModuleSKSplashscreenActivity {

    @Override
    public StoreKitViewInitializer createStoreKitViewInitializer() {
        return new StoreKitViewInitializer();
    }

    @Override
    public Class getHomeActivityClass() {
        return NextGenKioskMainActivity.class;
    }

    @Override
    public Class getPushActivityClass() {
        return NextGenDetailActivity.class;
    }
}
