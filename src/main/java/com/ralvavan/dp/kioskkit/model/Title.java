/*
 * Stores a title row built from server TitleInfo by getTitleFromTitleInfo. Header images and the
 * metadata map are kept as serialized blobs. The metadata is also decoded once into a cached map,
 * and setMetaDatas copies the metadata's periodicity entry into its own column. Issues come from a
 * lazy ORMLite foreign collection and are copied out as a list. Equality and hashing use the id
 * only.
 */
package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.model.TitleInfo;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database model of a title (a publication whose issues are sold in the kiosk).
 */
@DatabaseTable(tableName = Title.DB_TABLE_NAME)
public class Title implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "Title";

    public static final String ID_FIELD_NAME = "id";
    public static final String NAME_FIELD_NAME = "name";
    public static final String DESCRIPTION_FIELD_NAME = "description";
    public static final String ICON_ID_FIELD_NAME = "iconId";
    public static final String HEADER_IMAGES_FIELD_NAME = "headerImages";
    public static final String METADATA_FIELD_NAME = "metadata";
    public static final String PERIODICITY_FIELD_NAME = "periodicity";
    public static final String CREATION_DATE_FIELD_NAME = "creationDate";
    public static final String ISSUES_FIELD_NAME = "issues";

    @DatabaseField(id = true, columnName = ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = NAME_FIELD_NAME, dataType = DataType.STRING)
    protected String _name;

    @DatabaseField(columnName = DESCRIPTION_FIELD_NAME, dataType = DataType.STRING)
    protected String _description;

    @DatabaseField(columnName = ICON_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _iconId;

    @DatabaseField(columnName = HEADER_IMAGES_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _headerImagesBin;

    @DatabaseField(columnName = METADATA_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _metadata;

    /**
     * Taken from the metadata's "periodicity" entry by setMetaDatas and never set on its own.
     */
    @DatabaseField(columnName = PERIODICITY_FIELD_NAME, dataType = DataType.STRING)
    protected String _periodicity;

    @DatabaseField(columnName = CREATION_DATE_FIELD_NAME, dataType = DataType.DATE_LONG)
    protected Date _creationDate;

    /**
     * A lazy collection of this title's issues, set by ORMLite on loaded rows.
     */
    @ForeignCollectionField(eager = false, columnName = ISSUES_FIELD_NAME)
    protected ForeignCollection<Issue> _issues;

    /**
     * A decoded copy of the metadata blob. It has no DatabaseField annotation, so it is not a
     * column.
     */
    private HashMap<String, Object> _metadatas;

    public Title() {
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public String getIconId() {
        return _iconId;
    }

    public void setIconId(String iconId) {
        this._iconId = iconId;
    }

    @SuppressWarnings("unchecked")
    public List<String> getHeaderImages() {
        // A null or unreadable blob gives an empty list, and each call decodes a new list.
        List<String> headerImages = (List<String>) FastSerializer.fromByteArray(_headerImagesBin);
        return headerImages != null ? headerImages : new ArrayList<String>();
    }

    public void setHeaderImages(List<String> headerImages) {
        // Null clears the blob; otherwise the list is copied into an ArrayList before it is
        // serialized.
        this._headerImagesBin = headerImages != null ? FastSerializer.toByteArray(new ArrayList<>(headerImages)) : null;
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getMetaDatas() {
        // Decoded once and cached. Entries changed in the returned map reach the blob only through
        // a later setMetaDatas call.
        if (_metadatas == null) {
            _metadatas = (HashMap<String, Object>) FastSerializer.fromByteArray(_metadata);
            if (_metadatas == null) {
                _metadatas = new HashMap<>();
            }
        }
        return _metadatas;
    }

    public void setMetaDatas(Map<String, Object> metadatas) {
        // A null map clears the cache, the blob and the periodicity, so the next getMetaDatas
        // gives an empty map.
        this._metadatas = metadatas != null ? new HashMap<>(metadatas) : null;
        this._metadata = FastSerializer.toByteArray(_metadatas);
        Object periodicity = metadatas != null ? metadatas.get(PERIODICITY_FIELD_NAME) : null;
        // Any value is stored as its toString(), so an Integer 12 under "periodicity" becomes
        // "12".
        this._periodicity = periodicity != null ? periodicity.toString() : null;
    }

    public List<Issue> getIssues() {
        // Copies the collection into a new list, which reads the issues from the database on
        // loaded titles. With no collection, the list is empty.
        return _issues != null ? new ArrayList<>(_issues) : new ArrayList<Issue>();
    }

    @Override
    public String toString() {
        return "[Title id=" + _id + ", name=" + _name + "]";
    }

    @Override
    public int hashCode() {
        return DB_TABLE_NAME.hashCode() + (_id != null ? _id.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by id, and a title with a null id equals no title, itself included.
        return o instanceof Title && _id != null && _id.equals(((Title) o).getId());
    }

    public static Title getTitleFromTitleInfo(TitleInfo titleInfo) {
        Title title = new Title();
        title.setId(titleInfo.getId());
        title.setName(titleInfo.getName());
        title.setDescription(titleInfo.getDescription());
        // This also fills the periodicity column from the metadata.
        title.setMetaDatas(titleInfo.getMetadata());
        title.setIconId(titleInfo.getIconId());
        title.setHeaderImages(titleInfo.getHeaderImages());
        return title;
    }
}
