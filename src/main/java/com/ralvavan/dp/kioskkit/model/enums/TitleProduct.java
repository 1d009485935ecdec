/*
 * Stores one row per title and product pair and holds both as foreign objects, so reading a row
 * also loads the linked title and product.
 */
package com.ralvavan.dp.kioskkit.model.enums;

import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Database link between a title and a product that sells it.
 */
@DatabaseTable(tableName = TitleProduct.DB_TABLE_NAME)
public class TitleProduct implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "TitleProduct";

    public static final String ID_FIELD_NAME = "id";
    public static final String TITLE_ID_FIELD_NAME = "titleId";
    public static final String PRODUCT_ID_FIELD_NAME = "productId";

    @DatabaseField(id = true, columnName = ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _id;

    /**
     * As a foreign field, only the title's id is kept in the column; foreignAutoRefresh loads the
     * rest of the title when a row is read.
     */
    @DatabaseField(columnName = TITLE_ID_FIELD_NAME, index = true, foreign = true, foreignAutoRefresh = true)
    protected Title _title;

    @DatabaseField(columnName = PRODUCT_ID_FIELD_NAME, index = true, foreign = true, foreignAutoRefresh = true)
    protected Product _product;

    public TitleProduct() {
    }

    public TitleProduct(Title title, Product product) {
        _title = title;
        _product = product;
        // The key is built from both ids, e.g. title "t1" and product "p9" give "t1_p9"; neither
        // argument may be null.
        _id = title.getId() + "_" + product.getId();
    }

    public Title getTitle() {
        return _title;
    }

    public Product getProduct() {
        return _product;
    }
}
