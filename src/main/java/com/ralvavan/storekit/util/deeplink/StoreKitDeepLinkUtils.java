package com.ralvavan.storekit.util.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Helpers about the deep links an activity receives.
 */
public class StoreKitDeepLinkUtils {

    /**
     * @param intent the intent received
     * @return true if the intent carries a deep link (data with a host)
     */
    public static boolean hasDeepLinkParams(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        return data != null && !TextUtils.isEmpty(data.getHost());
    }
}
