/*
 * Callback contract for account operations; every method receives the KioskKitController that ran
 * the operation, so one listener can serve several controllers.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import java.util.Map;

public interface KioskKitConnectionListener
{
    void onAccountCreated(KioskKitController controller, ConnectionError error);
    /**
     * onAccountFounded comes in two overloads, with and without a ConnectionError, and an
     * implementation has to provide both.
     */
    void onAccountFounded(KioskKitController controller, boolean founded);
    void onAccountFounded(KioskKitController controller, boolean founded, ConnectionError error);
    void onAccountLinked(KioskKitController controller, String login, ConnectionError error);
    void onAccountUnlinked(KioskKitController controller, ConnectionError error);
    void onAdvantageNumberTested(KioskKitController controller, ConnectionError error);
    void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError error);
    /**
     * The argument order differs here: the error comes before the Map of String details.
     */
    void onInformationsGot(KioskKitController controller, ConnectionError error, Map<String, String> informations);
}
