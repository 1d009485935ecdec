/*
 * Keeps a local kiosk database of titles, products, SKUs, title-product links and sources in step
 * with data from a connection helper, and answers queries over those tables. Every DAO comes from
 * one shared data controller, and writes lock on that controller so concurrent saves don't
 * interleave, while reads go straight to the DAOs. Title sync matches incoming records to stored
 * ones by id, rewriting matches and, in the full variant, cascading deletes for stored titles that
 * are no longer sent. Products are filtered on their subscription interval before saving, and the
 * ids of subscribed products are mirrored into the connection helper's user data. Join queries
 * over the title-product link table back the lookups of products per title and titles per product.
 */
package com.ralvavan.dp.kioskkit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no cached entities of its own; every query and write delegates to DAOs obtained through
 * the data controller, and subscribed-product bookkeeping goes through the connection helper's
 * user data.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Static and mutable, so one switch governs every instance; it only gates the debug log lines
     * written by the title sync methods.
     */
    public static boolean LOG_ENABLE = false;

    /**
     * Source of every DAO and also the monitor the save methods synchronize on, so all locked
     * writes across the class are serialized against each other.
     */
    private final KioskKitDataController _dataController;
    /**
     * Its user data holds the list of subscribed product ids that the product update methods edit,
     * so it must be set before those methods run.
     */
    private ConnectionHelper _connectionHelper;
    //endregion
}
