/*
 * Maps each named screen request to an explicit Intent for a concrete activity class, with no
 * extras. Several requests share a class: store, library, voucher and account all open
 * HomeKioskActivity, settings and profile both open SettingsActivity, and title and category
 * detail both open StoreKitDetailActivity. Callers such as the deeplink parser therefore add
 * extras to tell these requests apart.
 */
package com.ralvavan.afdptemplatemodule.utils.deeplink;

import android.content.Context;
import android.content.Intent;

import com.ralvavan.afdptemplatemodule.activities.HomeKioskActivity;
import com.ralvavan.afdptemplatemodule.settings.SettingsActivity;
import com.ralvavan.storekit.activity.detailview.StoreKitDetailActivity;
import com.ralvavan.storekit.util.factory.StoreKitIntentFactory;

/**
 * Each method builds a new Intent, so extras that one caller adds never reach another caller.
 */
public class ModuleIntentFactory extends StoreKitIntentFactory implements ModuleIntentFactoryInterface {


    @Override
    public Intent getTitleDetailActivityIntent(Context context) {
        return new Intent(context, StoreKitDetailActivity.class);
    }

    @Override
    public Intent getCategoryDetailActivityIntent(Context context) {
        return new Intent(context, StoreKitDetailActivity.class);
    }

    @Override
    public Intent getSettingsActivityIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    public Intent getProfileActivityIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    public Intent getLibraryActivityIntent(Context context) {
        return new Intent(context, HomeKioskActivity.class);
    }

    @Override
    public Intent getStoreActivityIntent(Context context) {
        return new Intent(context, HomeKioskActivity.class);
    }

    @Override
    public Intent getVoucherActivityIntent(Context context) {
        return new Intent(context, HomeKioskActivity.class);
    }

    @Override
    public Intent getAccountActivityIntent(Context context) {
        return new Intent(context, HomeKioskActivity.class);
    }
}
