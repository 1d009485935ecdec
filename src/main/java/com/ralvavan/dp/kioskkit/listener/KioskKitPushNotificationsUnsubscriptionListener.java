/*
 * Push-notification unsubscription outcome: completion takes no arguments, while failure carries
 * the ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface KioskKitPushNotificationsUnsubscriptionListener
{
    void onPushNotificationsUnsubscriptionCompleted();
    void onPushNotificationsUnsubscriptionFailed(ConnectionError error);
}
