/*
 * Stores one source of an issue, built from the server's SourceInfo for a given Issue. The row key
 * joins the issue id and the source id, so the same source id can appear under several issues. The
 * parts of a multi-part source are turned into ZavePart objects and kept as a serialized blob,
 * which getParts decodes again. The url and DRM can be changed after creation; the other values
 * come only from the constructor or the database.
 */
package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.zave.ZavePart;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Database model of one source (content or preview file) of an issue. Its row id joins the issue id
 * and the source's own (zave) id, see {@link #getInternalId(String, String)}.
 */
@DatabaseTable(tableName = Source.DB_TABLE_NAME)
public class Source implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "Source";

    public static final String INTERNAL_ID_FIELD_NAME = "internalId";
    public static final String ID_FIELD_NAME = "id";
    public static final String ISSUE_ID_FIELD_NAME = "issue_id";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String KIND_FIELD_NAME = "kind";
    public static final String FORMAT_FIELD_NAME = "format";
    public static final String VERSION_FIELD_NAME = "version";
    public static final String URL_FIELD_NAME = "url";
    public static final String DRM_FIELD_NAME = "drm";
    public static final String HASH_FIELD_NAME = "hash";
    public static final String PARTS_FIELD_NAME = "parts";

    @DatabaseField(id = true, columnName = INTERNAL_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _internalId;

    /**
     * The source's own id, indexed but not unique on its own.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, index = true, dataType = DataType.STRING)
    protected String _id;

    /**
     * A foreign column holding the owning issue's id.
     */
    @DatabaseField(columnName = ISSUE_ID_FIELD_NAME, index = true, foreign = true)
    protected Issue _issue;

    @DatabaseField(columnName = TYPE_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceInfo.SourceType _type;

    @DatabaseField(columnName = KIND_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceInfo.SourceKind _kind;

    @DatabaseField(columnName = FORMAT_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceInfo.SourceFormatType _format;

    @DatabaseField(columnName = VERSION_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _version;

    @DatabaseField(columnName = URL_FIELD_NAME, dataType = DataType.STRING)
    protected String _url;

    @DatabaseField(columnName = DRM_FIELD_NAME, dataType = DataType.STRING)
    protected String _drm;

    @DatabaseField(columnName = HASH_FIELD_NAME, dataType = DataType.STRING)
    protected String _hash;

    @DatabaseField(columnName = PARTS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _partsBin;

    public Source() {
    }

    /**
     * The issue must be non-null, since its id is read to build the row key.
     */
    public Source(Issue issue, SourceInfo sourceInfo) {
        _issue = issue;
        _id = sourceInfo.getId();
        // Issue "i42" and source "s1" give the key "i42_s1".
        _internalId = getInternalId(issue.getId(), _id);
        _type = sourceInfo.getType();
        _kind = sourceInfo.getKind();
        _format = sourceInfo.getFormat();
        _version = sourceInfo.getVersion();
        _url = sourceInfo.getUrl();
        _drm = sourceInfo.getDrm();
        _hash = sourceInfo.getHash();
        // With no parts, the blob stays null, and getParts then returns an empty list.
        if (sourceInfo.getParts() != null) {
            ArrayList<ZavePart> parts = new ArrayList<>();
            for (HashMap<String, Object> part : sourceInfo.getParts()) {
                // Each part map becomes a ZavePart built from its "url" and "name" entries, with
                // "" and null passed as the fallback values.
                parts.add(new ZavePart(CollectionsUtils.optStringFromMap(part, "url", ""), CollectionsUtils.optStringFromMap(part, "name", null)));
            }
            // Stored as an ArrayList, so the serialized value can be cast back to a List in
            // getParts.
            _partsBin = FastSerializer.toByteArray(parts);
        }
    }

    /**
     * Static so the same key can be built from two ids without a Source object.
     */
    public static String getInternalId(String issueId, String sourceId) {
        return issueId + "_" + sourceId;
    }

    public String getInternalId() {
        return _internalId;
    }

    public String getId() {
        return _id;
    }

    public Issue getIssue() {
        return _issue;
    }

    public SourceInfo.SourceType getType() {
        return _type;
    }

    public SourceInfo.SourceKind getKind() {
        return _kind;
    }

    public SourceInfo.SourceFormatType getFormatType() {
        return _format;
    }

    public int getVersion() {
        return _version;
    }

    public String getUrl() {
        return _url;
    }

    /**
     * Changes only this object; the database row keeps the old value until this object is written
     * back.
     */
    public void setUrl(String url) {
        this._url = url;
    }

    public String getDRM() {
        return _drm;
    }

    public void setDRM(String drm) {
        this._drm = drm;
    }

    public String getHash() {
        return _hash;
    }

    /**
     * @return the parts of a multi-part source, in reading order.
     */
    @SuppressWarnings("unchecked")
    public List<ZavePart> getParts() {
        // Decodes the blob on every call, so each call returns a new list.
        List<ZavePart> parts = (List<ZavePart>) FastSerializer.fromByteArray(_partsBin);
        return parts != null ? parts : new ArrayList<ZavePart>();
    }

    @Override
    public int hashCode() {
        // Hash and equality use the internal id, so the same source under two issues gives two
        // distinct objects.
        return DB_TABLE_NAME.hashCode() + (_internalId != null ? _internalId.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o) {
        // An object with a null internal id equals nothing, itself included.
        return o instanceof Source && _internalId != null && _internalId.equals(((Source) o).getInternalId());
    }
}
