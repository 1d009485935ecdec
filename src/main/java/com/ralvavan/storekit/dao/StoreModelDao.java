/*
 * Wraps the ORMLite DAO of the store model table: lookups on one column, saves, a bulk update of
 * the settings that all locales of a key share, and a DifferenceBuilder that finds or deletes the
 * locale rows of a key missing from a given list. Rows are matched on their key and local columns.
 * SQL errors are logged and turned into an empty list, a zero count or no change.
 */
package com.ralvavan.storekit.dao;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.ralvavan.storekit.entity.StoreModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Table of the store models.
 */
public class StoreModelDao {

    private static final String TAG = "StoreModelDao";

    private final Dao<StoreModel, String> _dao;
    private final DifferenceBuilder _differenceBuilder = new DifferenceBuilder();

    StoreModelDao(Dao<StoreModel, String> dao) {
        _dao = dao;
    }

    /**
     * Returns an empty list, not null, when the query fails.
     */
    public List<StoreModel> queryEqual(String columnName, String value) {
        try {
            return _dao.queryForEq(columnName, value);
        } catch (SQLException e) {
            Log.e(TAG, "Cannot read the store models", e);
            return new ArrayList<>();
        }
    }

    /**
     * Leaves a row that already exists with the same id untouched, unlike createOrUpdate below.
     */
    public void createIfNotExists(StoreModel storeModel) {
        try {
            _dao.createIfNotExists(storeModel);
        } catch (SQLException e) {
            Log.e(TAG, "Cannot save the store model", e);
        }
    }

    public void createOrUpdate(StoreModel storeModel) {
        try {
            _dao.createOrUpdate(storeModel);
        } catch (SQLException e) {
            Log.e(TAG, "Cannot save the store model", e);
        }
    }

    /**
     * Give all the locales of a store model the settings shared by them (display name, language switch); a new default
     * locale takes the default flag from the others.
     *
     * @return the number of rows changed
     */
    public int updateStoreModelSettings(String key, String local, boolean isDefault, String displayName, boolean hasLocalisationsSwitch) {
        // Stays 0 if the first update throws; if only the second update throws, the count of the
        // first is still returned.
        int updated = 0;
        try {
            UpdateBuilder<StoreModel, String> updateBuilder = _dao.updateBuilder();
            updateBuilder.updateColumnValue("displayName", displayName);
            updateBuilder.updateColumnValue("hasLocalisationsSwitch", hasLocalisationsSwitch);
            // Matches every locale row of the key, so for a key stored in fr and en the result is
            // 2.
            updateBuilder.where().eq("key", key);
            updated = updateBuilder.update();

            // Only the rows of the other locales lose their flag; this method never sets isDefault
            // on the row of local itself. Example: key with fr (default) and en, called with local
            // en and isDefault true, clears the flag of fr.
            if (isDefault) {
                UpdateBuilder<StoreModel, String> defaultBuilder = _dao.updateBuilder();
                defaultBuilder.updateColumnValue("isDefault", false);
                defaultBuilder.where().eq("key", key).and().ne("local", local);
                defaultBuilder.update();
            }
        } catch (SQLException e) {
            Log.e(TAG, "Cannot update the store model settings", e);
        }
        return updated;
    }

    /**
     * Returns one shared builder, so one caller's set and its queryResult or delete must not
     * interleave with another caller's set.
     */
    public DifferenceBuilder getDifferenceBuilder() {
        return _differenceBuilder;
    }

    /**
     * Selects the stored locales of a store model that the backend no longer lists.
     */
    public class DifferenceBuilder {

        /**
         * Filled by set; queryResult and delete read them, so set must come first.
         */
        private String _key;
        private List<String> _locals;

        public void set(String key, List<String> locals) {
            _key = key;
            _locals = locals;
        }

        /**
         * Uses the same where clause as delete, so calling it first shows the rows delete will
         * remove as long as set is not called in between. Example: stored fr, en and de with
         * locals [fr, en] gives the de row.
         */
        public List<StoreModel> queryResult() {
            try {
                return _dao.queryBuilder().where().eq("key", _key).and().not().in("local", _locals).query();
            } catch (SQLException e) {
                Log.e(TAG, "Cannot read the store models", e);
                return new ArrayList<>();
            }
        }

        public void delete() {
            try {
                DeleteBuilder<StoreModel, String> deleteBuilder = _dao.deleteBuilder();
                deleteBuilder.where().eq("key", _key).and().not().in("local", _locals);
                deleteBuilder.delete();
            } catch (SQLException e) {
                Log.e(TAG, "Cannot delete the store models", e);
            }
        }
    }
}
