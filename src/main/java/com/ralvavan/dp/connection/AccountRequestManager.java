/*
 * Sends account operations for this device to the core server: creating an account, looking one
 * up, linking or unlinking the device, fetching account metadata, updating rights and asking for a
 * password reset. Each public entry point builds an anonymous CCDictRequestBuilder.Controller. Its
 * buildData fills the map from getDefaultDataToEncrypt, turns it into a string with
 * encodeStringWithInfo and stores that under "data" in the map from getDefaultDataMap for one
 * CCService value. The request is built against the certificate's core URL with a session required
 * and flags 2, then queued on the shared ConnectionManager. Results reach the caller only through
 * the Callback, with a null value and the request tag; link, unlink and metadata responses also
 * update and save the connection manager's user data.
 */
package com.ralvavan.dp.connection;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;
import com.ralvavan.dp.connection.request.manager.RequestManager;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.WebUtils;

import java.util.Map;

/**
 * Every call goes through the inherited _connectionManager, which supplies the certificate, error
 * factory, user data and request queue.
 */
public class AccountRequestManager extends RequestManager
{

    public AccountRequestManager(@NonNull ConnectionManager connectionManager)
    {
        super(connectionManager);
    }

    // region create
    public void createAccountWithUser(@NonNull String mail, @Nullable String password, boolean checkEmailFormat, @NonNull Callback<Void> callback)
    {
        // The connection type comes from Account's two-argument constructor, and no metadata is
        // sent.
        Account account = new Account(mail, password);
        createAccountWithUser(account, null, checkEmailFormat, callback);
    }

    public void createAccountWithUser(@NonNull String mail, @Nullable String password, @NonNull Account.ConnectionType coType, boolean checkEmailFormat, @NonNull Callback<Void> callback)
    {
        Account account = new Account(mail, password, coType);
        createAccountWithUser(account, null, checkEmailFormat, callback);
    }

    public void createAccountWithUser(@NonNull String mail, @Nullable String password, @NonNull Account.ConnectionType coType, @Nullable Map<String, Object> metadata,
                                      boolean checkEmailFormat, @NonNull Callback<Void> callback)
    {
        // Metadata, when given, is sent under "metadatas" inside the encoded payload.
        Account account = new Account(mail, password, coType);
        createAccountWithUser(account, metadata, checkEmailFormat, callback);
    }

    /**
     * Checks the input before any network work; if the check fails, the callback runs
     * synchronously with tag 0 and nothing is queued.
     */
    public void createAccountWithUser(@NonNull final Account account, @Nullable final Map<String, Object> metadata,
                                      boolean checkEmailFormat, @NonNull final Callback<Void> callback)
    {

        // With checkEmailFormat the mail must pass WebUtils.validateEmail; otherwise any non-empty
        // mail is accepted, so with the flag false a mail such as "abc" goes through with no
        // format check.
        boolean isValidMail = false;
        if (checkEmailFormat)
        {
            isValidMail = WebUtils.validateEmail(account.getMail());
        }
        else if (!TextUtils.isEmpty(account.getMail()))
        {
            isValidMail = true;
        }

        boolean isValidIdentifier = false;
        // A password may be missing only for OAuth connection types. For example, a null password
        // with a non-OAuth type leaves isValidIdentifier false, and the request is rejected.
        if (!TextUtils.isEmpty(account.getPassword()) || account.getConnectionType().isOAuth())
        {
            isValidIdentifier = true;
        }

        if (isValidMail && isValidIdentifier)
        {

            CCDictRequestBuilder.Controller reqController = new CCDictRequestBuilder.Controller()
            {

                @Override
                public Map<String, Object> buildData()
                {
                    // Metadata and password are added only when present, so null metadata or an
                    // empty password is left out rather than sent as an empty value.
                    Map<String, Object> data = getDefaultDataToEncrypt();
                    data.put("email", account.getMail());
                    data.put("connectionType", account.getConnectionType().getKey());
                    if (metadata != null)
                    {
                        data.put("metadatas", metadata);
                    }
                    if (!TextUtils.isEmpty(account.getPassword()))
                    {
                        data.put("password", account.getPassword());
                    }

                    // The account fields travel inside the encoded string d, not as top-level keys
                    // of the outer map.
                    String d = encodeStringWithInfo(data);
                    Map<String, Object> dataConnection = getDefaultDataMap(CCService.ACCOUNT_CREATE);
                    dataConnection.put("data", d);
                    return dataConnection;
                }

                @Override
                public void onResponse(int tag, Map<String, Object> response)
                {
                    // The response body is not read; success is reported with NO_ERROR.
                    callback.callback(null, tag, ConnectionError.NO_ERROR);
                }

                @Override
                public void onError(int tag, ConnectionError error)
                {
                    // handleError runs before the caller is notified, so any shared error handling
                    // happens first.
                    handleError(error);
                    callback.callback(null, tag, error);
                }
            };

            String coreUrl = _connectionManager.getCertificate().getCoreUrl();
            // The debug name is built from the account's simple string and the metadata, not from
            // the encoded payload.
            String request = join("createAccountWithUser", account.toSimpleString(), metadata);

            // This is the same builder setup used by every request in this class: core URL,
            // session required, flags 2.
            CCRequest ccrequest = new CCDictRequestBuilder(_connectionManager).setBaseUrl(coreUrl).setController(reqController)
                    .setDebugName(request)
                    .setSessionRequired(true)
                    .setFlags(2).build();
            _connectionManager.add(ccrequest);
        }
        else
        {
            // Bad input is reported as a BadParameterError with code 400 from the error factory,
            // without contacting the server.
            ConnectionError connectionError = _connectionManager.getErrorFactory().getError(ConnectionError.ConnectionErrorType.BadParameterError, 400);
            callback.callback(null, 0, connectionError);
        }

    }
    // endregion

    // region lookup
    public void lookupUser(String mail, Callback<Void> callback)
    {
        // AvePublishingType is used when no connection type is given.
        lookupUser(mail, Account.ConnectionType.AvePublishingType, callback);
    }

    public void lookupUser(final String mail, final Account.ConnectionType coType, final Callback<Void> callback)
    {
        // Unlike account creation, mail is not checked before sending, and the response body is
        // not read, so the caller only learns of success or the error.
        CCDictRequestBuilder.Controller reqController = new CCDictRequestBuilder.Controller()
        {

            @Override
            public Map<String, Object> buildData()
            {
                Map<String, Object> data = getDefaultDataToEncrypt();
                data.put("email", mail);
                data.put("connectionType", coType.getKey());
                String d = encodeStringWithInfo(data);
                Map<String, Object> dataConnection = getDefaultDataMap(CCService.ACCOUNT_LOOKUP);
                dataConnection.put("data", d);
                return dataConnection;
            }

            @Override
            public void onResponse(int tag, Map<String, Object> response)
            {
                callback.callback(null, tag, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int tag, ConnectionError error)
            {
                handleError(error);
                callback.callback(null, tag, error);
            }
        };

        String coreUrl = _connectionManager.getCertificate().getCoreUrl();
        String request = join("lookupUser", mail, coType);

        CCRequest ccrequest = new CCDictRequestBuilder(_connectionManager).setBaseUrl(coreUrl).setController(reqController)
                .setDebugName(request)
                .setSessionRequired(true)
                .setFlags(2).build();
        _connectionManager.add(ccrequest);
    }
    // endregion

    // region link
    public void linkDeviceWithUser(@NonNull String mail, @Nullable String password, @NonNull Callback<Void> callback)
    {
        Account account = new Account(mail, password);
        linkDeviceWithUser(account, callback);
    }

    public void linkDeviceWithUser(@NonNull String mail, @Nullable String password, Account.ConnectionType connectionType, @NonNull Callback<Void> callback)
    {
        // The connection type may be passed through as given; password is optional and is only
        // sent when non-empty.
        Account account = new Account(mail, password, connectionType);
        linkDeviceWithUser(account, callback);
    }

    /**
     * On success the linked account, together with any metadata returned by the server, becomes
     * the stored account in the connection manager's user data.
     */
    public void linkDeviceWithUser(@NonNull final Account account, @NonNull final Callback<Void> callback)
    {
        CCDictRequestBuilder.Controller reqController = new CCDictRequestBuilder.Controller()
        {

            @Override
            public Map<String, Object> buildData()
            {
                Map<String, Object> data = getDefaultDataToEncrypt();
                data.put("email", account.getMail());
                if (!TextUtils.isEmpty(account.getPassword()))
                {
                    data.put("password", account.getPassword());
                }
                data.put("connectionType", account.getConnectionType().getKey());
                String d = encodeStringWithInfo(data);
                Map<String, Object> dataCo = getDefaultDataMap(CCService.ACCOUNT_LINK);
                dataCo.put("data", d);
                return dataCo;

            }

            @Override
            public void onResponse(int tag, Map<String, Object> response)
            {
                String metaDatas = null;
                // Metadata is kept only when the response holds a String under "metadata"; a
                // missing key, another type or a null response leaves it null.
                if (response != null)
                {
                    Object metadatas = response.get("metadata");
                    if (metadatas != null && metadatas instanceof String)
                    {
                        metaDatas = (String) metadatas;
                    }
                }

                // The stored account is built from the account passed in, with the server metadata
                // added.
                Account acc = new Account.Builder()
                        .setAccount(account)
                        .setMetadata(metaDatas)
                        .build();
                // setAccount comes before save so the persisted user data holds the new account,
                // and both finish before the callback runs.
                _connectionManager.getUserData().setAccount(acc);
                _connectionManager.getUserData().save();

                callback.callback(null, tag, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int tag, ConnectionError error)
            {
                handleError(error);
                callback.callback(null, tag, error);
            }
        };

        String coreUrl = _connectionManager.getCertificate().getCoreUrl();
        String request = join("linkDeviceWithUser", account.toSimpleString());

        CCRequest ccrequest = new CCDictRequestBuilder(_connectionManager).setBaseUrl(coreUrl).setController(reqController)
                .setDebugName(request)
                .setSessionRequired(true)
                .setFlags(2).build();
        _connectionManager.add(ccrequest);
    }
    // endregion

    // region unlink
    public void unlinkDeviceWithUser(@NonNull String mail, @Nullable String password, @NonNull Callback<Void> callback)
    {
        Account account = new Account(mail, password);
        unlinkDeviceWithUser(account, callback);
    }

    public void unlinkDeviceWithUser(@NonNull String mail, @Nullable String password, @NonNull Account.ConnectionType connectionType, @NonNull Callback<Void> callback)
    {
        Account account = new Account(mail, password, connectionType);
        unlinkDeviceWithUser(account, callback);
    }

    public void unlinkDeviceWithUser(@NonNull final Account account, @NonNull final Callback<Void> callback)
    {
        CCDictRequestBuilder.Controller reqController = new CCDictRequestBuilder.Controller()
        {

            @Override
            public Map<String, Object> buildData()
            {
                // The payload matches linkDeviceWithUser; only the service differs.
                Map<String, Object> data = getDefaultDataToEncrypt();
                data.put("email", account.getMail());
                if (!TextUtils.isEmpty(account.getPassword()))
                {
                    data.put("password", account.getPassword());
                }
                data.put("connectionType", account.getConnectionType().getKey());
                String d = encodeStringWithInfo(data);
                Map<String, Object> dataCo = getDefaultDataMap(CCService.ACCOUNT_UNLINK);
                dataCo.put("data", d);
                return dataCo;
            }

            @Override
            public void onResponse(int tag, Map<String, Object> response)
            {
                // New account.
                _connectionManager.getUserData().reset();
                // After the reset, a "token" string in the response becomes the new session token
                // and is saved; with no token, this method makes no save call after the reset.
                String newSessionToken = CollectionsUtils.optStringFromMap(response, "token", null);
                if (newSessionToken != null)
                {
                    _connectionManager.getUserData().setSessionToken(newSessionToken);
                    _connectionManager.getUserData().save();
                }

                callback.callback(null, tag, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int tag, ConnectionError error)
            {
                handleError(error);
                callback.callback(null, tag, error);
            }
        };

        String coreUrl = _connectionManager.getCertificate().getCoreUrl();
        String request = join("unlinkDeviceWithUser", account.toSimpleString());

        CCRequest ccRequest = new CCDictRequestBuilder(_connectionManager).setBaseUrl(coreUrl)
                .setController(reqController)
                .setDebugName(request)
                .setSessionRequired(true)
                .setFlags(2).build();
        _connectionManager.add(ccRequest);

    }
    // endregion

    // region meta
    public void requestAccountMetadata(final Callback<Void> callback)
    {
        // Sends only the default data; the response's "data" string is taken as the account
        // metadata.
        CCDictRequestBuilder.Controller reqController = new CCDictRequestBuilder.Controller()
        {
            @Override
            public Map<String, Object> buildData()
            {
                Map<String, Object> data = getDefaultDataToEncrypt();
                String d = encodeStringWithInfo(data);
                Map<String, Object> dataCo = getDefaultDataMap(CCService.ACCOUNT_METADATA);
                dataCo.put("data", d);
                return dataCo;

            }

            @Override
            public void onResponse(int tag, Map<String, Object> response)
            {
                // A missing or non-string "data" leaves the stored account unchanged; otherwise
                // the current account from user data is rebuilt with the new metadata and saved.
                String newMetadata = CollectionsUtils.optStringFromMap(response, "data", null);
                if (newMetadata != null)
                {
                    Account acc = new Account.Builder()
                            .setAccount(_connectionManager.getUserData().getAccount())
                            .setMetadata(newMetadata)
                            .build();
                    _connectionManager.getUserData().setAccount(acc);
                    _connectionManager.getUserData().save();
                }

                callback.callback(null, tag, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int tag, ConnectionError error)
            {
                handleError(error);
                callback.callback(null, tag, error);
            }
        };

        String coreUrl = _connectionManager.getCertificate().getCoreUrl();
        String request = join("requestAccountMetadata");

        CCRequest ccrequest = new CCDictRequestBuilder(_connectionManager).setBaseUrl(coreUrl)
                .setController(reqController)
                .setDebugName(request)
                .setSessionRequired(true)
                .setFlags(2).build();
        _connectionManager.add(ccrequest);
    }

    public void updateRights(@NonNull final Callback<Void> callback)
    {
        // Sends RIGHTS_UPDATE with only the default data and ignores the response body; no local
        // state changes here.
        CCDictRequestBuilder.Controller reqController = new CCDictRequestBuilder.Controller()
        {
            @Override
            public Map<String, Object> buildData()
            {
                Map<String, Object> data = getDefaultDataToEncrypt();
                String d = encodeStringWithInfo(data);
                Map<String, Object> dataConnection = getDefaultDataMap(CCService.RIGHTS_UPDATE);
                dataConnection.put("data", d);
                return dataConnection;

            }

            @Override
            public void onResponse(int tag, Map<String, Object> response)
            {
                callback.callback(null, tag, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int tag, ConnectionError error)
            {
                handleError(error);
                callback.callback(null, tag, error);
            }
        };

        String coreUrl = _connectionManager.getCertificate().getCoreUrl();
        String request = join("updateRights");

        CCRequest ccrequest = new CCDictRequestBuilder(_connectionManager).setBaseUrl(coreUrl).setController(reqController)
                .setDebugName(request)
                .setSessionRequired(true)
                .setFlags(2).build();
        _connectionManager.add(ccrequest);
    }
    // endregion

    // region reset
    public void resetUserPassword(final String mail, @NonNull final Callback<Void> callback)
    {
        // No debug name is set here, and onError does not call handleError, so errors go only to
        // the callback.
        CCDictRequestBuilder.Controller reqController = new CCDictRequestBuilder.Controller()
        {
            @Override
            public Map<String, Object> buildData()
            {
                Map<String, Object> data = getDefaultDataToEncrypt();
                // The mail goes into the payload without any check.
                data.put("email", mail);
                String d = encodeStringWithInfo(data);
                Map<String, Object> dataCo = getDefaultDataMap(CCService.ACCOUNT_RESET_PASSWORD);
                dataCo.put("data", d);
                return dataCo;
            }

            @Override
            public void onResponse(int tag, Map<String, Object> response)
            {
                callback.callback(null, tag, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int tag, ConnectionError error)
            {
                callback.callback(null, tag, error);
            }
        };

        String coreUrl = _connectionManager.getCertificate().getCoreUrl();

        CCRequest ccrequest = new CCDictRequestBuilder(_connectionManager).setBaseUrl(coreUrl).setController(reqController)
                .setSessionRequired(true)
                .setFlags(2).build();
        _connectionManager.add(ccrequest);
    }
    // endregion


}
