/*
 * Holds one featured item row, filled from a FeaturedItemInfo together with the collection key and
 * the position the item is shown under. The media, link and parallax values are copied as they
 * are. The three string lists are copied into new ArrayLists and stored as serialized blobs. Rows
 * read back use the empty constructor, and ORMLite fills the fields.
 */
package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Database model of one featured item (a home page banner) of a featured item collection (key),
 * at its place (index) in that collection.
 */
@DatabaseTable(tableName = FeaturedItem.DB_TABLE_NAME)
public class FeaturedItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "FeaturedItem";

    public static final String ID_FIELD_NAME = "id";
    public static final String KEY_FIELD_NAME = "key";
    public static final String INDEX_FIELD_NAME = "index";

    /**
     * The primary key is taken from the info's id, not from the key and index.
     */
    @DatabaseField(id = true, columnName = ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _id;

    /**
     * Indexed so the items of one collection can be selected by key.
     */
    @DatabaseField(columnName = KEY_FIELD_NAME, index = true, dataType = DataType.STRING)
    protected String _key;

    @DatabaseField(columnName = INDEX_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _index;

    @DatabaseField(dataType = DataType.ENUM_STRING)
    protected FeaturedItemInfo.FeaturedItemMediaType _mediaType;

    @DatabaseField(dataType = DataType.STRING)
    protected String _mediaSrc;

    @DatabaseField(dataType = DataType.ENUM_STRING)
    protected FeaturedItemInfo.FeaturedItemLinkType _linkType;

    @DatabaseField(dataType = DataType.STRING)
    protected String _linkSource;

    /**
     * ORMLite writes SERIALIZABLE fields as Java-serialized blobs, which is why the declared type
     * is the concrete ArrayList rather than List.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    protected ArrayList<String> _backgroundImageList;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    protected ArrayList<String> _parallaxedElementIdsList;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    protected ArrayList<String> _parallaxedBackgroundIdList;

    @DatabaseField(dataType = DataType.STRING)
    protected String _parallaxedElementHtml;

    public FeaturedItem() {
    }

    public FeaturedItem(FeaturedItemInfo info, String key, int index) {
        _id = info.getId();
        _key = key;
        _index = index;
        _mediaType = info.getMediaType();
        _mediaSrc = info.getMediaSrc();
        _linkType = info.getLinkType();
        _linkSource = info.getLinkSource();
        // Null lists from the info become empty lists, so items made by this constructor never
        // hold a null list.
        _backgroundImageList = toArrayList(info.getBackgroundImageList());
        _parallaxedElementIdsList = toArrayList(info.getParallaxedElementIdsList());
        _parallaxedBackgroundIdList = toArrayList(info.getParallaxedBackgroundIdList());
        _parallaxedElementHtml = info.getParallaxedElementHtml();
    }

    private static ArrayList<String> toArrayList(List<String> list) {
        // Copying means later changes to the info's list do not reach this item.
        return list != null ? new ArrayList<>(list) : new ArrayList<String>();
    }

    public String getId() {
        return _id;
    }

    public FeaturedItemInfo.FeaturedItemMediaType getMediaType() {
        return _mediaType;
    }

    public String getMediaSrc() {
        return _mediaSrc;
    }

    public FeaturedItemInfo.FeaturedItemLinkType getLinkType() {
        return _linkType;
    }

    public String getLinkSource() {
        return _linkSource;
    }

    /**
     * Returns the stored list itself, so changes made through it change this item's field.
     */
    public List<String> getBackgroundImageList() {
        return _backgroundImageList;
    }

    public List<String> getParallaxedElementIdsList() {
        return _parallaxedElementIdsList;
    }

    public List<String> getParallaxedBackgroundIdList() {
        return _parallaxedBackgroundIdList;
    }

    public String getParallaxedElementHtml() {
        return _parallaxedElementHtml;
    }
}
