/*
 * Parses the top-level search response, building one SearchHit per element of "hits" in array
 * order.
 */
package com.ralvavan.dp.connection.model.search;

import com.ralvavan.dp.connection.exception.ParseException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResponse
{
    private static final String TAG = "SearchResponse";

    private boolean _timeOut;
    private int _totalHits;
    private double _maxScore;
    private List<SearchHit> _hits = new ArrayList<>();
    private int _took;

    /**
     * timed_out, total_hits and hits are required. A single malformed hit fails the whole response
     * with ParseException instead of being skipped.
     */
    public SearchResponse(JSONObject jsonObject) throws ParseException
    {
        try
        {
            _timeOut = jsonObject.getBoolean("timed_out");
            _totalHits = jsonObject.getInt("total_hits");

            // isNull is true both for an absent key and for a JSON null, so either case yields a
            // max score of 0.
            if(!jsonObject.isNull("max_score"))
            {
                _maxScore = jsonObject.getDouble("max_score");
            }
            else
            {
                _maxScore = 0;
            }

            JSONArray hitsArray = jsonObject.getJSONArray("hits");
            for(int i=0;i< hitsArray.length();i++)
            {
                _hits.add(new SearchHit(hitsArray.getJSONObject(i)));
            }
        }
        catch (JSONException e)
        {
            throw new ParseException("Malformed JSON", e);
        }

        // Read after the try block, so a missing or unparsable "took" never fails parsing and
        // yields -1 instead.
        _took = jsonObject.optInt("took", -1);
    }

    public int getElapsedTime() {
        return _took;
    }

    public boolean isTimeOut() {
        return _timeOut;
    }

    public int getTotalHits() {
        return _totalHits;
    }

    public double getMaxScore() {
        return _maxScore;
    }

    public List<SearchHit> getHits() {
        return _hits;
    }
}
