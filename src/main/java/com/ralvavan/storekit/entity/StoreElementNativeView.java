package com.ralvavan.storekit.entity;

import com.j256.ormlite.table.DatabaseTable;

/**
 * An element drawn by a native view of the app.
 */
@DatabaseTable(tableName = "store_element_native")
public class StoreElementNativeView extends StoreElement {
}
