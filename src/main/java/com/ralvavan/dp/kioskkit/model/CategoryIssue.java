/*
 * Maps one row of the CategoryIssue join table, which links an Issue to a Category with an order
 * value; both links are foreign columns that hold ids.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Database link between a category and one of its issues, with the issue's place in the category.
 */
@DatabaseTable(tableName = CategoryIssue.DB_TABLE_NAME)
public class CategoryIssue implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "CategoryIssue";

    public static final String ID_FIELD_NAME = "id";
    public static final String ISSUE_ID_FIELD_NAME = "issueId";
    public static final String CATEGORY_ID_FIELD_NAME = "categoryId";
    public static final String ORDER_FIELD_NAME = "issueOrder";

    @DatabaseField(id = true, columnName = ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = ISSUE_ID_FIELD_NAME, index = true, foreign = true)
    protected Issue _issue;

    @DatabaseField(columnName = CATEGORY_ID_FIELD_NAME, index = true, foreign = true)
    protected Category _category;

    @DatabaseField(columnName = ORDER_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _order;

    /**
     * ORMLite needs this no-argument constructor to build the rows it reads.
     */
    public CategoryIssue() {
    }

    /**
     * The id joins the category and issue ids, so category news and issue 42 give news_42, and
     * linking the same pair again yields the same primary key. Both arguments must be non-null,
     * since their getId is called.
     */
    public CategoryIssue(Issue issue, Category category, int order) {
        _issue = issue;
        _category = category;
        _order = order;
        _id = category.getId() + "_" + issue.getId();
    }

    public Issue getIssue() {
        return _issue;
    }

    public Category getCategory() {
        return _category;
    }

    public int getOrder() {
        return _order;
    }
}
