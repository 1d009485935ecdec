package com.ralvavan.afdptemplatemodule.account.view.listener;

public interface AccountListener
{
    /**
     * Launched when a login is successful
     */
    void onAccountLinked();

    /**
     * Launched when the logout is successful
     */
    void onAccountUnlinked();

    /**
     * Launched when an account is created
     */
    void onAccountCreated();

    /**
     * Launched to display a message to the user
     *
     * @param displayedMsg
     * @param clickDisabled
     */
    void onDisplayMessageToLoginView(String displayedMsg, boolean clickDisabled);
}
