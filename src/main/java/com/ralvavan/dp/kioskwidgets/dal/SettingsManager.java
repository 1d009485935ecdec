package com.ralvavan.dp.kioskwidgets.dal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings the kiosk keeps on the device.
 */
public class SettingsManager {

    private static final String SHARED_PREFS_ISSUE_HASH = "kiosk_settings_issue_hash";

    private SettingsManager() {
    }

    /**
     * Keeps the hash of the source being downloaded for an issue; an empty or null hash releases it.
     * @param context the context
     * @param issueId the issue id
     * @param sourceId the source id
     * @param hash the hash of the source, empty or null to remove it
     */
    public static void addIssueHash(Context context, String issueId, String sourceId, String hash) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFS_ISSUE_HASH, Context.MODE_PRIVATE).edit();
        String key = issueId + "_" + sourceId;
        if (hash == null || hash.isEmpty()) {
            editor.remove(key);
        } else {
            editor.putString(key, hash);
        }
        editor.apply();
    }
}
