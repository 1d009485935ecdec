package com.ralvavan.storekit.dao.interfaces;

/**
 * Table of the container (subscription) store elements, whose children are in the other tables.
 */
public interface StoreElementSubscriptionDaoInterface extends StoreElementDaoInterface {
}
