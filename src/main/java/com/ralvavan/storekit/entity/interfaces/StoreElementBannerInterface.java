/*
 * Marks banner elements; it adds nothing to StoreElementInterface.
 */
package com.ralvavan.storekit.entity.interfaces;

public interface StoreElementBannerInterface extends StoreElementInterface {
}
