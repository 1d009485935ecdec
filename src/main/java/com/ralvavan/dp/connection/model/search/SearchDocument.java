/*
 * Parses one document object of a search response into fields exposed through getters. Only "id"
 * and "name" are required, and a failure reading either raises ParseException. Scalar fields fall
 * back to fixed defaults. Cover IDs, geolocation and keywords are parsed leniently, logging errors
 * instead of failing. After construction the cover ID and keyword lists are never null, while the
 * geolocation stays null when absent or malformed.
 */
package com.ralvavan.dp.connection.model.search;

import android.support.annotation.Nullable;
import android.util.Log;

import com.ralvavan.dp.connection.exception.ParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDocument
{
    private static final String TAG = "SearchDocument";

    private String _id;
    private String _name;
    private String _series;
    private String _credits;
    private String _type;
    private String _kind;
    private int _version;
    private String _publisher;
    private String _authors;
    private int _iconId;
    private String _description;
    private long _publicationDate;
    private List<String> _coverIds;
    private Map<String, Object> _metadata;
    private LatLng _geoLoc;
    private List<String> _keywords;

    /**
     * SearchHit calls this for the "document" object of each hit. ParseException is thrown only
     * when id or name is missing or null; every later field tolerates bad input.
     */
    public SearchDocument(JSONObject jsonObject) throws ParseException
    {
        try
        {
            _id = jsonObject.getString("id");
            _name = jsonObject.getString("name");
        }
        catch (JSONException e)
        {
            throw new ParseException("Malformed JSON", e);
        }

        // optional fields
        _series = jsonObject.optString("series", "");
        _credits = jsonObject.optString("credits", "");
        _type = jsonObject.optString("type", "");
        _kind = jsonObject.optString("kind", "");
        _version = jsonObject.optInt("version", 0);
        _publisher = jsonObject.optString("publisher", "");
        _authors = jsonObject.optString("authors", "");
        _iconId = jsonObject.optInt("icon_id", -1);
        _description = jsonObject.optString("description", "");
        _publicationDate = jsonObject.optLong("publication_date", 0);

        // parse the cover IDs
        _coverIds = new ArrayList<>();
        JSONArray coverIds = jsonObject.optJSONArray("cover_id");
        if (coverIds != null)
            for (int i = 0; i < coverIds.length(); i++)
            {
                try
                {
                    // toString turns numeric IDs into strings, so [12, "a7"] becomes ["12", "a7"].
                    // A failing element is logged and skipped while the loop continues with the
                    // rest.
                    _coverIds.add(coverIds.get(i).toString());
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "Error while parsing coverIds: ", e);
                }
            }

        // retrieve the geoloc
        JSONObject geoloc = jsonObject.optJSONObject("geoloc");
        if (geoloc != null)
            try
            {
                // Both lat and lon are needed. If either is missing, the error is logged and
                // _geoLoc stays null, which is why getGeoLoc is marked @Nullable.
                _geoLoc = new LatLng(geoloc.getDouble("lat"), geoloc.getDouble("lon"));
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Error while parsing geoloc: ", e);
            }

        // retrieve the keywords
        JSONArray keywords = jsonObject.optJSONArray("keywords");
        _keywords = new ArrayList<>();
        if (keywords != null)
            try
            {
                // The try wraps the whole loop rather than each element. The first failing keyword
                // therefore stops parsing, and only the keywords before it are kept.
                for (int i = 0; i < keywords.length(); i++)
                    _keywords.add(keywords.getString(i));
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Error while parsing keywords: ", e);
            }
    }

    public String getSeries() {
        return _series;
    }

    @Nullable public LatLng getGeoLoc() {
        return _geoLoc;
    }

    public List<String> getKeywords() {
        return _keywords;
    }

    public String getCredits() {
        return _credits;
    }

    public String getType() {
        return _type;
    }

    public String getKind() {
        return _kind;
    }

    public int getVersion() {
        return _version;
    }

    public String getPublisher() {
        return _publisher;
    }

    public String getId()
    {
        return _id;
    }

    public String getAuthors()
    {
        return _authors;
    }

    public int getIconId()
    {
        return _iconId;
    }

    public String getDescription() {
        return _description;
    }

    public String getName()
    {
        return _name;
    }

    public long getPublicationDate() {
        return _publicationDate;
    }

    public List<String> getCoverIds() {
        return _coverIds;
    }

    public Map<String, Object> getMetadata() {
        return _metadata;
    }
}
