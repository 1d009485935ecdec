package com.ralvavan.afdptemplatemodule.splashscreen;

import android.app.Application;

import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.activity.StoreKitViewInitializer;

public class ModuleSKSplashscreenActivity extends ModuleSplashscreenActivity {

    protected StoreKitViewInitializer _storeKitViewInitializer;

    /**
     * Get the store kit view initializer
     * @return the store kit view initializer
     */
    protected StoreKitViewInitializer getStoreKitViewInitializer() {
        if (_storeKitViewInitializer == null) {
            _storeKitViewInitializer = createStoreKitViewInitializer();
        }
        return _storeKitViewInitializer;
    }

    /**
     * Create a store kit view initializer
     *
     * @return a StoreKitViewInitializer
     */
    public StoreKitViewInitializer createStoreKitViewInitializer() {
        return null;
    }

    @Override
    protected void initialize() {
        super.initialize();

        Application application = (Application) getApplicationContext();
        if (application instanceof StoreKitApplication) {
            if (!_splashscreenModuleController.isKioskKitInitialized()) {
                // Initialize the store kit viewFactory : Resource and retry callback
                getStoreKitViewInitializer().initApplication((StoreKitApplication) application);
            }

            if (!_splashscreenModuleController.isKioskKitInitialized()) {
                // Ensure the store kit view initializer is created
                getStoreKitViewInitializer();
            }
        }
        else {
            // Your Application class should inherit from StoreKitApplication
            throw new RuntimeException("Your Application class should inherit from StoreKitApplication");
        }
    }

    @Override
    public void storeKitControllerInitialized() {
        StoreKitApplication.getInstance().setItemPlaceHolderView(getResources().getDrawable(R.drawable.wait_cover));
        StoreKitApplication.getInstance().setBannerPlaceHolderView(getResources().getDrawable(R.drawable.placeholder_banner));
        super.storeKitControllerInitialized();
    }

}
