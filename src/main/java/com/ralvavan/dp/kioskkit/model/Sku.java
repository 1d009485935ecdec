/*
 * Stores a store SKU row keyed by the store product id, with a price that is set after the SKU is
 * built. Equality and hashing use only the product id.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Database model of a store SKU: the store's product id and the price the store gave for it.
 */
@DatabaseTable(tableName = Sku.DB_TABLE_NAME)
public class Sku implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "Sku";

    public static final String PRODUCT_ID_FIELD_NAME = "productId";
    public static final String PRICE_FIELD_NAME = "price";

    @DatabaseField(id = true, columnName = PRODUCT_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _productId;

    @DatabaseField(columnName = PRICE_FIELD_NAME, dataType = DataType.STRING)
    protected String _price;

    public Sku() {
    }

    public String getProductId() {
        return _productId;
    }

    public String getPrice() {
        return _price;
    }

    public void setPrice(String price) {
        this._price = price;
    }

    @Override
    public int hashCode() {
        return _productId != null ? _productId.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        // Price is ignored, so two SKUs with the same product id and different prices are equal.
        // Product relies on this to keep a known price.
        return o instanceof Sku && _productId != null && _productId.equals(((Sku) o).getProductId());
    }

    /**
     * Sets only the product id; the price stays null until setPrice is called.
     */
    public static class Builder {

        private final Sku _sku;

        public Builder(String productId) {
            _sku = new Sku();
            _sku._productId = productId;
        }

        /**
         * Returns the same instance on every call.
         */
        public Sku build() {
            return _sku;
        }
    }
}
