package com.ralvavan.storekit.entity.comparator;

import com.ralvavan.storekit.entity.StoreElement;

import java.util.Comparator;

/**
 * Orders the store elements as the store model page lists them.
 */
public class StoreElementComparator implements Comparator<StoreElement> {

    @Override
    public int compare(StoreElement first, StoreElement second) {
        return first.getOrder() < second.getOrder() ? -1 : (first.getOrder() == second.getOrder() ? 0 : 1);
    }
}
