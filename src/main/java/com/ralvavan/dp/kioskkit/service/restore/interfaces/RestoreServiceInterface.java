package com.ralvavan.dp.kioskkit.service.restore.interfaces;

/**
 * Service the restore presentation holds; restoring purchases goes through KioskKitController.
 */
public interface RestoreServiceInterface {
}
