package com.ralvavan.dp.kioskkit.service.category.interfaces;

/**
 * Service the category manager and the category navigation hold; category requests go through
 * KioskKitController.
 */
public interface CategoryServiceInterface {
}
