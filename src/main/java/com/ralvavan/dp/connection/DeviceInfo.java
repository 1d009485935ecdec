/*
 * Keeps the identifiers sent with session requests and describes the device. A random UUID is
 * created the first time and saved in private preferences, so later instances read the same value.
 * An older identifier, if stored, is read once at construction; clearDeprecatedUDID drops it from
 * memory and from storage together.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Identifiers and description of the device, sent with the session requests.
 */
public class DeviceInfo
{
    private static final String PREFS = "DeviceInfoPref";
    private static final String OPEN_UDID_KEY = "openUDID";
    private static final String DEPRECATED_UDID_KEY = "UDID";

    private final Context _context;
    private final SharedPreferences _prefs;
    private final String _openUDID;
    private String _deprecatedUDID;
    private boolean _tester;

    public DeviceInfo(Context context)
    {
        _context = context;
        _prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String openUDID = _prefs.getString(OPEN_UDID_KEY, null);
        // No saved id yet: the new one is saved with apply, and this instance uses it at once
        // without waiting for the write.
        if (openUDID == null)
        {
            openUDID = UUID.randomUUID().toString();
            _prefs.edit().putString(OPEN_UDID_KEY, openUDID).apply();
        }
        _openUDID = openUDID;
        // Null when nothing was stored under the older key.
        _deprecatedUDID = _prefs.getString(DEPRECATED_UDID_KEY, null);
    }

    /**
     * The identifier of this installation, kept across launches.
     */
    public String getOpenUDID()
    {
        return _openUDID;
    }

    /**
     * The identifier an older version stored, sent until a session is opened; null if there is none.
     */
    public String getDeprecatedUDID()
    {
        return _deprecatedUDID;
    }

    public void clearDeprecatedUDID()
    {
        _deprecatedUDID = null;
        _prefs.edit().remove(DEPRECATED_UDID_KEY).apply();
    }

    public boolean isTester()
    {
        return _tester;
    }

    public void setTester(Boolean tester)
    {
        // A null Boolean counts as false instead of failing when it is unboxed.
        _tester = tester != null && tester;
    }

    /**
     * The device description sent as "deviceInformation".
     */
    public Map<String, Object> asMap()
    {
        Map<String, Object> info = new HashMap<>();
        info.put("os", "android");
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("locale", Locale.getDefault().toString());
        try
        {
            // versionName is read on each call; if the package cannot be found, an empty string is
            // sent instead of leaving the key out.
            info.put("appVersion", _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            info.put("appVersion", "");
        }
        return info;
    }
}
