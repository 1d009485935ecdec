package com.ralvavan.storekit.entity;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A pager of featured items.
 */
@DatabaseTable(tableName = "store_element_pager")
public class StoreElementPager extends StoreElement {
}
