/*
 * Static helpers that read and write typed values in one private preferences file. The file is
 * opened through the application context, so any Context passed in reaches the same file.
 */
package com.ralvavan.storekit.controller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * StoreKit settings, kept in their own shared preferences.
 */
public class StoreKitSharedPreferences {

    private static final String PREFERENCES_NAME = "storekit_shared_preferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringPref(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setStringPref(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static int getIntPref(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    /**
     * The boxed value is unboxed for putInt, so it must not be null; the same holds for the
     * boolean and float setters.
     */
    public static void setIntPref(Context context, String key, Integer value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setBooleanPref(Context context, String key, Boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setFloatPref(Context context, String key, Float value) {
        getPreferences(context).edit().putFloat(key, value).apply();
    }
}
