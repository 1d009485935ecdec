package com.ralvavan.storekit.dao.interfaces;

import com.ralvavan.storekit.entity.StoreElement;

import java.util.List;

/**
 * Table of one kind of store element.
 */
public interface StoreElementDaoInterface {

    List<StoreElement> queryStoreElements(String storeModelId);

    void deleteStoreElements(String storeModelId);
}
