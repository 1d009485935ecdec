package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Database copy of one entry of the user's remote data (reading history, favourite titles). The
 * row id is the entry's key: an issue id for the reading history, a title id for the favourites.
 */
@DatabaseTable(tableName = RemoteUserData.DB_TABLE_NAME)
public class RemoteUserData implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "RemoteUserData";

    public static final String ID_FIELD_NAME = "id";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String KEY_FIELD_NAME = "key";
    public static final String METADATA_FIELD_NAME = "metadata";
    public static final String TIMESTAMP_FIELD_NAME = "timestamp";

    /** Keys of a reading history entry's metadata (JSON text). */
    private static final String METADATA_READ_START = "readStart";
    private static final String METADATA_READ_END = "readEnd";
    private static final String METADATA_LAST_CROSS_LOCATION = "lastCrossLocation";
    private static final String METADATA_SOURCES = "sources";
    private static final String METADATA_LOCATION = "location";
    private static final String METADATA_DATE = "date";

    @DatabaseField(id = true, columnName = ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = TYPE_FIELD_NAME, index = true, dataType = DataType.ENUM_STRING)
    protected RemoteUserDataInfo.Types _type;

    @DatabaseField(columnName = KEY_FIELD_NAME, index = true, dataType = DataType.STRING)
    protected String _key;

    @DatabaseField(columnName = METADATA_FIELD_NAME, dataType = DataType.STRING)
    protected String _metadata;

    @DatabaseField(columnName = TIMESTAMP_FIELD_NAME, dataType = DataType.LONG)
    protected long _timestamp;

    public RemoteUserData() {
    }

    public RemoteUserData(RemoteUserDataInfo.Types type, RemoteUserDataInfo info) {
        _type = type;
        _key = info.getKey();
        _id = _key;
        _metadata = info.getMetadata();
        _timestamp = info.getTimestamp();
    }

    public RemoteUserDataInfo.Types getType() {
        return _type;
    }

    public String getKey() {
        return _key;
    }

    public String getMetadata() {
        return _metadata;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    /**
     * Adds one reading to the metadata of the reading history: its start and end, its
     * cross location, and the location reached in its source, beside those of the other sources.
     *
     * @param previousMetadata the metadata stored before, or null.
     * @param readEnd          the server time the reading ended.
     */
    public static String mergeReadingHistoryMetaData(String previousMetadata, ReadingHistoryData data, long readEnd) {
        JSONObject metadata = parseMetadata(previousMetadata);
        try {
            metadata.put(METADATA_READ_START, data.getReadStart());
            metadata.put(METADATA_READ_END, readEnd);
            if (data.getLastCrossLocation() != null) {
                metadata.put(METADATA_LAST_CROSS_LOCATION, data.getLastCrossLocation());
            }
            ReadingHistoryData.LocationInfos sourceLocation = data.getLastSourceLocation();
            if (sourceLocation != null && data.getSourceID() != null) {
                JSONObject sources = metadata.optJSONObject(METADATA_SOURCES);
                if (sources == null) {
                    sources = new JSONObject();
                    metadata.put(METADATA_SOURCES, sources);
                }
                JSONObject location = new JSONObject();
                location.put(METADATA_LOCATION, sourceLocation.getLocation());
                location.put(METADATA_DATE, sourceLocation.getDate());
                sources.put(data.getSourceID(), location);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return metadata.toString();
    }

    /**
     * @return the location last reached in the source, or null when none is stored.
     */
    public static ReadingHistoryData.LocationInfos getLastSourceLocationFromMetadata(String metadata, String sourceID) {
        JSONObject sources = parseMetadata(metadata).optJSONObject(METADATA_SOURCES);
        JSONObject location = sources != null && sourceID != null ? sources.optJSONObject(sourceID) : null;
        if (location == null || !location.has(METADATA_LOCATION)) {
            return null;
        }
        return new ReadingHistoryData.LocationInfos(location.optString(METADATA_LOCATION), location.optLong(METADATA_DATE));
    }

    /**
     * @return the cross location last reached in the issue, or null when none is stored.
     */
    public static String getLastCrossLocationFromMetadata(String metadata) {
        JSONObject json = parseMetadata(metadata);
        return json.has(METADATA_LAST_CROSS_LOCATION) ? json.optString(METADATA_LAST_CROSS_LOCATION) : null;
    }

    private static JSONObject parseMetadata(String metadata) {
        if (metadata != null) {
            try {
                return new JSONObject(metadata);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }
}
