/*
 * Holds one category read from a server map of key to value: strings and counts are copied into
 * fields, and the image-id lists and metadata are converted to Gson trees so they can be read
 * later without a fixed shape. Fields are final and set only in the constructor, and the getters
 * return them as stored.
 */
package com.ralvavan.dp.connection.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.ralvavan.utils.CollectionsUtils;

import java.util.Map;

/**
 * A category as the server sends it.
 */
public class CategoryInfo
{
    private static final Gson GSON = new Gson();

    private final String _categoryId;
    private final String _name;
    private final String _description;
    private final String _headerText;
    private final String _typeOfItems;
    private final int _itemsCount;
    private final int _subcategoriesCount;
    private final JsonElement _headerImagesIds;
    private final JsonElement _imagesIds;
    private final JsonElement _metadata;

    public CategoryInfo(Map<String, Object> info)
    {
        _categoryId = CollectionsUtils.optStringFromMap(info, "id", null);
        _name = CollectionsUtils.optStringFromMap(info, "name", null);
        _description = CollectionsUtils.optStringFromMap(info, "description", null);
        _headerText = CollectionsUtils.optStringFromMap(info, "headerText", null);
        // Unlike the other strings, the item type defaults to an empty string rather than null, so
        // callers can compare it without a null check.
        _typeOfItems = CollectionsUtils.optStringFromMap(info, "typeOfItems", "");
        // Missing counts fall back to 0.
        _itemsCount = CollectionsUtils.optIntFromMap(info, "itemsCount", 0);
        _subcategoriesCount = CollectionsUtils.optIntFromMap(info, "subcategoriesCount", 0);
        // Gson turns an absent key's null into JsonNull rather than null, so the three tree
        // getters never return null.
        _headerImagesIds = GSON.toJsonTree(info.get("headerImagesIds"));
        _imagesIds = GSON.toJsonTree(info.get("imagesIds"));
        _metadata = GSON.toJsonTree(info.get("metadata"));
    }

    public String getCategoryId()
    {
        return _categoryId;
    }

    public String getName()
    {
        return _name;
    }

    public String getDescription()
    {
        return _description;
    }

    public String getHeaderText()
    {
        return _headerText;
    }

    public String getTypeOfItems()
    {
        return _typeOfItems;
    }

    public int getItemsCount()
    {
        return _itemsCount;
    }

    public int getSubcategoriesCount()
    {
        return _subcategoriesCount;
    }

    public JsonElement getHeaderImagesIds()
    {
        return _headerImagesIds;
    }

    public JsonElement getImagesIds()
    {
        return _imagesIds;
    }

    public JsonElement getMetadata()
    {
        return _metadata;
    }
}
