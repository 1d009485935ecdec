package com.ralvavan.utils.share;

import android.content.Intent;

/**
 * The share services a {@link DefaultShare} can offer first.
 */
public class ShareServiceFactory {

    /**
     * A share service and the package of its app.
     */
    public enum ShareServiceEnum {
        GMAIL("com.google.android.gm");

        private final String _packageName;

        ShareServiceEnum(String packageName) {
            _packageName = packageName;
        }

        public String getPackageName() {
            return _packageName;
        }
    }

    /**
     * @return the intent aimed at the service's app
     */
    public static Intent createIntent(ShareServiceEnum service, Intent shareIntent) {
        return new Intent(shareIntent).setPackage(service.getPackageName());
    }
}
