/*
 * Callback reporting with one boolean whether initialisation succeeded.
 */
package com.ralvavan.dp.kioskkit.listener;

public interface OnKioskKitInitializedListener
{
    void onKioskKitInitialized(boolean success);
}
