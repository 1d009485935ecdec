/*
 * Maps one row that links a title to a category and keeps the title's position in that category.
 * The row id is built from the two linked ids, so a given category and title always get the same
 * key. The empty constructor is there for ORMLite to fill the rows it reads back.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Database link between a category and one of its titles, with the title's place in the category.
 */
@DatabaseTable(tableName = CategoryTitle.DB_TABLE_NAME)
public class CategoryTitle implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "CategoryTitle";

    public static final String ID_FIELD_NAME = "id";
    public static final String TITLE_ID_FIELD_NAME = "titleId";
    public static final String CATEGORY_ID_FIELD_NAME = "categoryId";
    public static final String ORDER_FIELD_NAME = "titleOrder";

    @DatabaseField(id = true, columnName = ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = TITLE_ID_FIELD_NAME, index = true, foreign = true)
    protected Title _title;

    @DatabaseField(columnName = CATEGORY_ID_FIELD_NAME, index = true, foreign = true)
    protected Category _category;

    @DatabaseField(columnName = ORDER_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _order;

    public CategoryTitle() {
    }

    public CategoryTitle(Title title, Category category, int order) {
        _title = title;
        _category = category;
        _order = order;
        // The id is the category id, an underscore, then the title id, so category "c1" and title
        // "t9" give "c1_t9". Both objects must be non-null, or getId() throws.
        _id = category.getId() + "_" + title.getId();
    }

    public Title getTitle() {
        return _title;
    }

    public Category getCategory() {
        return _category;
    }

    public int getOrder() {
        return _order;
    }
}
