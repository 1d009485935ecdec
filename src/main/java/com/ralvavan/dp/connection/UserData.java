/*
 * Keeps the signed-in account, session token, subscribed product IDs and a persistence flag for
 * the connection layer, backed by a private SharedPreferences file. The package-private
 * constructor loads everything at once, and the stored flag decides whether saved values are read
 * back or a blank state is used. Credentials pass through CipherUtils under the V2 keys, and
 * loadAccount first runs a one-time migration of the older keys. Changes made through the setters
 * stay in memory until save() writes all fields in one commit; reset() clears the session data and
 * saves straight away.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.framework.utils.security.CipherUtils;
import com.ralvavan.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * DO NOT USE THIS CLASS ALONE
 */
public final class UserData {

    private static final String TAG = "UserData";

    private static final String ACCOUNT_PREF = "AccountPref";
    private static final String USER_KEY = "UserMailKey";
    private static final String USER_KEY_V2 = "UserMailKeyV2";
    private static final String PASSWORD_KEY = "PasswordKey";
    private static final String PASSWORD_KEY_V2 = "PasswordKeyV2";
    private static final String USER_CONNECTION_TYPE_KEY = "ConnectionType";
    private static final String USER_METADATA_KEY = "Metadatas";
    private static final String USER_TOKEN_KEY = "UserSessionToken";
    private static final String SUBSCRIBED_TITLES_KEY = "SubscribedTitlesKey";
    private static final String USER_PERSISTENT_KEY = "RememberUserDatas";

    /**
     * Private preference file named by ACCOUNT_PREF; every read and write in this class goes
     * through it.
     */
    private final SharedPreferences     _prefs;

    private Account                     _account;
    private String                      _sessionToken   = "";
    /**
     * Product IDs whose subscription is known to be valid; read from a JSON array in the
     * preferences and written back in the same form by save().
     */
    private List<String>                _subscribedProducts = new ArrayList<>();
    private boolean                     _isPersistent;

    UserData(@NonNull final Context applicationContext) {
        _prefs = applicationContext.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
        load();
    }

    private void load() {
        // A missing flag counts as persistent, so a fresh install still reads back any stored
        // values.
        _isPersistent = _prefs.getBoolean(USER_PERSISTENT_KEY, true);
        if (_isPersistent) {
            loadAccount();
            _sessionToken = _prefs.getString(USER_TOKEN_KEY, "");
            loadUserSubscriptions();
        } else {
            // When not persistent, stored values are ignored even if present: the account is blank
            // with the AvePublishingType connection type, and nothing else is read.
            _account = new Account("", "", Account.ConnectionType.AvePublishingType, "");
            _sessionToken = "";
            _subscribedProducts.clear();
        }
    }

    private void migrateNonCryptedCredentials(@NonNull SharedPreferences sharedPrefs) {
        // The V2 email entry marks the migration as done; once it is written, later loads skip
        // this block.
        if (!sharedPrefs.contains(USER_KEY_V2)) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            String email = null;
            String password = null;
            try {
                // First assumes the legacy entries were already encrypted.
                email = CipherUtils.loadEncyptedSharedPrefString(sharedPrefs, USER_KEY);
                password = CipherUtils.loadEncyptedSharedPrefString(sharedPrefs, PASSWORD_KEY);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Empty results, or an email that fails the platform email pattern, mean decryption
            // did not give real credentials, so the legacy entries are read again as plain text.
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                email = sharedPrefs.getString(USER_KEY, "");
                password = sharedPrefs.getString(PASSWORD_KEY, "");
            }

            try {
                // Re-encrypts under the V2 keys; with no legacy data this stores empty strings,
                // which still marks the migration as done.
                CipherUtils.storeEncyptedSharedPrefString(editor, USER_KEY_V2, email);
                CipherUtils.storeEncyptedSharedPrefString(editor, PASSWORD_KEY_V2, password);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // The legacy entries are removed through the same editor, so the new entries and the
            // removals are written by the single commit below.
            if (sharedPrefs.contains(USER_KEY)) {
                editor.remove(USER_KEY);
            }

            if (sharedPrefs.contains(PASSWORD_KEY)) {
                editor.remove(PASSWORD_KEY);
            }

            editor.commit();
        }
    }

    private void loadAccount() {
        // Must run before the reads below, which only look at the V2 keys.
        migrateNonCryptedCredentials(_prefs);

        String email = "";
        String password = "";

        try {
            email = CipherUtils.loadEncyptedSharedPrefString(_prefs, USER_KEY_V2);
            password = CipherUtils.loadEncyptedSharedPrefString(_prefs, PASSWORD_KEY_V2);
        }
        catch (Exception e) {
            // If decryption throws, whichever of email or password was not yet read stays empty,
            // and the account is still built.
            Log.e(TAG, "Error while loading account", e);
        }

        final String connectionTypeStr = _prefs.getString(USER_CONNECTION_TYPE_KEY, "");

        final Account.ConnectionType connectionType = Account.ConnectionType.fromKey(connectionTypeStr);

        final String metadata = _prefs.getString(USER_METADATA_KEY, "");

        _account = new Account(email, password, connectionType, metadata);
    }

    private void loadUserSubscriptions() {
        // The null default tells an absent key apart from an empty array; when the key is absent,
        // the in-memory list keeps its contents.
        final String subscriptionsJSON = _prefs.getString(SUBSCRIBED_TITLES_KEY, null);
        if(subscriptionsJSON != null) {
            List<String> productsId = JSONUtils.createListFromJsonArray(subscriptionsJSON);
            // Cleared before adding so that a reload does not duplicate IDs.
            _subscribedProducts.clear();
            _subscribedProducts.addAll(productsId);
        }
    }

    /**
     * Writes all fields even when the flag is off; load() then ignores them until persistence is
     * turned back on. commit() writes synchronously.
     */
    public final void save() {
        final SharedPreferences.Editor edit = _prefs.edit();

        // Account
        saveAccount(edit);

        // Session
        edit.putString(USER_TOKEN_KEY, _sessionToken);
        edit.putBoolean(USER_PERSISTENT_KEY, _isPersistent);

        // Subscriptions
        edit.putString(SUBSCRIBED_TITLES_KEY, new JSONArray(_subscribedProducts).toString());

        edit.commit();
    }

    private void saveAccount(@NonNull SharedPreferences.Editor editor) {
        String mail = _account.getMail();
        String password = _account.getPassword();

        try {
            // A null mail or password is stored as an empty string.
            CipherUtils.storeEncyptedSharedPrefString(editor, USER_KEY_V2, mail == null ? "" : mail);
            CipherUtils.storeEncyptedSharedPrefString(editor, PASSWORD_KEY_V2, password == null ? "" : password);
        }
        catch (Exception e) {
            Log.e(TAG, "Error while saving account", e);
        }

        editor.putString(USER_CONNECTION_TYPE_KEY, _account.getConnectionType().getKey());
        editor.putString(USER_METADATA_KEY, _account.getMetadata());
    }

    final void reset() {
        // The persistence flag is not touched, so save() writes it back unchanged.
        _account = new Account();
        _sessionToken = "";
        _subscribedProducts.clear();
        save();
    }

    /**
     * This value is kept when the user data is reset; switching to persistent saves immediately.
     * @param isPersistent save session or not
     */
    public void setPersistent(boolean isPersistent) {
        // Only a change of value does anything. Turning persistence off writes nothing until the
        // next save(), so a reload before then still sees the old flag.
        if(_isPersistent != isPersistent) {
            _isPersistent = isPersistent;

            if(isPersistent) {
                save();
            }
        }
    }

    public boolean isPersistent() {
        return _isPersistent;
    }

    public final boolean isLinked() {
        // Linked status is whatever Account.isValid() reports for the current account.
        return _account.isValid();
    }

    final void setAccount(@NonNull Account account) {
        _account = account;
    }

    public final Account getAccount() {
        return _account;
    }

    public String getSessionToken() {
        return _sessionToken;
    }

    void setSessionToken(final String sessionToken) {
        _sessionToken = sessionToken;
    }

    public void setSubscriptionValid(String productSKU, boolean isValid) {
        // A valid SKU that is already present is not added twice. Passing false clears the whole
        // list, not only productSKU.
        if (isValid && !_subscribedProducts.contains(productSKU)) {
            _subscribedProducts.add(productSKU);
        } else if(!isValid) {
            _subscribedProducts.clear();
        }
    }

    public boolean isSubscriptionValid(String productSKU) {
        return _subscribedProducts.contains(productSKU);
    }

    public List<String> getSubscribedProducts() {
        // Returns the live list, so changes made by callers alter this object's state and are
        // written by the next save().
        return _subscribedProducts;
    }

    @Override
    public String toString() {
        return "UserData{" +
                "_account={" + _account +
                "}, _sessionToken='" + _sessionToken + '\'' +
                ", _subscribedProducts=" + _subscribedProducts +
                ", _isPersistent=" + _isPersistent +
                '}';
    }
}
