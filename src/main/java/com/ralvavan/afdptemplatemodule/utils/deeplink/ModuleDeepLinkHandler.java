package com.ralvavan.afdptemplatemodule.utils.deeplink;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.storekit.util.deeplink.DeepLinkUrlParser;
import com.ralvavan.storekit.util.deeplink.DeeplinkParserInterface;
import com.ralvavan.storekit.util.deeplink.StoreKitDeepLinkHandler;

import java.util.Arrays;
import java.util.List;

/**
 * Deep link handler of the kiosk template: the StoreKit targets plus the module ones
 * (product, subscribe, voucher, account, library, store, profile, settings ...), parsed by {@link ModuleDeeplinkParserImpl}
 */
public class ModuleDeepLinkHandler extends StoreKitDeepLinkHandler {

    protected static final List<String> MODULE_HOSTS = Arrays.asList("product", "subscribe", "voucher",
            "accountcreation", "account", "showuuid", "library", "store", "profile", "settings");

    @NonNull
    @Override
    protected DeeplinkParserInterface getDeeplinkParser() {
        return new ModuleDeeplinkParserImpl(_context, _dialogListener, new DeepLinkUrlParser());
    }

    @Override
    protected boolean hasCorrectHost(Uri uri) {
        String host = uri.getHost();
        return super.hasCorrectHost(uri) || (!TextUtils.isEmpty(host) && MODULE_HOSTS.contains(host.toLowerCase()));
    }
}
