/*
 * Keeps a Container-render element, with the ids of its children as a list and as JSON text. It
 * also holds a list of child elements that SpecificStoreElementsDivisor walks into. The factory
 * fills the id list from the element's references.
 */
package com.ralvavan.storekit.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * An element holding other elements (a subscription block); its children are kept in their own tables.
 */
@DatabaseTable(tableName = "store_element_subscription")
public class StoreElementContainer extends StoreElement {

    @DatabaseField(columnName = "elementIDsString")
    protected String _elementIDsString;

    /**
     * Both lists start empty rather than null, so the divisor can loop over getElements without a
     * null check.
     */
    protected List<String> _elementIds = new ArrayList<>();
    protected List<StoreElement> _elements = new ArrayList<>();

    public String getElementIDsString() {
        return _elementIDsString;
    }

    public void setElementIDsString(String elementIDsString) {
        _elementIDsString = elementIDsString;
    }

    public List<String> getElementIds() {
        return _elementIds;
    }

    public void setElementIds(List<String> elementIds) {
        _elementIds = elementIds;
    }

    public List<StoreElement> getElements() {
        return _elements;
    }
}
