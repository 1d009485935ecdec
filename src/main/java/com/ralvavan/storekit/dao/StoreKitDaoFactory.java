/*
 * Takes the shared StoreKit database helper and builds one DAO per table: the store model DAO and
 * one store element DAO per element kind. The element DAOs are also kept in one list, in a fixed
 * order, so a caller can read or delete the elements of a store model across all tables through
 * getStoreElementDaoList without knowing each type. Typed getters hand out each DAO for code that
 * saves elements of one kind. If any DAO cannot be created, construction throws.
 */
package com.ralvavan.storekit.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.ralvavan.storekit.dao.interfaces.StoreElementDaoInterface;
import com.ralvavan.storekit.entity.StoreElement;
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
import java.util.ArrayList;
import java.util.List;

/**
 * The DAOs of the StoreKit database.
 */
public class StoreKitDaoFactory {

    private final StoreModelDao _storeModelDao;
    private final StoreElementSubscriptionDao _storeElementSubscriptionDao;
    private final StoreElementDao<StoreElementBanner> _storeElementBannerDao;
    private final StoreElementDao<StoreElementList> _storeElementListDao;
    /**
     * Holds the StoreElementPager table; its getter keeps the featured item name.
     */
    private final StoreElementDao<StoreElementPager> _storeElementFeaturedItemDao;
    private final StoreElementDao<StoreElementNativeView> _storeElementNativeViewDao;
    private final StoreElementDao<StoreElementVideo> _storeElementVideoDao;
    /**
     * Holds the StoreElementMediaBanner table; its getter keeps the HtmlWeb name.
     */
    private final StoreElementDao<StoreElementMediaBanner> _storeElementHtmlWebDao;
    private final StoreElementDao<StoreElementGrid> _storeElementGridDao;
    private final StoreElementDao<StoreElementCard> _storeElementCardDao;
    /**
     * Every element DAO but the store model one, filled at the end of the constructor with the
     * subscription container DAO first.
     */
    private final List<StoreElementDaoInterface> _storeElementDaoList = new ArrayList<>();

    public StoreKitDaoFactory(Context context) {
        // The helper is a single process-wide instance, so every factory works on the same
        // database.
        StoreKitDatabaseHelper helper = StoreKitDatabaseHelper.getInstance(context);
        try {
            // The explicit type arguments tell getDao which Dao type to return; every table here
            // is keyed by a String.
            _storeModelDao = new StoreModelDao(helper.<Dao<StoreModel, String>, StoreModel>getDao(StoreModel.class));
            _storeElementSubscriptionDao = new StoreElementSubscriptionDao(helper.<Dao<StoreElementContainer, String>, StoreElementContainer>getDao(StoreElementContainer.class));
            _storeElementBannerDao = new StoreElementDao<>(helper.<Dao<StoreElementBanner, String>, StoreElementBanner>getDao(StoreElementBanner.class));
            _storeElementListDao = new StoreElementDao<>(helper.<Dao<StoreElementList, String>, StoreElementList>getDao(StoreElementList.class));
            _storeElementFeaturedItemDao = new StoreElementDao<>(helper.<Dao<StoreElementPager, String>, StoreElementPager>getDao(StoreElementPager.class));
            _storeElementNativeViewDao = new StoreElementDao<>(helper.<Dao<StoreElementNativeView, String>, StoreElementNativeView>getDao(StoreElementNativeView.class));
            _storeElementVideoDao = new StoreElementDao<>(helper.<Dao<StoreElementVideo, String>, StoreElementVideo>getDao(StoreElementVideo.class));
            _storeElementHtmlWebDao = new StoreElementDao<>(helper.<Dao<StoreElementMediaBanner, String>, StoreElementMediaBanner>getDao(StoreElementMediaBanner.class));
            _storeElementGridDao = new StoreElementDao<>(helper.<Dao<StoreElementGrid, String>, StoreElementGrid>getDao(StoreElementGrid.class));
            _storeElementCardDao = new StoreElementDao<>(helper.<Dao<StoreElementCard, String>, StoreElementCard>getDao(StoreElementCard.class));
        } catch (SQLException e) {
            // Rethrown unchecked because the final fields must all be assigned or the constructor
            // must end by throwing, and the factory cannot work without its DAOs.
            throw new IllegalStateException("Cannot open the StoreKit database", e);
        }
        // The containers come first: the coordinator collects them before it hands them their children.
        _storeElementDaoList.add(_storeElementSubscriptionDao);
        // The other tables follow in the same order as the helper's TABLES list after its
        // containers.
        _storeElementDaoList.add(_storeElementBannerDao);
        _storeElementDaoList.add(_storeElementListDao);
        _storeElementDaoList.add(_storeElementFeaturedItemDao);
        _storeElementDaoList.add(_storeElementNativeViewDao);
        _storeElementDaoList.add(_storeElementVideoDao);
        _storeElementDaoList.add(_storeElementHtmlWebDao);
        _storeElementDaoList.add(_storeElementGridDao);
        _storeElementDaoList.add(_storeElementCardDao);
    }

    public StoreModelDao getStoreModelDao() {
        return _storeModelDao;
    }

    /**
     * Returns the live list typed as Iterable, which offers no add; callers iterate it in the
     * order built in the constructor.
     */
    public Iterable<StoreElementDaoInterface> getStoreElementDaoList() {
        return _storeElementDaoList;
    }

    /**
     * The typed getters give access to createOrUpdate, which the element DAO interface of the list
     * does not declare.
     */
    public StoreElementSubscriptionDao getStoreElementSubscriptionDao() {
        return _storeElementSubscriptionDao;
    }

    public StoreElementDao<StoreElementBanner> getStoreElementBannerDao() {
        return _storeElementBannerDao;
    }

    public StoreElementDao<StoreElementList> getStoreElementListDao() {
        return _storeElementListDao;
    }

    public StoreElementDao<StoreElementPager> getStoreElementFeaturedItemDao() {
        return _storeElementFeaturedItemDao;
    }

    public StoreElementDao<StoreElementNativeView> getStoreElementNativeViewDao() {
        return _storeElementNativeViewDao;
    }

    public StoreElementDao<StoreElementVideo> getStoreElementVideoDao() {
        return _storeElementVideoDao;
    }

    public StoreElementDao<StoreElementMediaBanner> getStoreElementHtmlWebDao() {
        return _storeElementHtmlWebDao;
    }

    public StoreElementDao<StoreElementGrid> getStoreElementGridDao() {
        return _storeElementGridDao;
    }

    public StoreElementDao<StoreElementCard> getStoreElementCardDao() {
        return _storeElementCardDao;
    }
}
