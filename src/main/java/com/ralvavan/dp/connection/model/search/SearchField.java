/*
 * A name and value pair for a search request. toJson builds the JSON object {"name": ..., "value":
 * ...} and toString gives the text name=value.
 */
package com.ralvavan.dp.connection.model.search;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A field the search engine matches: its name and the value searched for.
 */
public class SearchField
{
    private final String _name;
    private final String _value;

    public SearchField(String name, String value)
    {
        _name = name;
        _value = value;
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("name", _name);
            json.put("value", _value);
        }
        catch (JSONException e)
        {
            // Turns the checked JSONException into an unchecked one, so callers of toJson need no
            // try block.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString()
    {
        return _name + "=" + _value;
    }
}
