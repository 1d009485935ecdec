/*
 * A card-rendered element with only the common fields, stored in its own table.
 */
package com.ralvavan.storekit.entity;

import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.storekit.entity.interfaces.StoreElementCardInterface;

@DatabaseTable(tableName = "store_element_card")
public class StoreElementCard extends StoreElement implements StoreElementCardInterface {
}
