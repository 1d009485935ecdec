/*
 * Argument-less callback for when a push-notification request completes.
 */
package com.ralvavan.dp.kioskkit.listener;

public interface KioskKitPushNotificationsRequestProgressingListener
{
    void onPushNotificationsRequestProgressingCompleted();
}
