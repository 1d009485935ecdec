/*
 * Builds a title from a raw server map, all in the constructor. Top-level keys give the id, name,
 * description and metadata, and a nested "resources" map gives the icon id and the header image
 * ids. Each entry of "products" becomes a ProductInfo, kept in the server's order. Getters only
 * return the stored values.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A title (a publication, identified by its bundle id) as the server sends it, with its products.
 */
public class TitleInfo
{
    private final String _id;
    private final String _name;
    private final String _description;
    private final Map<String, Object> _metadata;
    private final List<ProductInfo> _products = new ArrayList<>();
    private final String _iconId;
    private final List<String> _headerImages;

    public TitleInfo(Map<String, Object> info)
    {
        _id = CollectionsUtils.optStringFromMap(info, "id", null);
        _name = CollectionsUtils.optStringFromMap(info, "name", null);
        _description = CollectionsUtils.optStringFromMap(info, "description", null);
        _metadata = CollectionsUtils.optHashMapFromMap(info, "metadata", new HashMap<String, Object>());
        // With no "resources" key, the empty fallback map makes the next two reads return their
        // own fallbacks, null and an empty list.
        Map<String, Object> resources = CollectionsUtils.optHashMapFromMap(info, "resources", new HashMap<String, Object>());
        _iconId = CollectionsUtils.optStringFromMap(resources, "iconId", null);
        _headerImages = CollectionsUtils.optStringListFromMap(resources, "headerImagesIds", new ArrayList<String>());
        for (HashMap<String, Object> product : CollectionsUtils.optHashMapListFromMap(info, "products", new ArrayList<HashMap<String, Object>>()))
        {
            _products.add(new ProductInfo(product));
        }
    }

    public String getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public String getDescription()
    {
        return _description;
    }

    public Map<String, Object> getMetadata()
    {
        return _metadata;
    }

    /**
     * Returns the list the constructor filled; changes made by a caller stay in this title.
     */
    public List<ProductInfo> getProducts()
    {
        return _products;
    }

    public String getIconId()
    {
        return _iconId;
    }

    public List<String> getHeaderImages()
    {
        return _headerImages;
    }
}
