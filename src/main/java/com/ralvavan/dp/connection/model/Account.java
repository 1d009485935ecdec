/*
 * Models the credentials of one login: a mail, a password, a ConnectionType and an optional raw
 * metadata string. The ConnectionType enum maps type keys to values and flags the OAuth ones,
 * which isValid uses to accept an empty password. getCryptedMail hashes the mail together with the
 * type key, and getMetadataAsMap turns the metadata string into a map. Builder starts from the
 * same defaults as the no-argument constructor and can copy an existing Account before single
 * fields are overwritten.
 */
package com.ralvavan.dp.connection.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.crypto.MD5;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

    private static final String TAG = "Account";

    /**
     * Takes the mail as its first argument and the connection type key as its second;
     * getCryptedMail is its only user.
     */
    private static final String MAIL_FORMAT_STRING = "MAIL_SALT_PREFIX_PLACEHOLDER%s-%sMAIL_SALT_SUFFIX_PLACEHOLDER";

    public enum ConnectionType {
        AvePublishingType("avepublishing", false),
        FacebookType("facebook", true),
        ExternalType("external:", true);

        private String _key;
        private boolean _isOAuth;
        ConnectionType(String key, boolean isOAuth) {
            this._key = key;
            this._isOAuth = isOAuth;
        }

        public String getKey() {
            return _key;
        }

        public boolean isOAuth() { return _isOAuth; }

        /**
         * Compares the whole key ignoring case and falls back to AvePublishingType for anything
         * else, so "FACEBOOK" gives FacebookType while "external:x" gives AvePublishingType. A
         * null key throws NullPointerException.
         */
        public static ConnectionType fromKey(String typeKey) {
            ConnectionType result = AvePublishingType;

            if (typeKey.equalsIgnoreCase(FacebookType.getKey())) {
                result = FacebookType;
            } else if (typeKey.equalsIgnoreCase(ExternalType.getKey())) {
                result = ExternalType;
            }

            return result;
        }

        /**
         * Is the given connection type an OAuth one ?
         * @deprecated
         */
        @Deprecated
        public static boolean isOAuth(ConnectionType type) {
            // Unlike the instance method, this accepts null and answers false for it.
            return type != null && type.isOAuth();
        }
    }

    private String _mail;
    private String _password;
    private ConnectionType _connectionType;
    private String _metadata;

    /**
     * Empty mail and password, AvePublishingType and null metadata, so such an account fails
     * isValid.
     */
    public Account() {
        this("", "");
    }

    public Account(String mail, String password) {
        this(mail, password, ConnectionType.AvePublishingType);
    }

    public Account(String mail, ConnectionType connectionType) {
        this(mail, "", connectionType);
    }

    public Account(String mail, String password, ConnectionType connectionType) {
        this(mail, password, connectionType, null);
    }

    public Account(String mail, String password, ConnectionType connectionType, String metadata) {

        _mail = mail;
        _password = password;
        _connectionType = connectionType;
        _metadata = metadata;
    }

    /////////////////////////////////////////////////////////////////////////////////
    //
    //
    //  Getters
    //
    //
    //////////////////////////////////////////////////////////////////////////////////

    public String getMail() {
        return _mail;
    }

    /**
     * Returns null when the mail or the type key is empty, otherwise the MD5 hash of the formatted
     * mail and key, so one mail under facebook and under avepublishing gives two different hashes.
     */
    public String getCryptedMail() {
        String type = _connectionType.getKey();
        String md5Login = null;
        if (!TextUtils.isEmpty(_mail) && !TextUtils.isEmpty(type)) {
            md5Login = MD5.getHashString(String.format(MAIL_FORMAT_STRING, _mail, type));
        }
        return md5Login;
    }

    public String getPassword() {
        return _password;
    }

    public ConnectionType getConnectionType() {
        return _connectionType;
    }

    @Nullable
    public String getMetadata() {
        return _metadata;
    }

    @NonNull
    Map<String, Object> getMetadataAsMap() {
        Map<String, Object> result = new HashMap<>();

        if (_metadata != null) {
            try {
                String resultString = unescapeJsonString(_metadata);
                result = JSONUtils.dictionaryWithJSONString(resultString);
            } catch (JSONException e) {
                Log.e(TAG, "Error while parsing metadata", e);
            }
        }

        return result;
    }
    /**
     * Embeds the raw text as the value of a wrapper object so the JSON parser resolves its
     * escapes, then reads that value back as a string; metadata stored as the quoted JSON string
     * "{\"a\":1}" comes back as {"a":1}. Text that is not a valid JSON value throws JSONException.
     */
    private static String unescapeJsonString(String string)  throws JSONException {
        // ensure it is a JSON string
        final String wrongString = "{ \"unparsed\":" + string + "}";

        final JSONObject root = new JSONObject(wrongString);
        return root.getString("unparsed");
    }

    /**
     * Is this account valid ?
     */
    public boolean isValid() {
        // A non-empty mail is required, and the password may be empty only for OAuth types, so a
        // facebook account with no password is valid while an avepublishing one is not.
        return !TextUtils.isEmpty(_mail) && (!TextUtils.isEmpty(_password) || _connectionType.isOAuth());
    }

    @Override
    public String toString() {
        return "mail: " + _mail + ", " + getHiddenPassword() + ", connectionType: " + _connectionType + ", metadata: " + _metadata;
    }

    public String toSimpleString() {
        return "[" + _mail + " " + getHiddenPassword() + " " + _connectionType + "]";
    }

    /**
     * Both string forms use this so the password itself is never printed, only whether one is set.
     */
    private String getHiddenPassword() {
        return TextUtils.isEmpty(_password) ? "noPassword" : "hasPassword";
    }


    /**
     * Fields start as the no-argument Account would, with metadata null until set.
     */
    public static class Builder {

        private String _mail;
        private String _password;
        private ConnectionType _connectionType;
        private String _metadata;

        public Builder() {
            _mail = "";
            _password = "";
            _connectionType = ConnectionType.AvePublishingType;
        }

        /**
         * Copies all four fields, replacing whatever earlier setters stored; later setters still
         * override them.
         */
        public Builder setAccount(@NonNull Account account) {
            this._mail = account.getMail();
            this._password = account.getPassword();
            this._connectionType = account.getConnectionType();
            this._metadata = account.getMetadata();
            return this;
        }

        public Builder setMail(@NonNull String mail) {
            _mail = mail;
            return this;
        }

        public Builder setPassword(@NonNull String password) {
            _password = password;
            return this;
        }

        public Builder setConnectionType(@NonNull ConnectionType connectionType) {
            _connectionType = connectionType;
            return this;
        }

        public Builder setMetadata(String metadata) {
            _metadata = metadata;
            return this;
        }

        public Account build(){
            return new Account(_mail, _password, _connectionType, _metadata);
        }
    }
}
