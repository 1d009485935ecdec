/*
 * Turns a deeplink URI into an Intent for the kiosk module, after first letting the StoreKit
 * parent class try. getIntent keeps the parent's result when it is non-null. Otherwise it asks the
 * DeeplinkUrlStrategy for the URI's target, lowercases it and picks a builder by that name. The
 * builders get the module intent factory from ModuleKioskApplication and add boolean or id extras
 * that tell the opened screen which view to show. Targets that need a parameter (product,
 * subscribe, voucher) return null when that parameter is missing or empty, and so does an unknown
 * target.
 */
package com.ralvavan.afdptemplatemodule.utils.deeplink;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.util.deeplink.DeeplinkUrlStrategy;
import com.ralvavan.storekit.util.deeplink.StoreKitDeeplinkParserImpl;

/**
 * Kiosk implementation of {@link StoreKitDeeplinkParserImpl}
 */
public class ModuleDeeplinkParserImpl extends StoreKitDeeplinkParserImpl {

    /**
     * All arguments go to the parent constructor, and this class declares no fields of its own.
     */
    public ModuleDeeplinkParserImpl(Context context, KioskDialogListener dialogListener, DeeplinkUrlStrategy deeplinkUrlStrategy) {
        super(context, dialogListener, deeplinkUrlStrategy);
    }

    @Override
    protected Intent getIntent() {

        Intent intentToStart = super.getIntent();

        // Module targets are only tried when the parent found no match, so this switch cannot
        // override a target the parent already handles; a null _uri also ends with null.
        if (intentToStart == null && _uri != null) {

            String host = _deeplinkUrlStrategy.getTarget(_uri);
            if (!TextUtils.isEmpty(host)) {
                // Lowercasing makes the match case-insensitive: a target of "AccountCreation"
                // becomes "accountcreation" and selects the account creation intent.
                host = host.toLowerCase();
                // Fetched once per call and passed to whichever builder the switch picks.
                ModuleIntentFactoryInterface intentFactoryInterface = getIntentFactoryInterface();
                switch (host) {
                    case "product":
                        intentToStart = getProductIntent(intentFactoryInterface);
                        break;
                    case "subscribe":
                        intentToStart = getSubscribeIntent(intentFactoryInterface);
                        break;
                    case "voucher":
                        intentToStart = getVoucherIntent(intentFactoryInterface);
                        break;
                    case "accountcreation":
                        intentToStart = getAccountCreationIntent(intentFactoryInterface);
                        break;
                    case "account":
                        intentToStart = getAccountIntent(intentFactoryInterface);
                        break;
                    case "showuuid":
                        intentToStart = getShowDeviceIdIntent(intentFactoryInterface);
                        break;
                    case "library":
                        intentToStart = getLibraryIntent(intentFactoryInterface);
                        break;
                    case "store":
                        intentToStart = intentFactoryInterface.getStoreActivityIntent(_context);
                        break;
                    case "profile":
                        intentToStart = intentFactoryInterface.getProfileActivityIntent(_context);
                        break;
                    case "settings":
                        intentToStart = intentFactoryInterface.getSettingsActivityIntent(_context);
                        break;

                    // An unrecognised target leaves intentToStart null, so the caller gets null
                    // back.
                    default:
                        break;
                }
            }
        }
        return intentToStart;
    }

    @NonNull
    private Intent getLibraryIntent(ModuleIntentFactoryInterface intentFactoryInterface) {
        Intent intentToStart;
        intentToStart = intentFactoryInterface.getLibraryActivityIntent(_context);
        // The module factory points library, store, voucher and account intents at the same home
        // activity, so this flag is what marks the request as a library request.
        intentToStart.putExtra("INTENT_GO_TO_LIBRARY_KEY", true);
        return intentToStart;
    }

    @NonNull
    private Intent getAccountIntent(ModuleIntentFactoryInterface intentFactoryInterface) {
        Intent intentToStart;
        intentToStart = intentFactoryInterface.getAccountActivityIntent(_context);
        // Account and account creation share one factory intent and differ only in which boolean
        // key is set.
        intentToStart.putExtra("INTENT_OPEN_ACCOUNT_KEY", true);
        return intentToStart;
    }

    @NonNull
    private Intent getAccountCreationIntent(ModuleIntentFactoryInterface intentFactoryInterface) {
        Intent intentToStart;
        intentToStart = intentFactoryInterface.getAccountActivityIntent(_context);
        intentToStart.putExtra("INTENT_OPEN_ACCOUNT_CREATION_KEY", true);
        return intentToStart;
    }

    @NonNull
    private Intent getShowDeviceIdIntent(ModuleIntentFactoryInterface intentFactoryInterface) {
        Intent intentToStart;
        // The device id is shown by the store intent plus a flag, not by a screen of its own.
        intentToStart = intentFactoryInterface.getStoreActivityIntent(_context);
        intentToStart.putExtra("INTENT_SHOW_DEVICE_ID_KEY", true);
        return intentToStart;
    }

    /**
     * Chooses the target by form factor: on tablets the store intent carries title_id and a
     * show-products flag. On other devices the StoreKit new-subscription intent gets the id in a
     * Bundle under "subscription_title_ID_key". Returns null when the URL has no title id.
     */
    @Nullable
    private Intent getProductIntent(ModuleIntentFactoryInterface intentFactoryInterface) {
        Intent intentToStart = null;
        String titleId = _deeplinkUrlStrategy.getIntentParamFromUrl(_deeplinkUrlStrategy.getTitleIdKey(), _uri);
        if (!TextUtils.isEmpty(titleId)) {
            if (_context.getResources().getBoolean(R.bool.app_is_tablet)) {
                intentToStart = intentFactoryInterface.getStoreActivityIntent(_context);
                intentToStart.putExtra("title_id", titleId);
                intentToStart.putExtra("INTENT_SHOW_PRODUCTS_KEY", true);
            } else {
                Bundle args = new Bundle();
                args.putString("subscription_title_ID_key", titleId);
                // This branch uses StoreKitApplication's factory, not the module factory passed
                // in.
                intentToStart = StoreKitApplication.getInstance().getIntentFactory().getNewSubscriptionActivityIntent(_context);
                intentToStart.putExtras(args);
            }
        }
        return intentToStart;
    }

    /**
     * Returns null unless the URL has a non-empty product id, which is then passed as product_id
     * together with a subscribe flag.
     */
    @Nullable
    private Intent getSubscribeIntent(ModuleIntentFactoryInterface intentFactoryInterface) {
        Intent intentToStart = null;
        String productId = _deeplinkUrlStrategy.getIntentParamFromUrl(_deeplinkUrlStrategy.getProductIdKey(), _uri);
        if (!TextUtils.isEmpty(productId)) {
            intentToStart = intentFactoryInterface.getStoreActivityIntent(_context);
            intentToStart.putExtra("product_id", productId);
            intentToStart.putExtra("INTENT_SUBSCRIBE_KEY", true);
        }
        return intentToStart;
    }

    /**
     * Returns null when the URL has no voucher id; otherwise the voucher intent carries it as
     * voucher_id.
     */
    private Intent getVoucherIntent(ModuleIntentFactoryInterface intentFactoryInterface) {
        Intent intentToStart = null;
        String voucherId = _deeplinkUrlStrategy.getIntentParamFromUrl(_deeplinkUrlStrategy.getVoucherIdKey(), _uri);
        if (!TextUtils.isEmpty(voucherId)) {
            intentToStart = intentFactoryInterface.getVoucherActivityIntent(_context);
            intentToStart.putExtra("voucher_id", voucherId);
        }
        return intentToStart;
    }

    /**
     * Returns the application's factory typed as the module interface that the builders above
     * take.
     */
    @Override
    public ModuleIntentFactoryInterface getIntentFactoryInterface() {
        return ModuleKioskApplication.getInstance().getIntentFactory();
    }
}
