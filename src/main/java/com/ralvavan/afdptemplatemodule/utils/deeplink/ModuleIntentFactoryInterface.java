/*
 * Declares the intents for the kiosk template's own screens on top of the StoreKit intent factory.
 * Each method builds its Intent with the given Context and returns it for the caller to start.
 */
package com.ralvavan.afdptemplatemodule.utils.deeplink;

import android.content.Context;
import android.content.Intent;

import com.ralvavan.storekit.controller.interfaces.detailview.StoreKitIntentFactoryInterface;

/**
 * Factory of the intents that open the screens of the kiosk template (deep links, drawer)
 */
public interface ModuleIntentFactoryInterface extends StoreKitIntentFactoryInterface {

    Intent getTitleDetailActivityIntent(Context context);

    Intent getCategoryDetailActivityIntent(Context context);

    Intent getSettingsActivityIntent(Context context);

    Intent getProfileActivityIntent(Context context);

    Intent getLibraryActivityIntent(Context context);

    Intent getStoreActivityIntent(Context context);

    Intent getVoucherActivityIntent(Context context);

    Intent getAccountActivityIntent(Context context);
}
