/*
 * Builds a store model from a raw server map in its constructor. Strings fall back to null and
 * both flags to false. Each entry of "elements" becomes a StoreElementInfo built with the given
 * Context, kept in the server's order. Getters only return the stored values.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A store model (a store page) as the server sends it, with its elements ("elements").
 */
public class StoreModelInfo
{
    private final String _id;
    private final String _key;
    private final String _displayName;
    private final String _locale;
    private final boolean _default;
    private final boolean _hasLocalisationsSwitch;
    private final List<StoreElementInfo> _storeElementInfoList = new ArrayList<>();

    /**
     * The Context is only used here to build the elements.
     */
    public StoreModelInfo(Context context, Map<String, Object> info)
    {
        _id = CollectionsUtils.optStringFromMap(info, "id", null);
        _key = CollectionsUtils.optStringFromMap(info, "key", null);
        _displayName = CollectionsUtils.optStringFromMap(info, "displayName", null);
        _locale = CollectionsUtils.optStringFromMap(info, "locale", null);
        _default = CollectionsUtils.optBooleanFromMap(info, "default", false);
        _hasLocalisationsSwitch = CollectionsUtils.optBooleanFromMap(info, "hasLocalisationsSwitch", false);
        for (HashMap<String, Object> element : CollectionsUtils.optHashMapListFromMap(info, "elements", new ArrayList<HashMap<String, Object>>()))
        {
            // The empty braces create an anonymous subclass of StoreElementInfo for each element
            // rather than a plain instance.
            _storeElementInfoList.add(new StoreElementInfo(context, element)
            {
            });
        }
    }

    public String getId()
    {
        return _id;
    }

    public String getKey()
    {
        return _key;
    }

    public String getDisplayName()
    {
        return _displayName;
    }

    public String getLocale()
    {
        return _locale;
    }

    public boolean getDefault()
    {
        return _default;
    }

    public boolean hasLocalisationsSwitch()
    {
        return _hasLocalisationsSwitch;
    }

    /**
     * Returns the list filled by the constructor, not a copy.
     */
    public List<StoreElementInfo> getStoreElementInfoList()
    {
        return _storeElementInfoList;
    }
}
