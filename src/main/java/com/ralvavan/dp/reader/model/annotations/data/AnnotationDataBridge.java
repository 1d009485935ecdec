/*
 * Opens the SQLite file annotations.db through SQLiteOpenHelper and creates its two tables on
 * first use. getInstance keeps one helper per application context, so callers passing any activity
 * of the app share the same database helper.
 */
package com.ralvavan.dp.reader.model.annotations.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local annotations database: the annotations and reference_caches tables.
 */
public class AnnotationDataBridge extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "annotations.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The shared helper. It is replaced only when a different application context is given.
     */
    private static AnnotationDataBridge _instance;

    private final Context _context;

    private AnnotationDataBridge(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        _context = context;
    }

    /**
     * @return the database of the application the context belongs to
     */
    public static synchronized AnnotationDataBridge getInstance(Context context) {
        // Keying on the application context means every activity of one app gets the same helper,
        // and the helper never holds an activity.
        Context applicationContext = context.getApplicationContext();
        if (_instance == null || _instance._context != applicationContext) {
            _instance = new AnnotationDataBridge(applicationContext);
        }
        return _instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The annotation id is the primary key, so each id names at most one row. Color and
        // deleted default to 0 when not given.
        db.execSQL("CREATE TABLE annotations (id TEXT PRIMARY KEY, user_id TEXT, ref_id TEXT, selection_mode INTEGER, "
                + "location TEXT, color INTEGER DEFAULT 0, title TEXT, note TEXT, text TEXT, "
                + "modification_date INTEGER, deleted INTEGER DEFAULT 0)");
        // The composite key allows only one row per app, user and issue.
        db.execSQL("CREATE TABLE reference_caches (app_id TEXT, user_id TEXT, ref_id TEXT, modification_date INTEGER, "
                + "PRIMARY KEY (app_id, user_id, ref_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
