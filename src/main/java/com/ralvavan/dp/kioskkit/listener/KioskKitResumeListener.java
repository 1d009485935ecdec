/*
 * The one callback here that returns a value: a boolean answer to the remote disconnection.
 */
package com.ralvavan.dp.kioskkit.listener;

public interface KioskKitResumeListener
{
    boolean onAccountRemotelyDisconnected();
}
