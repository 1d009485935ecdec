package com.ralvavan.storekit.data;

import android.text.TextUtils;

/**
 * An item of a StoreKit list: an id, the data shown and the view type that shows it.
 *
 * @param <T> the data
 */
public class StoreKitItem<T> {

    private final String _id;
    private final T _data;
    private final int _type;

    public StoreKitItem(String id, T data, int type) {
        _id = id;
        _data = data;
        _type = type;
    }

    public String getId() {
        return _id;
    }

    public T getData() {
        return _data;
    }

    public int getType() {
        return _type;
    }

    /**
     * Two items are the same when they have the same id and type (whatever their data).
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StoreKitItem)) {
            return false;
        }
        StoreKitItem other = (StoreKitItem) o;
        return _type == other._type && TextUtils.equals(_id, other._id);
    }

    @Override
    public int hashCode() {
        return 31 * (_id != null ? _id.hashCode() : 0) + _type;
    }
}
