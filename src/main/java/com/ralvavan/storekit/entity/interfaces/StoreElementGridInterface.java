/*
 * Marks grid elements; it adds nothing to StoreElementInterface.
 */
package com.ralvavan.storekit.entity.interfaces;

public interface StoreElementGridInterface extends StoreElementInterface {
}
