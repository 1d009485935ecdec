/*
 * Keeps one store element of a store model page as a database row. The shared fields for every
 * render live here; each subclass adds its own columns and names its own table. The row key is
 * rebuilt from the store model id and the element id whenever either one changes. Calling
 * setStoreModel with a non-null model and setId, in either order, leaves it complete. Lists and
 * maps are held twice: as JSON text in columns, and as in-memory objects that carry no
 * DatabaseField and so are not stored. No setter of one form updates the other.
 */
package com.ralvavan.storekit.entity;

import com.j256.ormlite.field.DatabaseField;
import com.ralvavan.dp.connection.model.storemodel.StoreElementInfo;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.enums.StoreElementTarget;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;

import java.util.HashMap;
import java.util.List;

/**
 * An element of a store model page, as kept in the StoreKit database. Each render has its own table
 * (a subclass); the lists and maps are kept as JSON strings and rebuilt when read.
 */
public abstract class StoreElement implements StoreElementInterface {

    /** Row key: the store model id and the element id, as an element id may repeat in the locales of a store model. */
    @DatabaseField(id = true, columnName = "rowId")
    protected String _rowId;
    @DatabaseField(columnName = "id")
    protected String _id;
    /**
     * Indexed column, set only by setStoreModel from the model's id; it is the first part of
     * _rowId.
     */
    @DatabaseField(columnName = "storeModelId", index = true)
    protected String _storeModelId;
    /**
     * Position on the page; StoreElementComparator sorts ascending by it, and equal orders compare
     * as 0.
     */
    @DatabaseField(columnName = "elementOrder")
    protected int _order;
    @DatabaseField(columnName = "height")
    protected int _height;
    /**
     * Width and height are two plain int columns; getContent and setContent pack and unpack them
     * as one StoreElementInfo.Content.
     */
    @DatabaseField(columnName = "contentWidth")
    protected int _contentWidth;
    @DatabaseField(columnName = "contentHeight")
    protected int _contentHeight;
    @DatabaseField(columnName = "backgroundColor")
    protected String _backgroundColor;
    @DatabaseField(columnName = "hasBackgroundColor")
    protected boolean _hasBackgroundColor;
    @DatabaseField(columnName = "sticky")
    protected boolean _sticky;
    @DatabaseField(columnName = "hidden")
    protected boolean _hidden;
    /**
     * What the reference points to; for Banner renders the factory also uses it to pick the video,
     * web or plain banner class.
     */
    @DatabaseField(columnName = "type")
    protected StoreElementType _type;
    /**
     * Picks the entity subclass in StoreElementFactory and, through its ordinal type code, the
     * view that StoreKitStoreElementFactory builds.
     */
    @DatabaseField(columnName = "render")
    protected StoreElementRender _render;
    @DatabaseField(columnName = "target")
    protected StoreElementTarget _target;
    @DatabaseField(columnName = "reference")
    protected String _reference;
    /**
     * JSON array text of the references, kept beside the _references list, which is not a column.
     */
    @DatabaseField(columnName = "referencesString")
    protected String _referencesString;
    @DatabaseField(columnName = "imageIdsString")
    protected String _imageIdsString;
    /**
     * Extra fields as text; label, limit, minimum count, see all and auto fill are separate
     * columns copied from the map, so changing this text does not change them.
     */
    @DatabaseField(columnName = "extraFieldsString")
    protected String _extraFieldsString;
    @DatabaseField(columnName = "label")
    protected String _label;
    /**
     * Read from the extra fields by the factory; 0 when the key is absent or its text does not
     * parse.
     */
    @DatabaseField(columnName = "elementLimit")
    protected int _limit;
    @DatabaseField(columnName = "minNumberOfElements")
    protected int _minNumberOfElements;
    @DatabaseField(columnName = "seeAll")
    protected boolean _seeAllButton;
    @DatabaseField(columnName = "autoFill")
    protected boolean _autoFill;

    /**
     * This and the next three fields have no DatabaseField, so they are not persisted and stay
     * null on a row just read until something sets them.
     */
    protected StoreModel _storeModel;
    protected List<String> _references;
    protected List<String> _imageIdList;
    protected HashMap<String, Object> _extraFields;

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
        // Rebuilds the row key; with no store model set yet, id "e7" gives "null/e7" until
        // setStoreModel recomputes it.
        updateRowId();
    }

    public StoreModel getStoreModel() {
        return _storeModel;
    }

    public void setStoreModel(StoreModel storeModel) {
        _storeModel = storeModel;
        // A null model clears the reference but keeps the previous _storeModelId and _rowId.
        if (storeModel != null) {
            _storeModelId = storeModel.getId();
            updateRowId();
        }
    }

    public String getStoreModelId() {
        return _storeModelId;
    }

    /**
     * Joins both ids with a slash, e.g. store model "sm1" and element "e7" give "sm1/e7"; a
     * missing part shows as "null".
     */
    private void updateRowId() {
        _rowId = _storeModelId + "/" + _id;
    }

    public int getOrder() {
        return _order;
    }

    public void setOrder(int order) {
        _order = order;
    }

    public int getHeight() {
        return _height;
    }

    public void setHeight(int height) {
        _height = height;
    }

    /**
     * Builds a new Content on each call; with no content ever set, both values are 0.
     */
    public StoreElementInfo.Content getContent() {
        return new StoreElementInfo.Content(_contentWidth, _contentHeight);
    }

    public void setContent(StoreElementInfo.Content content) {
        // A null content leaves the stored width and height unchanged.
        if (content != null) {
            _contentWidth = content.getWidth();
            _contentHeight = content.getHeight();
        }
    }

    public String getBackgroundColor() {
        return _backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        _backgroundColor = backgroundColor;
    }

    public boolean hasBackgroundColor() {
        return _hasBackgroundColor;
    }

    public void setHasBackgroundColor(boolean hasBackgroundColor) {
        _hasBackgroundColor = hasBackgroundColor;
    }

    public boolean isSticky() {
        return _sticky;
    }

    public void setSticky(boolean sticky) {
        _sticky = sticky;
    }

    public boolean isHidden() {
        return _hidden;
    }

    public void setHidden(boolean hidden) {
        _hidden = hidden;
    }

    public StoreElementType getType() {
        return _type;
    }

    public void setType(StoreElementType type) {
        _type = type;
    }

    public StoreElementRender getRender() {
        return _render;
    }

    public void setRender(StoreElementRender render) {
        _render = render;
    }

    public StoreElementTarget getTarget() {
        return _target;
    }

    public void setTarget(StoreElementTarget target) {
        _target = target;
    }

    public String getReference() {
        return _reference;
    }

    public void setReference(String reference) {
        _reference = reference;
    }

    public String getReferencesString() {
        return _referencesString;
    }

    public void setReferencesString(String referencesString) {
        _referencesString = referencesString;
    }

    /**
     * Not derived from getReferencesString, nor the other way; the factory sets both.
     */
    public List<String> getReferences() {
        return _references;
    }

    public void setReferences(List<String> references) {
        _references = references;
    }

    public String getImageIdsString() {
        return _imageIdsString;
    }

    public void setImageIdsString(String imageIdsString) {
        _imageIdsString = imageIdsString;
    }

    public List<String> getImageIdList() {
        return _imageIdList;
    }

    public void setImageIdList(List<String> imageIdList) {
        _imageIdList = imageIdList;
    }

    public String getExtraFieldsString() {
        return _extraFieldsString;
    }

    public void setExtraFieldsString(String extraFieldsString) {
        _extraFieldsString = extraFieldsString;
    }

    public HashMap<String, Object> getExtraFields() {
        return _extraFields;
    }

    public void setExtraFields(HashMap<String, Object> extraFields) {
        _extraFields = extraFields;
    }

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        _label = label;
    }

    public int getLimit() {
        return _limit;
    }

    public void setLimit(int limit) {
        _limit = limit;
    }

    public int getMinNumberOfElements() {
        return _minNumberOfElements;
    }

    public void setMinNumberOfElements(int minNumberOfElements) {
        _minNumberOfElements = minNumberOfElements;
    }

    public boolean hasSeeAllButton() {
        return _seeAllButton;
    }

    public void setSeeAllButton(boolean seeAllButton) {
        _seeAllButton = seeAllButton;
    }

    public boolean isAutoFill() {
        return _autoFill;
    }

    public void setAutoFill(boolean autoFill) {
        _autoFill = autoFill;
    }
}
