package com.ralvavan.dp.kioskwidgets.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Notified by the {@link AccountController} of the account changes.
 */
public interface AccountControllerListener {

    /**
     * @param accountActionListener the controller to call for the account actions, null when the listener is removed
     */
    void addAccountActionListener(AccountActionListener accountActionListener);

    void onAccountLinked(String accountName, ConnectionError connectionError);

    void onAccountUnlinked(ConnectionError connectionError);
}
