package com.ralvavan.storekit.entity.interfaces;

public interface StoreElementListInterface extends StoreElementInterface {

    /**
     * @return the number of items the list shows at most
     */
    int getLimit();
}
