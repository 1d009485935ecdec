/*
 * Keeps one store model page as a row keyed by its id, together with the page's elements in
 * memory. The element list is not a column. setStoreElements stores it and builds a second list
 * typed as StoreElementInterface, which getStoreElementsInterface hands out to callers that only
 * need the read side.
 */
package com.ralvavan.storekit.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A store model page in one locale: its settings and its store elements.
 */
@DatabaseTable(tableName = "store_model")
public class StoreModel {

    @DatabaseField(id = true, columnName = "id")
    private String _id;
    /**
     * Indexed but not declared unique, so several rows may share one key.
     */
    @DatabaseField(columnName = "key", index = true)
    private String _key;
    @DatabaseField(columnName = "local")
    private String _local;
    @DatabaseField(columnName = "isDefault")
    private boolean _default;
    @DatabaseField(columnName = "displayName")
    private String _displayName;
    @DatabaseField(columnName = "hasLocalisationsSwitch")
    private boolean _hasLocalisationsSwitch;

    /**
     * Neither list is a column, so both are null on a model just read until setStoreElements runs.
     */
    private List<StoreElement> _storeElements;
    private List<StoreElementInterface> _storeElementsInterface;

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getKey() {
        return _key;
    }

    public void setKey(String key) {
        _key = key;
    }

    public String getLocal() {
        return _local;
    }

    public void setLocal(String local) {
        _local = local;
    }

    public boolean isDefault() {
        return _default;
    }

    public void setDefault(boolean isDefault) {
        _default = isDefault;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    public boolean hasLocalisationsSwitch() {
        return _hasLocalisationsSwitch;
    }

    public void setHasLocalisationsSwitch(boolean hasLocalisationsSwitch) {
        _hasLocalisationsSwitch = hasLocalisationsSwitch;
    }

    public List<StoreElement> getStoreElements() {
        return _storeElements;
    }

    public void setStoreElements(List<StoreElement> storeElements) {
        _storeElements = storeElements;
        // The interface list is a shallow copy holding the same element objects; later adds or
        // removes on the list passed in do not reach it, and a null list gives null.
        _storeElementsInterface = storeElements != null ? new ArrayList<StoreElementInterface>(storeElements) : null;
    }

    /**
     * @return the elements shown on the page (the same list on each call)
     */
    public List<StoreElementInterface> getStoreElementsInterface() {
        return _storeElementsInterface;
    }
}
