/*
 * Wraps one search result: its relevance score and the document it refers to, both of which are
 * required.
 */
package com.ralvavan.dp.connection.model.search;

import com.ralvavan.dp.connection.exception.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a hit resulting from the search query on the publisher server
 */
public class SearchHit
{
    private SearchDocument _document;
    private double _score;

    public SearchHit(JSONObject jsonObject) throws ParseException
    {
        try
        {
            _score = jsonObject.getDouble("score");
            // A ParseException from SearchDocument passes through unchanged, since only
            // JSONException is caught here.
            _document = new SearchDocument(jsonObject.getJSONObject("document"));
        }
        catch (JSONException e)
        {
            throw new ParseException("Malformed JSON", e);
        }
    }

    public double getScore()
    {
        return _score;
    }

    public SearchDocument getDocument()
    {
        return _document;
    }
}
