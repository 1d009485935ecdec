package com.ralvavan.storekit.activity;

import android.support.v4.content.ContextCompat;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;

/**
 * Called by the splash screen before KioskKit is initialized: gives the application the placeholders that the
 * StoreKit views show while their images load. A front end overrides it to give its own.
 */
public class StoreKitViewInitializer {

    public void initApplication(StoreKitApplication application) {
        application.setItemPlaceHolderView(ContextCompat.getDrawable(application, R.drawable.wait_cover));
        application.setBannerPlaceHolderView(ContextCompat.getDrawable(application, R.drawable.placeholder_banner));
    }
}
