package com.ralvavan.dp.kioskkit.service.account.interfaces;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.listener.account.LookUpUserListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.model.Account;

/**
 * An interface that allows the management of an Account
 */
public interface AccountServiceInterface {

    /**
     * retrieves the email if it exists
     * @return the tested email or null
     */
    String getUserEmail();

    /**
     * retrieves the UserName
     *
     * @return the username of this account
     * null if there is none
     */
    String getUsername();

    /**
     * retrieves cryptedUserId if it exists
     *  @return the cryptedUserId or null
     */
    String getCryptedUserId();

    /**
     * Activate a device, linking it to the given identifiers
     * This method communicate with the server and cannot be called on the UI thread
     * @param username username of the user on the dp
     * @param password password of the user on the dp
     * @param listener listener that will be called on the linked result
     */
    void linkDeviceWithUser(String username, String password, OnAccountLinkedListener listener);

    /**
     * Activate a device, linking it to the given identifiers
     * This method communicate with the server and cannot be called on the UI thread
     * @param username username of the user on the dp
     * @param password password of the user on the dp
     * @param connectionType dp type defining a target
     * @param listener listener that will be called on the linked result
     */
    void linkDeviceWithUser(String username, String password, Account.ConnectionType connectionType, OnAccountLinkedListener listener);

    /**
     * Update user rights
     * This method communicate with the server and cannot be called on the UI thread
     * @param rightsAfterUpdate user rights
     * @param callback callback to return null or error
     */
    void updateUserRights(int rightsAfterUpdate, Callback<Void> callback);

    /**
     * Unlink a device with its account
     * This methode will reset The KioskKit and create a new Account
     */
    void unlinkDeviceWithUser(OnAccountUnlinkedListener listener);

    /**
     * Look for a user with the given username.
     * This method needs to be called only for DP V3 (KioskAnywhere). Otherwise LookUpUserListener will always return true.
     * This method communicate with the server and must be called out of the UI thread
     * @param username
     * @param listener to be notified of result
     */
    void lookUpUserAccount(String username, LookUpUserListener listener);

    /**
     * Look for a user with the given username.
     * This method needs to be called only for DP V3 (KioskAnywhere). Otherwise LookUpUserListener will always return true.
     * This method communicate with the server and must be called out of the UI thread
     * @param username
     * @param connectionType connectionType
     * @param listener to be notified of result
     */
    void lookUpUserAccount(String username, Account.ConnectionType connectionType, LookUpUserListener listener);

    /**
     * Tell whether or not this manager is linked to a User (unlocked)
     *
     * @return true if the manager is successfully linked to a user, else false
     */
    boolean isLinked();

    /**
     * Create a user account for the current scope
     * This method will be asynchronous
     * @param email user email
     * @param password user password
     * @param listener to be notified of result
     */
    void createAccount(String email, String password, OnAccountCreationListener listener);

}
