package com.ralvavan.dp.kioskwidgets.account;

import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.listener.account.OnResetPasswordListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;

import java.util.Map;

public interface AccountControllerInterface {

    /**
     * @see com.ralvavan.dp.kioskwidgets.account.AccountController#addAccountControllerListener(com.ralvavan.dp.kioskwidgets.account.AccountControllerListener)
     *
     * @param listener an AccountControllerListener
     */
    void addAccountControllerListener(AccountControllerListener listener);

    /**
     * @see com.ralvavan.dp.kioskwidgets.account.AccountController#removeAccountControllerListener(com.ralvavan.dp.kioskwidgets.account.AccountControllerListener)
     *
     * @param listener an AccountControllerListener
     */
    void removeAccountControllerListener(AccountControllerListener listener);

    /**
     * @see com.ralvavan.dp.kioskwidgets.account.AccountController#requestUpdateUserRights(com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener)
     *
     * @param kioskKitUpdateUserRightsListener a KioskKitUpdateUserRightsListener
     */
    void requestUpdateUserRights(KioskKitUpdateUserRightsListener kioskKitUpdateUserRightsListener);

    /**
     *
     * @param email The email address of the account
     * @param listener Listener to know if the system succeed
     */
    void resetPassword(final String email, final OnResetPasswordListener listener);

    /**
     * @see com.ralvavan.dp.kioskwidgets.account.AccountController#createAccount(String, String)
     *
     * @param email the email
     * @param password the password
     */
    void createAccount(final String email, final String password);

    /**
     * @see com.ralvavan.dp.kioskwidgets.account.AccountController#unlinkDeviceWithUser()
     */
    void unlinkDeviceWithUser();

    /**
     * @see com.ralvavan.dp.kioskwidgets.account.AccountController#linkDeviceWithUser(String, String, boolean)
     *
     * @param email The email to use
     * @param password The password to use
     * @param checkMailFormat Check if the email's format is valid
     */
    void linkDeviceWithUser(final String email, final String password, boolean checkMailFormat);

    /**
     * @see com.ralvavan.dp.kioskwidgets.account.AccountController#linkDeviceWithUser(String, String)
     *
     * @param email The email to use
     * @param password The password to use
     */
    void linkDeviceWithUser(final String email, final String password);

    /**
     * @see com.ralvavan.dp.kioskwidgets.account.AccountController#linkOrCreateAccount(String, String, boolean)
     *
     * @param email the email
     * @param password the password
     * @param checkMailFormat Do we must check the mail format
     */
    void linkOrCreateAccount(final String email, final String password, boolean checkMailFormat);

    /**
     * @see com.ralvavan.dp.kioskwidgets.account.AccountController#promptUnlink()
     */
    void promptUnlink();

    /**
     * @see com.ralvavan.dp.kioskwidgets.account.AccountController#createAccountWithNoPreviousDialog(String, String, boolean)
     *
     * @param email the email
     * @param password the password
     * @param checkMailFormat Do we must check the mail format
     */
    void createAccountWithNoPreviousDialog(final String email, final String password, boolean checkMailFormat);

    /**
     * @see com.ralvavan.dp.kioskwidgets.account.AccountController#createAccountWithNoPreviousDialog(String, String, java.util.Map, boolean)
     *
     * @param email the email
     * @param password the password
     * @param metaDatas the metadata used
     * @param checkMailFormat Do we must check the mail format
     */
    void createAccountWithNoPreviousDialog(final String email, final String password, final Map<String, Object> metaDatas, boolean checkMailFormat);

    /**
     * @see com.ralvavan.dp.kioskwidgets.account.AccountController#setKioskDialogListener(com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener)
     *
     * @param kioskDialogListener KioskDialogListener to set
     */
    void setKioskDialogListener(KioskDialogListener kioskDialogListener);

    /**
     * @see com.ralvavan.dp.kioskwidgets.account.AccountController#setUserDataPersistent(boolean)
     *
     * @param rememberUserDatas true if the user data have to be kept offline
     */
    void setUserDataPersistent(boolean rememberUserDatas);

    /**
     * Indicates is the user is currently linked to his support account.
     *
     * @return true if an account is currently linked, false otherwise.
     */
    boolean isUserConnected();

    /**
     * @return
     *   the user name if he is currently linked to his account. null otherwise.
     */
    String getUsername();

    /**
     * @return
     *   the user email if he is currently linked to his account. null otherwise.
     */
    String getUserEmail();

    /**
     * @return
     *   email encrypted if the user is currently linked to his account. null otherwise.
     */
    String getCryptedUserId();

    /**
     * @see com.ralvavan.dp.kioskwidgets.account.AccountController#getUserData()
     *
     * @return the current user data
     */
    UserData getUserData();
}
