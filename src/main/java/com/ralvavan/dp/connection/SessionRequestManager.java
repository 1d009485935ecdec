/*
 * Sends two startup requests to the certificate's core URL. The first is a connect call that opens
 * a session, either for an email and password account or, when both are null, for the device
 * alone. The second is an application metadata call that needs an existing session. Each request
 * is built through CCDictRequestBuilder with an anonymous controller: buildData encrypts the
 * payload, and onResponse copies the token, tester flag, metadata and server time into the
 * ConnectionManager's holders before invoking the caller's callback. Connect failures invalidate
 * the session, while metadata failures go through handleError.
 */
package com.ralvavan.dp.connection;

import android.support.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;
import com.ralvavan.dp.connection.request.builder.CCRequestBuilder;
import com.ralvavan.dp.connection.request.manager.RequestManager;
import com.ralvavan.framework.utils.datetime.DateTimeUtils;
import com.ralvavan.utils.CollectionsUtils;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * This manager handles the session connection requests (device id or email and password) and the application metadata request.
 */

public class SessionRequestManager extends RequestManager
{
    // Time allowed for each timeout in millisecond
    public static final int INITIAL_TIMEOUT_MS = 5000;

    // Max retries for connect
    private static final int CONNECT_MAX_RETRIES = 3;

    // Used for a backoff mechanism
    public static final float BACKOFF_MULTIPLIER = 1f;

    public SessionRequestManager(@NonNull ConnectionManager connectionManager)
    {
        super(connectionManager);
    }

    /**
     * Reuses the account stored in UserData, so the last connection's credentials and connection
     * type are sent again.
     */
    public void connectSavedUser(Callback<Void> callback)
    {
        connectWithUser(_connectionManager.getUserData().getAccount(), callback);
    }

    /**
     * Passes null email and password. buildData then leaves both keys out, so the payload carries
     * only the UDID fields, pattern, device information and connection type.
     */
    public void connectWithDeviceId(Callback<Void> callback)
    {
        connectWithUser(null, null, callback);
    }

    public void connectWithUser(String email, String password, Callback<Void> callback)
    {
        Account account = new Account(email, password);
        connectWithUser(account, callback);
    }

    public void connectWithUser(String email, String password, Account.ConnectionType connectionType, Callback<Void> callback)
    {
        Account account = new Account(email, password, connectionType);
        connectWithUser(account, callback);
    }

    /**
     * Always forces reconnection, which gives the request the full CONNECT_MAX_RETRIES retry
     * budget.
     */
    public void connectWithUser(final Account account, Callback<Void> callback)
    {
        connect(account, true, callback);
    }

    /**
     * forceReconnection only selects the retry count; the payload and the response handling are
     * the same either way. The callback always receives null data, with NO_ERROR on success or the
     * request's error on failure.
     */
    public void connect(final Account account, boolean forceReconnection, final Callback<Void> callback)
    {

        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller()
        {
            @Override
            public Map<String, Object> buildData()
            {
                // encrypt data
                HashMap<String, Object> dataToEncrypt = new HashMap<>();
                fillUDID(dataToEncrypt);

                // Cloud Context params
                dataToEncrypt.put("pattern", "hello");
                dataToEncrypt.put("deviceInformation", _connectionManager.getDeviceInfo().asMap());
                dataToEncrypt.put("connectionType", account.getConnectionType().getKey());
                if (account.getMail() != null)
                {
                    dataToEncrypt.put("email", account.getMail());
                }
                if (account.getPassword() != null)
                {
                    dataToEncrypt.put("password", account.getPassword());
                }

                // encrypt string with udid
                String encryptedData = encodeStringWithInfo(dataToEncrypt);

                // dict params
                Map<String, Object> dataDict = getDefaultDataMap();
                dataDict.put("data", encryptedData);
                return dataDict;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> response)
            {
                // Connected -> no need for this UDID anymore
                _connectionManager.getDeviceInfo().clearDeprecatedUDID();

                String token = (String) response.get("token");
                _connectionManager.getUserData().setSessionToken(token);

                // The tester value is cast directly, so a response value that is not a Boolean
                // throws ClassCastException here.
                _connectionManager.getDeviceInfo().setTester((Boolean) response.get("tester"));
                HashMap<String, Object> appSettings = CollectionsUtils.optHashMapFromMap(response, "applicationSettings", null);
                if (appSettings != null)
                {
                    String appMetadata = (String) appSettings.get("metadata");
                    _connectionManager.getApplicationData().setMetadata(appMetadata);
                }

                // The server time arrives as a BigInteger. The offset is computed from it before
                // the raw value is stored, and both stored values stay unchanged when the key is
                // missing.
                if (response.containsKey("time"))
                {
                    BigInteger raw = (BigInteger) response.get("time");

                    long offset = DateTimeUtils.computeTimeOffset(raw.longValue());
                    _connectionManager.setServerTimeOffset(offset);
                    _connectionManager.setServerTimestamp(raw.longValue());
                }

                // Without a "metadata" key, the account used for the request is stored as is.
                // Otherwise, a copy of it built with the new metadata replaces it.
                Account newAccount = account;
                if (response.containsKey("metadata"))
                {
                    String metadata = response.get("metadata").toString();
                    newAccount = new Account.Builder().setAccount(account).setMetadata(metadata).build();
                }

                // setAccount runs before save, so the save happens with the updated account in
                // place, and only then is the caller notified.
                _connectionManager.getUserData().setAccount(newAccount);
                _connectionManager.getUserData().save();

                callback.callback(null, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error)
            {
                // Any connect failure invalidates the current session first, then reports the
                // error unchanged to the caller.
                _connectionManager.getSessionManager().invalidateSession();
                callback.callback(null, flags, error);
            }
        };

        String baseUrl = _connectionManager.getCertificate().getCoreUrl();

        String debugName = join("connect", account.toSimpleString());

        // Connection timeout could increase when no response from server
        CCRequestBuilder cddictRequest = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setDebugName(debugName)
                .setSessionRequired(false)
                .setFlags(2)
                .setRetryPolicy(getConnectRetryPolicy(forceReconnection));

        CCRequest request = cddictRequest.build();
        _connectionManager.add(request);
    }

    public void requestApplicationMetadata(final Callback<Void> callback)
    {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller()
        {
            @Override
            public Map<String, Object> buildData()
            {
                // encrypt data
                Map<String, Object> dataToEncrypt = getDefaultDataToEncrypt();
                dataToEncrypt.put("deviceInformation", _connectionManager.getDeviceInfo().asMap());

                // Encrypted data with default UDID route
                String encryptedData = encodeStringWithInfo(dataToEncrypt);

                // dict params
                Map<String, Object> dataDict = getDefaultDataMap(CCService.APP_METADATA_GET);
                dataDict.put("data", encryptedData);
                return dataDict;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> response)
            {
                // Parse user data
                Map<String, Object> userData = CollectionsUtils.optHashMapFromMap(response, "user", null);
                if (userData != null)
                {
                    _connectionManager.getDeviceInfo().setTester(CollectionsUtils.optBooleanFromMap(userData, "isTester", false));

                    String metadata = CollectionsUtils.optStringFromMap(userData, "metadata", null);
                    if (metadata != null)
                    {
                        Account account = new Account.Builder()
                                .setAccount(_connectionManager.getUserData().getAccount())
                                .setMetadata(metadata).build();

                        _connectionManager.getUserData().setAccount(account);
                        _connectionManager.getUserData().save();
                    }
                }

                // Parse application data
                HashMap<String, Object> appSettings = CollectionsUtils.optHashMapFromMap(response, "application", null);
                if (appSettings != null)
                {
                    String appMetadata = (String) appSettings.get("metadata");
                    _connectionManager.getApplicationData().setMetadata(appMetadata);
                }

                callback.callback(null, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error)
            {
                // Errors go through handleError instead of invalidating the session as connect
                // does, then reach the caller unchanged.
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        String baseUrl = _connectionManager.getCertificate().getCoreUrl();

        String debugName = join("requestAppMetadata");

        CCRequestBuilder cddictRequest = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl).setController(controller).setDebugName(debugName)
                .setSessionRequired(true).setFlags(2);

        CCRequest request = cddictRequest.build();
        _connectionManager.add(request);
    }

    /**
     * DefaultRetryPolicy allows 3 retries when forceReconnection is true and 1 otherwise. With a
     * multiplier of 1, Volley doubles the timeout after each attempt: 5000, 10000, 20000 and 40000
     * ms in the forced case.
     */
    private static RetryPolicy getConnectRetryPolicy(boolean forceReconnection)
    {
        int maxRetry = forceReconnection ? CONNECT_MAX_RETRIES : 1;
        return new DefaultRetryPolicy(INITIAL_TIMEOUT_MS, maxRetry, BACKOFF_MULTIPLIER);
    }

    /**
     * Adds the 5000 ms initial timeout to the doubled timeout of each of the CONNECT_MAX_RETRIES
     * retries: 5000 + 10000 + 20000 + 40000 = 75000 ms. The result always assumes the forced retry
     * count, whatever policy a given connect used.
     */
    public static int getTotalTimeout()
    {
        int timeout = INITIAL_TIMEOUT_MS;
        int nextTimeout = INITIAL_TIMEOUT_MS;

        for (int i = 1; i <= CONNECT_MAX_RETRIES; i++)
        {
            nextTimeout = (int) (nextTimeout + BACKOFF_MULTIPLIER * nextTimeout);
            timeout += nextTimeout;
        }

        return timeout;
    }
}
