/*
 * Keeps the kiosk's local SQLite database in step with the entity classes through ORMLite. The
 * table set is created on first open and, whenever the stored version differs from the declared
 * one, all of it is dropped and rebuilt, which discards every stored row. Callers reach the data
 * only through the getters, each of which builds its DAO on first use from the helper's connection
 * source and caches it in a field. The source getter also reinstalls a database trigger the first
 * time it runs.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.UserSource;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Open helper that owns both the schema lifecycle and one cached DAO per persisted entity type,
 * all keyed by String ids.
 */
class KioskKitDataController extends OrmLiteSqliteOpenHelper {
    /**
     * Name of the database
     */
    private static final String KioskKitDataBaseName = "kioskkit.db";
    /**
     * Current version of the KioskKitDataBase. This is used to automatically update the tables based
     * on the ORMs.
     */
    private static final int KioskKitDatabaseVersion = 57;

    /**
     * Set to true if you want to enable the UIThread check on DAO
     */
    public static final boolean CHECK_UI_THREAD = false;

    /**
     * Each DAO field stays null until its getter is first called; after that the same instance is
     * returned for the life of this helper, so every caller shares it.
     */
    private SuperDao<UserSource, String> userDataSourceDAO;
    private SuperDao<Issue, String> issueDao;
    private SuperDao<Title, String> titleDao;
    private SuperDao<Product, String> productDao;
    private SuperDao<Source, String> sourceDao;
    private SuperDao<FeaturedItem, String> featuredItemDao;
    private SuperDao<Category, String> categoryDao;
    private SuperDao<CategoryTitle, String> categoryTitleDao;
    private SuperDao<CategoryIssue, String> categoryIssueDao;
    private SuperDao<TitleProduct, String> titleProductDao;
    private SuperDao<RemoteUserData, String> remoteUserDataDao;
    private SuperDao<Sku, String> skuDao;


    public KioskKitDataController(Context pContext) {
        // The null argument selects the default cursor factory; the platform compares the version
        // passed here with the one stored in the file and, on a mismatch, routes to onUpgrade
        // instead of onCreate.
        super(pContext, KioskKitDataBaseName, null, KioskKitDatabaseVersion);
    }

	/**
     * This callback is called when the database is created for the first time. This include all the
     * database's table creation
	 *
     * @param pDb               The database.
     * @param pConnectionSource Helps us manage the SQL connections.
     */
    @Override
    public void onCreate(SQLiteDatabase pDb, ConnectionSource pConnectionSource) {
        // All twelve tables are created inside one try, so a failure at any table skips every
        // table listed after it and is only printed.
        try {
            TableUtils.createTable(pConnectionSource, Product.class);
            TableUtils.createTable(pConnectionSource, Source.class);
            TableUtils.createTable(pConnectionSource, Issue.class);
            TableUtils.createTable(pConnectionSource, Title.class);

            TableUtils.createTable(pConnectionSource, UserSource.class);

            TableUtils.createTable(pConnectionSource, FeaturedItem.class);
            TableUtils.createTable(pConnectionSource, Category.class);
            TableUtils.createTable(pConnectionSource, CategoryTitle.class);
            TableUtils.createTable(pConnectionSource, CategoryIssue.class);
            TableUtils.createTable(pConnectionSource, TitleProduct.class);

            //table to store remote user data
            TableUtils.createTable(pConnectionSource, RemoteUserData.class);

            //table to store SKU
            TableUtils.createTable(pConnectionSource, Sku.class);
        }
        catch (SQLException e) {
            // The exception is not rethrown, so opening the database carries on even when some
            // tables were not created.
            e.printStackTrace();
        }

    }

    /**
     * This callback is called when the database was upgraded. Here we clear the all the tables, by
     * dropping them, and then we call the onCreate() method to recreate them properly.
	 *
     * @param pDb               The database.
     * @param pConnectionSource Helps us manage the SQL connections.
     * @param pOldVersion       The previous database version.
     * @param pNewVersion       The newest database version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase pDb, ConnectionSource pConnectionSource, int pOldVersion,
                          int pNewVersion) {
        // The old and new version numbers are never consulted: any version change drops all twelve
        // tables and recreates them empty, so raising the declared version wipes every stored row.
        try {
            //drop tables
            TableUtils.dropTable(pConnectionSource, RemoteUserData.class, true);
            // Passing true ignores errors for each drop, so a table that is already missing does
            // not abort the rest of the sequence.
            TableUtils.dropTable(pConnectionSource, TitleProduct.class, true);
            TableUtils.dropTable(pConnectionSource, CategoryIssue.class, true);
            TableUtils.dropTable(pConnectionSource, CategoryTitle.class, true);
            TableUtils.dropTable(pConnectionSource, Category.class, true);
            TableUtils.dropTable(pConnectionSource, FeaturedItem.class, true);

            TableUtils.dropTable(pConnectionSource, Source.class, true);
            TableUtils.dropTable(pConnectionSource, Product.class, true);
            TableUtils.dropTable(pConnectionSource, Issue.class, true);
            TableUtils.dropTable(pConnectionSource, UserSource.class, true);
            TableUtils.dropTable(pConnectionSource, Title.class, true);

            TableUtils.dropTable(pConnectionSource, Sku.class, true);

            //Recreate the table.
            onCreate(pDb);
        }
        catch (SQLException e) {
            // Failures here are printed only; a non-ignored failure stops the remaining drops and
            // the recreation.
            e.printStackTrace();
        }
    }

    public SuperDao<UserSource, String> getUserSourceDAO() {

        // The DAO is built on first request rather than in the constructor, so it is made only
        // after the helper's connection source is in place.
        if (userDataSourceDAO == null) {
            userDataSourceDAO = new SuperDao<UserSource, String>(getConnectionSource(), UserSource.class);
        }

        return userDataSourceDAO;
    }

    public SuperDao<Issue, String> getIssueDao() {

        if (issueDao == null) {
            issueDao = new SuperDao<Issue, String>(getConnectionSource(), Issue.class);
        }

        return issueDao;
    }

    public SuperDao<Title, String> getTitleDao() {

        if (titleDao == null) {
            titleDao = new SuperDao<Title, String>(getConnectionSource(), Title.class);
        }

        return titleDao;
    }

    public SuperDao<Product, String> getProductDao() {

        if (productDao == null) {
            productDao = new SuperDao<Product, String>(getConnectionSource(), Product.class);
        }

        return productDao;
    }

    public SuperDao<Sku, String> getSkuDao() {

        if (skuDao == null) {
            skuDao = new SuperDao<Sku, String>(getConnectionSource(), Sku.class);
        }

        return skuDao;
    }

    public SuperDao<Source, String> getSourceDao() {

        if (sourceDao == null) {
            // Only the source DAO sets up extra schema when it is first built; the other getters
            // just construct and cache.
            sourceDao = new SuperDao<>(getConnectionSource(), Source.class);

            Trigger keepSourceOldValuesTrigger = new KeepSourceOldValuesTrigger();
            // The trigger's drop statement runs before its create, so rebuilding the DAO in a new
            // helper instance does not collide with the trigger already stored in the database
            // file from an earlier run.
            sourceDao.execRaw(keepSourceOldValuesTrigger.getTriggerDrop());
            sourceDao.execRaw(keepSourceOldValuesTrigger.getTriggerCreate());
        }

        return sourceDao;
    }

    public SuperDao<FeaturedItem, String> getFeaturedItemDao() {

        if (featuredItemDao == null) {
            featuredItemDao = new SuperDao<FeaturedItem, String>(getConnectionSource(), FeaturedItem.class);
        }

        return featuredItemDao;
    }

    public SuperDao<Category, String> getCategoryDao() {

        if (categoryDao == null) {
            categoryDao = new SuperDao<Category, String>(getConnectionSource(), Category.class);
        }

        return categoryDao;
    }

    public SuperDao<CategoryTitle, String> getCategoryTitleDao() {

        if (categoryTitleDao == null) {
            categoryTitleDao = new SuperDao<CategoryTitle, String>(getConnectionSource(), CategoryTitle.class);
        }

        return categoryTitleDao;
    }

    public SuperDao<CategoryIssue, String> getCategoryIssueDao() {

        if (categoryIssueDao == null) {
            categoryIssueDao = new SuperDao<CategoryIssue, String>(getConnectionSource(), CategoryIssue.class);
        }

        return categoryIssueDao;
    }

    public SuperDao<TitleProduct, String> getTitleProductDao() {

        if (titleProductDao == null) {
            titleProductDao = new SuperDao<TitleProduct, String>(getConnectionSource(), TitleProduct.class);
        }

        return titleProductDao;
    }

    public SuperDao<RemoteUserData, String> getRemoteUserDataDao() {

        if (remoteUserDataDao == null) {
            // Built the same way as the others; a second call returns this cached instance without
            // touching the database.
            remoteUserDataDao = new SuperDao<RemoteUserData, String>(getConnectionSource(), RemoteUserData.class);
        }

        return remoteUserDataDao;
    }

}
