package com.ralvavan.utils.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Intent helpers.
 */
public class IntentSupport {

    /** @return whether an activity can handle the intent */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
