/*
 * Marks card elements; it adds nothing to StoreElementInterface.
 */
package com.ralvavan.storekit.entity.interfaces;

public interface StoreElementCardInterface extends StoreElementInterface {
}
