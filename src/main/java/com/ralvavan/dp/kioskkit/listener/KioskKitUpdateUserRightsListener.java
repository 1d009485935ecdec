/*
 * Callback reporting the outcome of a user-rights update as a single boolean.
 */
package com.ralvavan.dp.kioskkit.listener;

public interface KioskKitUpdateUserRightsListener
{
    void onUserRightsUpdated(boolean success);
}
