/*
 * Opens storekit.db through ORMLite's SQLite open helper and keeps one instance built on the
 * application context. TABLES drives both the table creation and the drop on upgrade, so a new
 * entity class needs an entry there to get a table. Errors while creating or dropping tables are
 * logged, not thrown.
 */
package com.ralvavan.storekit.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ralvavan.storekit.entity.StoreElementBanner;
import com.ralvavan.storekit.entity.StoreElementCard;
import com.ralvavan.storekit.entity.StoreElementContainer;
import com.ralvavan.storekit.entity.StoreElementGrid;
import com.ralvavan.storekit.entity.StoreElementList;
import com.ralvavan.storekit.entity.StoreElementMediaBanner;
import com.ralvavan.storekit.entity.StoreElementNativeView;
import com.ralvavan.storekit.entity.StoreElementPager;
import com.ralvavan.storekit.entity.StoreElementVideo;
import com.ralvavan.storekit.entity.StoreModel;

import java.sql.SQLException;

/**
 * The StoreKit database (storekit.db): the store models and one table per kind of store element.
 * It is a cache of the backend, so an upgrade drops and recreates the tables.
 */
class StoreKitDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "storekit.db";
    /**
     * Raising this number makes onUpgrade drop every table listed in TABLES and create it again,
     * losing all cached rows.
     */
    private static final int DATABASE_VERSION = 1;

    static final Class<?>[] TABLES = new Class<?>[]{
            StoreModel.class,
            StoreElementContainer.class,
            StoreElementBanner.class,
            StoreElementList.class,
            StoreElementPager.class,
            StoreElementNativeView.class,
            StoreElementVideo.class,
            StoreElementMediaBanner.class,
            StoreElementGrid.class,
            StoreElementCard.class
    };

    private static StoreKitDatabaseHelper _instance;

    /**
     * Synchronized so two threads calling at once cannot build two helpers; the application
     * context keeps the lasting instance from holding on to an activity.
     */
    static synchronized StoreKitDatabaseHelper getInstance(Context context) {
        if (_instance == null) {
            _instance = new StoreKitDatabaseHelper(context.getApplicationContext());
        }
        return _instance;
    }

    private StoreKitDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // createTableIfNotExists lets onCreate run again after onUpgrade without failing
                // on tables that are still there.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            Log.e("StoreKitDatabase", "Cannot create the tables", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true argument ignores errors, so a table that does not exist does not stop
                // the drop of the others.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            Log.e("StoreKitDatabase", "Cannot drop the tables", e);
        }
        // Runs even when a drop failed; onCreate skips any table that still exists.
        onCreate(database, connectionSource);
    }
}
