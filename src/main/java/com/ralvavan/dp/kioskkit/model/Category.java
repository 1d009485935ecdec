/*
 * Maps one row of the Category table through ORMLite annotations, with public constants naming
 * each column. Scalar fields are stored as they are, while the two image-id lists and the metadata
 * are stored as JSON text that the getters decode with Gson on every call. Each category may point
 * to a parent Category, so categories can form a tree. Identity for equals and hashCode rests on
 * the id alone.
 */
package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Database model of a store category; its issues, titles or sub-categories hang on it through
 * CategoryIssue, CategoryTitle and categoryParentId. Image ids and metadata are kept as JSON text.
 */
@DatabaseTable(tableName = Category.DB_TABLE_NAME)
public class Category implements Serializable {

    /**
     * Changing this value makes previously serialised Category objects fail to deserialise with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "Category";

    public static final String ID_FIELD_NAME = "id";
    public static final String NAME_FIELD_NAME = "name";
    public static final String DESCRIPTION_FIELD_NAME = "description";
    public static final String HEADER_TEXT_FIELD_NAME = "headerText";
    public static final String HEADER_IMAGES_IDS_FIELD_NAME = "headerImagesIds";
    public static final String IMAGES_IDS_FIELD_NAME = "imagesIds";
    public static final String METADATA_FIELD_NAME = "metadata";
    public static final String ITEMS_COUNT_FIELD_NAME = "itemsCount";
    public static final String SUBCATEGORIES_COUNT_FIELD_NAME = "subcategoriesCount";
    public static final String TYPE_OF_ITEMS_FIELD_NAME = "typeOfItems";
    public static final String PARENT_ID_FIELD_NAME = "categoryParentId";

    /**
     * Primary key; CategoryIssue builds its own ids from this value, so it must be set before
     * issues are linked.
     */
    @DatabaseField(id = true, columnName = ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = NAME_FIELD_NAME, dataType = DataType.STRING)
    protected String _name;

    @DatabaseField(columnName = DESCRIPTION_FIELD_NAME, dataType = DataType.STRING)
    protected String _description;

    @DatabaseField(columnName = HEADER_TEXT_FIELD_NAME, dataType = DataType.STRING)
    protected String _headerText;

    /**
     * Holds a JSON array of strings; there is no getter for the raw text, only the decoded
     * getHeaderImagesIds, and the same holds for the images column below.
     */
    @DatabaseField(columnName = HEADER_IMAGES_IDS_FIELD_NAME, dataType = DataType.STRING)
    protected String _headerImagesIdsString;

    @DatabaseField(columnName = IMAGES_IDS_FIELD_NAME, dataType = DataType.STRING)
    protected String _imagesIdsString;

    /**
     * JSON object text, decoded on each read by getMetaDatas.
     */
    @DatabaseField(columnName = METADATA_FIELD_NAME, dataType = DataType.STRING)
    protected String _metaDatasString;

    @DatabaseField(columnName = ITEMS_COUNT_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _itemsCount;

    @DatabaseField(columnName = SUBCATEGORIES_COUNT_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _subcategoriesCount;

    /**
     * ENUM_STRING stores the constant's name as text, so renaming a CategoryTypeOfItems constant
     * stops rows saved under the old name from loading.
     */
    @DatabaseField(columnName = TYPE_OF_ITEMS_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected CategoryTypeOfItems _typeOfItems;

    /**
     * Foreign link: the column stores only the parent's id, and ORMLite fills a loaded parent with
     * just that id unless it is refreshed.
     */
    @DatabaseField(columnName = PARENT_ID_FIELD_NAME, index = true, foreign = true)
    protected Category _categoryParent;

    /**
     * ORMLite creates instances through this no-argument constructor before setting the fields.
     */
    public Category() {
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public String getHeaderText() {
        return _headerText;
    }

    public void setHeaderText(String headerText) {
        this._headerText = headerText;
    }

    public int getItemsCount() {
        return _itemsCount;
    }

    public void setItemsCount(int itemsCount) {
        this._itemsCount = itemsCount;
    }

    public int getSubcategoriesCount() {
        return _subcategoriesCount;
    }

    public void setSubcategoriesCount(int subcategoriesCount) {
        this._subcategoriesCount = subcategoriesCount;
    }

    public CategoryTypeOfItems getTypeOfItems() {
        return _typeOfItems;
    }

    public void setTypeOfItems(CategoryTypeOfItems typeOfItems) {
        this._typeOfItems = typeOfItems;
    }

    public Category getCategoryParent() {
        return _categoryParent;
    }

    public void setCategoryParent(Category categoryParent) {
        this._categoryParent = categoryParent;
    }

    public void setHeaderImagesIdsString(String headerImagesIdsString) {
        this._headerImagesIdsString = headerImagesIdsString;
    }

    public void setImagesIdsString(String imagesIdsString) {
        this._imagesIdsString = imagesIdsString;
    }

    public void setMetaDatasString(String metaDatasString) {
        this._metaDatasString = metaDatasString;
    }

    /**
     * Null text yields an empty list rather than null, so callers can iterate without checks; text
     * ["a","b"] yields a fresh two-element list, and changing that list does not alter the stored
     * text. Malformed JSON throws Gson's JsonSyntaxException.
     */
    public List<String> getHeaderImagesIds() {
        List<String> ids = _headerImagesIdsString != null ? new Gson().<List<String>>fromJson(_headerImagesIdsString, new TypeToken<List<String>>() {}.getType()) : null;
        return ids != null ? ids : new ArrayList<String>();
    }

    /**
     * Decodes the imagesIds column the same way as getHeaderImagesIds, with the same empty-list
     * fallback.
     */
    public List<String> getImagesIds() {
        List<String> ids = _imagesIdsString != null ? new Gson().<List<String>>fromJson(_imagesIdsString, new TypeToken<List<String>>() {}.getType()) : null;
        return ids != null ? ids : new ArrayList<String>();
    }

    /**
     * Gson turns JSON numbers inside an Object-typed map into Double, so {"rank":3} comes back
     * with rank as 3.0, and callers must cast each value. Null text gives an empty map.
     */
    public HashMap<String, Object> getMetaDatas() {
        HashMap<String, Object> metaDatas = _metaDatasString != null ? new Gson().<HashMap<String, Object>>fromJson(_metaDatasString, new TypeToken<HashMap<String, Object>>() {}.getType()) : null;
        return metaDatas != null ? metaDatas : new HashMap<String, Object>();
    }

    @Override
    public int hashCode() {
        // Adds the table name's hash to the id's; a null id contributes 0, so such a category
        // hashes to the table name's hash alone. Only the id is used, which keeps this in line
        // with equals.
        return DB_TABLE_NAME.hashCode() + (_id != null ? _id.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests only on a non-null id, so two objects with different names but the same
        // id count as one category in sets and maps.
        return o instanceof Category && _id != null && _id.equals(((Category) o).getId());
    }
}
