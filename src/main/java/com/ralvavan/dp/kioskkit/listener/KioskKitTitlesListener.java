/*
 * Callback for title updates that carries only the KioskKitController.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.kioskkit.KioskKitController;

public interface KioskKitTitlesListener
{
    void onTitlesUpdated(KioskKitController controller);
}
