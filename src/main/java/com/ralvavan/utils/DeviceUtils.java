package com.ralvavan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;

import java.util.UUID;

/**
 * Device properties.
 */
public class DeviceUtils {

    private static final String PREFS_NAME = "DeviceUtils";
    private static final String PREF_OPEN_UDID = "OpenUDID";
    /** Smallest screen width (dp) from which the device is a tablet. */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    /**
     * Kind of device, from the smallest screen width.
     */
    public enum DeviceType {
        PHONE,
        TABLET
    }

    /** @return the screen density in dots per inch */
    public static int getDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /** @return the display size in pixels */
    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static DeviceType getDeviceType(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP ? DeviceType.TABLET : DeviceType.PHONE;
    }

    /**
     * @return an identifier of this installation, made once at random and kept in the preferences
     */
    public static synchronized String getOpenUDID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String udid = prefs.getString(PREF_OPEN_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREF_OPEN_UDID, udid).apply();
        }
        return udid;
    }
}
