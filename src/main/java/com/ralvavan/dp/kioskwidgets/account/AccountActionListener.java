package com.ralvavan.dp.kioskwidgets.account;

/**
 * Actions the account views ask of the account controller.
 */
public interface AccountActionListener {

    void onLinkAccount(String password, String login, boolean checkMailFormat);

    void onUnlinkAccount();
}
