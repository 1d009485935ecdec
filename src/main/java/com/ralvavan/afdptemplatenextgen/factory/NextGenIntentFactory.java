/*
 * Maps each navigation target to the activity class that opens it, overriding the module's
 * defaults. Settings and profile both open the nested settings activity, while library, store,
 * voucher and account all open the main kiosk activity. Detail and store model each have their own
 * activity. Every method returns a bare explicit intent with no extras or flags, so callers add
 * any they need.
 */
package com.ralvavan.afdptemplatenextgen.factory;

import android.content.Context;
import android.content.Intent;

import com.ralvavan.afdptemplatemodule.utils.deeplink.ModuleIntentFactory;
import com.ralvavan.afdptemplatenextgen.activities.NextGenDetailActivity;
import com.ralvavan.afdptemplatenextgen.activities.NextGenKioskMainActivity;
import com.ralvavan.afdptemplatenextgen.activities.NextGenStoreModelActivity;

public class NextGenIntentFactory extends ModuleIntentFactory {

    /**
     * Profile below returns an intent for this same class, so both targets land on one settings
     * screen.
     */
    @Override
    public Intent getSettingsActivityIntent(Context context) {
        return new Intent(context,
                NextGenKioskMainActivity.NextGenSettingsActivity.class);
    }

    @Override
    public Intent getProfileActivityIntent(Context context) {
        return new Intent(context,
                NextGenKioskMainActivity.NextGenSettingsActivity.class);
    }

    /**
     * Library, store, voucher and account share the main kiosk activity, so the intents differ
     * only in what the caller adds.
     */
    @Override
    public Intent getLibraryActivityIntent(Context context) {
        return new Intent(context, NextGenKioskMainActivity.class);
    }

    @Override
    public Intent getStoreActivityIntent(Context context) {
        return new Intent(context, NextGenKioskMainActivity.class);
    }

    @Override
    public Intent getVoucherActivityIntent(Context context) {
        return new Intent(context, NextGenKioskMainActivity.class);
    }

    @Override
    public Intent getAccountActivityIntent(Context context) {
        return new Intent(context, NextGenKioskMainActivity.class);
    }

    @Override
    public Intent getDetailActivityIntent(Context context) {
        return new Intent(context, NextGenDetailActivity.class);
    }

    @Override
    public Intent getStoreModelActivityIntent(Context context) {
        return new Intent(context, NextGenStoreModelActivity.class);
    }
}
