/*
 * Binds the generic store element DAO to the container table so it can be typed as the
 * subscription DAO interface; it adds no behaviour of its own.
 */
package com.ralvavan.storekit.dao;

import com.j256.ormlite.dao.Dao;
import com.ralvavan.storekit.dao.interfaces.StoreElementSubscriptionDaoInterface;
import com.ralvavan.storekit.entity.StoreElementContainer;

/**
 * Table of the subscription containers.
 */
public class StoreElementSubscriptionDao extends StoreElementDao<StoreElementContainer> implements StoreElementSubscriptionDaoInterface {

    StoreElementSubscriptionDao(Dao<StoreElementContainer, String> dao) {
        super(dao);
    }
}
