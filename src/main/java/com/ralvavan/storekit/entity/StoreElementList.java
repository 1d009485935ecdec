/*
 * A list-rendered element with only the common fields, stored in its own table.
 */
package com.ralvavan.storekit.entity;

import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.storekit.entity.interfaces.StoreElementListInterface;

@DatabaseTable(tableName = "store_element_list")
public class StoreElementList extends StoreElement implements StoreElementListInterface {
}
