/*
 * A grid-rendered element with only the common fields, stored in its own table.
 */
package com.ralvavan.storekit.entity;

import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.storekit.entity.interfaces.StoreElementGridInterface;

@DatabaseTable(tableName = "store_element_grid")
public class StoreElementGrid extends StoreElement implements StoreElementGridInterface {
}
