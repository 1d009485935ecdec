/*
 * Push-notification subscription outcome: success takes no arguments, failure takes a
 * ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface KioskKitPushNotificationsSubscriptionListener
{
    void onPushNotificationsSubscriptionCompleted();
    void onPushNotificationsSubscriptionFailed(ConnectionError error);
}
