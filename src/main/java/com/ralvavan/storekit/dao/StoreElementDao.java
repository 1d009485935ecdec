/*
 * Wraps the ORMLite DAO of one store element table and saves, reads and deletes its rows by their
 * storeModelId column. Every method catches SQLException and logs it instead of throwing, so on
 * failure callers get an empty list or nothing happens.
 */
package com.ralvavan.storekit.dao;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.ralvavan.storekit.dao.interfaces.StoreElementDaoInterface;
import com.ralvavan.storekit.entity.StoreElement;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Table of one kind of store element.
 *
 * @param <T> the kind of store element
 */
public class StoreElementDao<T extends StoreElement> implements StoreElementDaoInterface {

    private static final String TAG = "StoreElementDao";

    /**
     * Protected so subclasses work on the same table through the same DAO.
     */
    protected final Dao<T, String> _dao;

    /**
     * Package-private: the DAO factory in this package builds the instances.
     */
    StoreElementDao(Dao<T, String> dao) {
        _dao = dao;
    }

    /**
     * Create or update each element of the list.
     */
    public void createOrUpdate(List<? extends T> storeElements) {
        if (storeElements == null) {
            return;
        }
        // A failure ends the loop, so the elements after the failing one are not saved while the
        // earlier ones stay written.
        try {
            for (T storeElement : storeElements) {
                _dao.createOrUpdate(storeElement);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Cannot save the store elements", e);
        }
    }

    @Override
    public List<StoreElement> queryStoreElements(String storeModelId) {
        // Copied into a new List<StoreElement> because the DAO returns List<T>, which Java does
        // not treat as a List<StoreElement>.
        List<StoreElement> result = new ArrayList<>();
        try {
            result.addAll(_dao.queryForEq("storeModelId", storeModelId));
        } catch (SQLException e) {
            Log.e(TAG, "Cannot read the store elements", e);
        }
        return result;
    }

    @Override
    public void deleteStoreElements(String storeModelId) {
        try {
            DeleteBuilder<T, String> deleteBuilder = _dao.deleteBuilder();
            deleteBuilder.where().eq("storeModelId", storeModelId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "Cannot delete the store elements", e);
        }
    }
}
