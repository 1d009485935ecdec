/*
 * Persists the url and DRM string one account was given for one source of an issue, under a key
 * that joins the user and the source's own internal id. The two-argument constructor copies these
 * values out of a Source, and the static key builder lets a reader compute the same key to find a
 * row without an instance.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Database model of the url and DRM that one account got for a source; they replace the source's
 * own values when the server cannot be reached.
 */
@DatabaseTable(tableName = UserSource.DB_TABLE_NAME)
public class UserSource implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "UserSource";

    public static final String ID_FIELD_NAME = "id";
    public static final String USER_FIELD_NAME = "user";
    public static final String URL_FIELD_NAME = "url";
    public static final String DRM_FIELD_NAME = "drm";

    @DatabaseField(id = true, columnName = ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = USER_FIELD_NAME, dataType = DataType.STRING)
    protected String _user;

    @DatabaseField(columnName = URL_FIELD_NAME, dataType = DataType.STRING)
    protected String _url;

    @DatabaseField(columnName = DRM_FIELD_NAME, dataType = DataType.STRING)
    protected String _drm;

    /**
     * No-argument constructor that ORMLite uses to build the objects it reads from the table.
     */
    public UserSource() {
    }

    public UserSource(String user, Source source) {
        _user = user;
        // The key starts with the user, so one source saved for two accounts gives two rows;
        // source.getIssue() must not be null here.
        _id = getInternalId(user, source.getIssue().getId(), source.getId());
        _url = source.getUrl();
        _drm = source.getDRM();
    }

    public static String getInternalId(String user, String issueId, String sourceId) {
        return user + "_" + Source.getInternalId(issueId, sourceId);
    }

    public String getUrl() {
        return _url;
    }

    public String getDrm() {
        return _drm;
    }
}
