/*
 * Argument-less callback for when the user's subscriptions have been updated.
 */
package com.ralvavan.dp.kioskkit.listener;

public interface KioskKitSubscriptionsListener
{
    void onSubscriptionsUpdated();
}
