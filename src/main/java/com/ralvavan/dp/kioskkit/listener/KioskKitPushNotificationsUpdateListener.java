/*
 * Push-notification update outcome, with an argument-less success and a ConnectionError failure.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface KioskKitPushNotificationsUpdateListener
{
    void onPushNotificationsUpdateCompleted();
    void onPushNotificationsUpdateFailed(ConnectionError error);
}
