/*
 * Serves as the base for classes that assemble request payloads and cache keys on top of a
 * ConnectionManager. It builds default parameter maps (app certificate, market id, locale,
 * country, version, optional pattern and service) and a map of device ids plus session token meant
 * for encryption. It serializes maps to JSON with Gson and passes the result to DPConnect's
 * encoder. The encoding and default-map helpers check that the manager is initialized and
 * otherwise return null or an empty map. It also provides limit/offset paging fields, colon-joined
 * cache keys, per-user cache keys and session invalidation on a connection error.
 */
package com.ralvavan.dp.connection.request.manager;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.DeviceInfo;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.certificate.ApplicationDetailsInfo;
import com.ralvavan.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class RequestManager {

    protected ConnectionManager _connectionManager;
    private Gson _jsonParser;

    public RequestManager(@NonNull ConnectionManager connectionManager) {
        _connectionManager = connectionManager;
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping(); // Needed when building actual string for certain special characters like <'>
        _jsonParser = builder.create();
    }

    /**
     * Encodes the given map using DPConnect's encoder
     *
     * @param info A map of key - values
     */
    protected String encodeStringWithInfo(Map<String, Object> info) {
        // Returns null instead of encoding when the manager is not initialized, so callers must
        // accept a null payload.
        if (!_connectionManager.isInitialized()) {
            return null;
        }
        else {
            String decodedJSON = _jsonParser.toJson(info);
            String encodedJSON = _connectionManager.getDPConnect().encodedDataWithString(decodedJSON);
            return encodedJSON;
        }
    }

    /**
     * Returns a map containing all connection data to be encrypted
     */
    protected Map<String, Object> getDefaultDataToEncrypt() {
        HashMap<String, Object> dataToEncrypt = new HashMap<>();

        if (_connectionManager.isInitialized()) {

            fillUDID(dataToEncrypt);

            // Without an open session, the literal placeholder "null_token" is sent, so the token
            // key is always present once the manager is initialized.
            if (_connectionManager.getSessionManager().hasSessionOpen()) {
                dataToEncrypt.put("token", _connectionManager.getSessionManager().getToken());
            }
            else {
                dataToEncrypt.put("token", "null_token");
            }
        }

        return dataToEncrypt;
    }

    protected void fillUDID(HashMap<String, Object> params) {
        DeviceInfo deviceInfo = _connectionManager.getDeviceInfo();

        String openUDID = deviceInfo.getOpenUDID();
        String deprecatedUDID = deviceInfo.getDeprecatedUDID();

        // When a deprecated id exists, it takes the uid key and the open id moves to app_uuid.
        // Otherwise uid carries the open id and app_uuid is left out.
        if (deprecatedUDID != null) {
            params.put("uid", deprecatedUDID);
            params.put("app_uuid", openUDID);
        }
        else {
            params.put("uid", openUDID);
        }
    }

    protected Map<String, Object> getDefaultDataMap() {
        // Delegates with no pattern and no service, so neither key is added to the map.
        return getDefaultDataMap((String) null, null);
    }

    protected Map<String, Object> getDefaultDataMap(@NonNull CCService service) {
        return getDefaultDataMap(service.getPattern(), service.getService());
    }

    protected Map<String, Object> getDefaultDataMap(String pattern, String service) {
        HashMap<String, Object> defaultDataMap = new HashMap<>();

        if (_connectionManager.isInitialized()) {
            defaultDataMap.put("appCertificate", getBundleId());
            defaultDataMap.put("deviceId", ConnectionGlobals.MARKET_TYPE_ID);
            defaultDataMap.put("locale", Locale.getDefault().getLanguage());
            defaultDataMap.put("country", Locale.getDefault().getCountry());
            defaultDataMap.put("version", "10");

            // TextUtils.isEmpty treats both null and "" as empty, so neither value adds a key.
            if (!TextUtils.isEmpty(pattern)) {
                defaultDataMap.put("pattern", pattern);
            }
            if (!TextUtils.isEmpty(service)) {
                defaultDataMap.put("service", service);
            }
        }

        return defaultDataMap;
    }

    protected static void putLimitOffset(Map<String, Object> dataMap, int limit, int offset) {
        // Example: limit 20 with offset 0 gives limit=20 and offset=0. Limit 0 with offset 5 gives
        // only offset=5. When both are zero or negative, nothing is added.
        if (limit > 0)
            dataMap.put("limit", limit);
        if (offset > 0)
            dataMap.put("offset", offset);
        else if (limit > 0)
            dataMap.put("offset", 0);
    }

    private String getBundleId() {
        // Uses the first application detail entry of the certificate, so it needs at least one
        // entry and that entry must be an ApplicationDetailsInfo.
        return ((ApplicationDetailsInfo) _connectionManager.getCertificate().getApplicationDetailInfo().get(0)).getBundleId();
    }

    protected void handleError(ConnectionError error) {

        // Only NoServerConnectionError has an effect, which is to invalidate the session. Every
        // other error type is ignored here.
        switch(error.getType()) {
            case NoServerConnectionError:
                _connectionManager.getSessionManager().invalidateSession();
                break;
        }
    }

    /**
     * Static helper to build a standardized cache key. Handles all object types.
     */
    protected static String join(Object... objects) {
        // Each element is preformatted first and then joined with ":" as the separator.
        return StringUtils.join(preformatObjects(objects), ":");
    }

    /**
     * Converts data such as Date to readable strings
     */
    private static Object[] preformatObjects(Object[] objects) {
        Object[] formattedObjects = new Object[objects.length];
        for (int i = 0; i < objects.length; ++i) {
            Object object = objects[i];

            // A Date becomes its epoch milliseconds followed by "L"; for example, getTime() 1000
            // gives "1000L". This keeps the key independent of locale and time zone, and other
            // objects are passed through unchanged.
            if (object instanceof Date)
                formattedObjects[i] = (((Date) object).getTime() + "L");
            else
                formattedObjects[i] = object;
        }

        return formattedObjects;
    }

    protected String getUserCacheKey(String cacheKey) {
        // Appends the account's crypted mail so each user gets separate cache entries. This
        // requires user data with an account to be present.
        return cacheKey + ":" + _connectionManager.getUserData().getAccount().getCryptedMail();
    }
}
