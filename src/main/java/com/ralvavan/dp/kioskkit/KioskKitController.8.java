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

    //region Title Methods
    private void saveTitle(@Nullable final Title title) {
            // Takes the same lock as the other save methods so a title write cannot interleave
            // with a batch of product or link writes.
            synchronized (_dataController) {
                _dataController.getTitleDao().createOrUpdate(title);
            }
    }

    /**
     * Batch form with no emptiness check of its own; the sync callers only invoke it when they
     * have something to save.
     */
    private void saveTitles(@Nullable final List<Title> titles) {
            synchronized (_dataController) {
                _dataController.getTitleDao().createOrUpdate(titles);
            }
    }

    /**
     * Cascades from the leaves up: every issue of the title, then its title-product links, then
     * the title row. The compound &= always evaluates its right side, so a failing step does not
     * stop later deletions; the result is just true only if every step reported success.
     */
    private boolean deleteTitle(final Title toRemove) {
        boolean result = true;
        List<Issue> issuesToDelete = toRemove.getIssues();
        for (Issue i : issuesToDelete) {
            result &= deleteIssueAndLinks(i);
        }
        result &= deleteTitleProductsLinks(toRemove);

        // The row delete counts as success only when at least one row whose id matches was
        // removed.
        return (result &= _dataController.getTitleDao().delete("id",toRemove.getId()) > 0);
    }

    @NonNull
    public List<Title> getTitles(final Long limit, final Long offset) {
        // Limit and offset are handed straight to the DAO without checks.
        return _dataController.getTitleDao().fetchAll(limit, offset);
    }

    public List<Title> getTitles() {
        return _dataController.getTitleDao().fetchAll();
    }

    public List<Title> getTitlesSortedByName(final boolean ascending) {
        // Passing null conditions means no filter, so this returns every title ordered on the name
        // column.
        return getTitlesWithConditions(null, ascending);
    }

    @NonNull
    public List<Title> getTitlesWithConditions(@Nullable final HashMap<String, Object> equalConditions, final boolean ascending) {
        // Each map entry is a column name and the value it must equal. The -1 pair for limit and
        // offset is the same pair the no-argument getTitlesWithPurchases() forwards.
        return _dataController.getTitleDao().query(equalConditions,"name", ascending, -1l, -1l);
    }

    public Title getTitleWithId(@NonNull String titleId) {
        Title title = null;
        // A null or empty id returns null without touching the database; otherwise the first row
        // with that id is returned.
        if (!TextUtils.isEmpty(titleId)) {
            List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);
            if (titles.size() > 0) {
                title = titles.get(0);
            }
        }
        return title;
    }

    public List<Title> getTitlesWithIDs(@NonNull List<String> titleIDs) {
        List<Title> titles = new ArrayList<>();
        // Always returns a fresh list and never null; an empty or null id list skips the query and
        // yields an empty result.
        if (titleIDs != null && !titleIDs.isEmpty()) {
            titles.addAll(_dataController.getTitleDao().query("id", titleIDs, "name", false, null));
        }

        return titles;
    }

    @NonNull
    public List<Title> getTitlesWithPurchases() {
        return getTitlesWithPurchases(-1l, -1l);
    }

    @NonNull
    public List<Title> getTitlesWithPurchases(final Long limit, final Long offset) {
        // Two steps: collect the distinct titleBundleId values of issues flagged acquired, then
        // load titles whose id is in that list. Example: issues A (title T1, acquired), B (T1,
        // acquired) and C (T2, not acquired) give [T1], so only T1 comes back.
        HashMap<String, Object> equalCond = new HashMap<>();
        equalCond.put("acquired", true);

        List<String> titleIds = _dataController.getIssueDao().querySelectDistinctRawAnd("titleBundleId", equalCond, null, true);
        return _dataController.getTitleDao().query("id", titleIds, null, limit, offset);
    }

    /**
     * Full sync against the server list. Example: stored {T1, T2} and incoming {T1, T3} rebuild T1
     * from its info and save it, and delete T2 with its issues and links; T3 is not inserted
     * because only stored titles are visited.
     */
    private void clearDifferencesForTitles(@NonNull List<TitleInfo> newTitles) {
        HashMap<String, TitleInfo> newTitlesMap = new HashMap<>();
        List<Title> currentTitles = getTitles();
        List<Title> titlesToDelete = new ArrayList<>();
        List<Title> titlesToSave = new ArrayList<>();

        for (TitleInfo newTitle : newTitles) {
            // With duplicate ids in the incoming list, the later entry overwrites the earlier one
            // in the map.
            newTitlesMap.put(newTitle.getId(), newTitle);
        }

        for (Title currentTitle : currentTitles) {
            if (newTitlesMap.containsKey(currentTitle.getId())) {
                titlesToSave.add(Title.getTitleFromTitleInfo(newTitlesMap.get(currentTitle.getId())));
            } else {
                titlesToDelete.add(currentTitle);
            }
        }

        //save all, those who exist will be updated
        if(!titlesToSave.isEmpty()) {
            // Saves run before deletes, and createOrUpdate rewrites the rows that already exist.
            saveTitles(titlesToSave);
        }
       //delete those who should be
        for (Title title : titlesToDelete) {
            // The success flag from deleteTitle is discarded, so a partially failed cascade is not
            // reported to the caller.
            deleteTitle(title);
        }

        if (LOG_ENABLE) {
            Log.d("KioskKitController", "Title update : " + titlesToSave.size() + " updated, " + titlesToDelete.size() + " removed.");
        }
    }

    /**
     * Same matching as clearDifferencesForTitles but it never deletes and never inserts: it only
     * refreshes stored titles that also appear in the incoming list.
     */
    private void updateTitles(@NonNull List<TitleInfo> newTitles) {
        HashMap<String, TitleInfo> newTitlesMap = new HashMap<>();
        List<Title> currentTitles = getTitles();
        List<Title> titlesToSave = new ArrayList<>();

        for (TitleInfo newTitle : newTitles) {
            newTitlesMap.put(newTitle.getId(), newTitle);
        }

        for (Title currentTitle : currentTitles) {
            if (newTitlesMap.containsKey(currentTitle.getId())) {
                titlesToSave.add(Title.getTitleFromTitleInfo(newTitlesMap.get(currentTitle.getId())));
            }
        }

        //save all, those who exist will be updated
        if (!titlesToSave.isEmpty()) {
            saveTitles(titlesToSave);
        }

        if (LOG_ENABLE) {
            Log.d("KioskKitController", "Title update : " + titlesToSave.size() + " updated.");
        }
    }
    //endregion

    //region Product methods
    protected final void saveProduct(@Nullable final Product product) {
        // Defaults to overwriting the stored subscribed flag with whatever the product carries.
        saveProduct(product, false);
    }

    protected final void saveProduct(@Nullable final Product product, boolean keepSubscribedInfos) {
        // Nothing is written when the product is null, its interval is null, or its interval is
        // exactly "Unlimited"; contentEquals is case-sensitive, so "unlimited" is saved.
        if (product != null && product.getSubscriptionInterval() != null) {
            if (!product.getSubscriptionInterval().contentEquals("Unlimited") ) {
                // A product arriving unsubscribed inherits the stored flag, so a refresh cannot
                // clear a subscription; one arriving subscribed keeps true.
                if (keepSubscribedInfos && !product.isSubscribed()) {
                    // The stored-product lookup runs before the lock is taken; only the writes are
                    // serialized.
                    Product oldProduct = getProductWithId(product.getId());
                    if (oldProduct != null) {
                        product.setSubscribed(oldProduct.isSubscribed());
                    }
                }
                synchronized (_dataController) {
                    // The SKU is written before the product inside the same lock so the product
                    // row is never stored without its SKU row.
                    if (product.getSku() != null) {
                        _dataController.getSkuDao().createOrUpdate(product.getSku());
                    }
                    _dataController.getProductDao().createOrUpdate(product);
                }
            }
        }
    }

    protected final void saveProducts(@Nullable final List<Product> products) {
        saveProducts(products, false);
    }

    /**
     * Unlike the single-product form, SKUs are collected for every product, including those
     * dropped for a null or "Unlimited" interval, so those SKUs are still written.
     */
    protected final void saveProducts(@Nullable final List<Product> products, boolean keepSubscribedInfos) {
        if (products != null && !products.isEmpty()) {
            List<Product> productsToSave = new ArrayList<>();
            List<Sku> skuToSave = new ArrayList<>();
            for (final Product product : products) {
                if (product.getSubscriptionInterval() != null) {
                    if (!product.getSubscriptionInterval().contentEquals("Unlimited") ) {
                        productsToSave.add(product);
                    }
                }
                if (product.getSku() != null) {
                    skuToSave.add(product.getSku());
                }
            }
            synchronized (_dataController) {
                if (!skuToSave.isEmpty()) {
                    _dataController.getSkuDao().createOrUpdate(skuToSave);
                }
                if (keepSubscribedInfos) {
                    // Instead of a per-product lookup, the keep-subscribed case hands the whole
                    // batch to the DAO together with a KeepProductSubscribedValueTrigger.
                    _dataController.getProductDao().createOrUpdate(productsToSave, new KeepProductSubscribedValueTrigger());
                } else {
                    _dataController.getProductDao().createOrUpdate(productsToSave);
                }
            }
        }
    }

    private boolean deleteProduct(@Nullable Product toRemove) {
        List<Product> allToRemoved = new ArrayList<>();
        // A null product becomes an empty list, which is passed on unchanged.
        if (toRemove != null) {
            allToRemoved.add(toRemove);
        }
        return deleteProducts(allToRemoved);
    }

    /**
     * Every product must have a SKU, since its product id is read without a null check.
     * Subscriptions are deleted recursively, depth first, before this level's links and rows. Each
     * DAO count only has to exceed -1, so deleting zero rows still counts as success.
     */
    public boolean deleteProducts(List<Product> allToRemoved) {
        boolean success = true;
        boolean result = true;
        List<String> toRemoveIDs = new ArrayList<>();
        List<String> toRemoveSku = new ArrayList<>();
        List <Product> subProducts;

        for (Product product : allToRemoved) {
            toRemoveIDs.add(product.getId());
            toRemoveSku.add(product.getSku().getProductId());
            if (product.getSubscriptions() != null) {
                // Copies the subscriptions before recursing so the list being walked is not the
                // one the nested deletions touch.
                subProducts = new ArrayList<>(product.getSubscriptions());
                if (subProducts != null && !subProducts.isEmpty()) {
                    result &= deleteProducts(subProducts);
                }
            }
        }

        // Links are removed twice, once matched on the SKU product ids and once on the product
        // list itself.
        result &= _dataController.getTitleProductDao().delete("productId", toRemoveSku, null, null) > -1;
        result &= _dataController.getTitleProductDao().delete("productId", allToRemoved, null, null) > -1;
        success = _dataController.getProductDao().delete("id", toRemoveIDs, null, null) > -1;

        return result & success;
    }

    public List<Product> getAllSubscribedProducts() {
        // Matches the stored flag only; it does not consult the user data id list.
        return _dataController.getProductDao().queryEqual("isSubscribed", true);
    }

    private int deleteAutoProducts () {
        // Returns the row count the DAO reports for ids starting with "auto".
        return _dataController.getProductDao().deleteBeginWith("id", "auto");
    }

    public List<Product> getAllProducts() {
        return _dataController.getProductDao().fetchAll();
    }

    /**
     * Get the product using its id
     */
    public Product getProductWithId(@NonNull String productId) {
        Product product = null;
        // A null or empty id returns null without a query; otherwise the first match by id is
        // returned.
        if (!TextUtils.isEmpty(productId)) {
            List<Product> products = _dataController.getProductDao().queryEqual("id", productId);
            if (products.size() > 0) {
                product = products.get(0);
            }
        }
        return product;
    }

    /**
     * Get the product which is associated to a type of issue
     */
    public Product getProductWithTypeOfIssue(@NonNull String typeOfIssue) {
        HashMap<String, Object> equalCond = new HashMap<>();
        equalCond.put("typeOfIssue", typeOfIssue);
        // Sorted by id ascending with a limit of 1, so with several matches the lowest id wins; an
        // empty or null result yields null.
        List<Product> products = _dataController.getProductDao().query(equalCond,"id", true, Long.valueOf(1), Long.valueOf(-1));
        return (products != null && !products.isEmpty()) ? products.get(0) : null;
    }

    public boolean hasSubscriptions() {
        HashMap<String, Object> equalsCondition = new HashMap<>();
        equalsCondition.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
        HashMap<String, Object> notEqualsCondition = new HashMap<>();
        notEqualsCondition.put("subscriptionInterval", null);
        notEqualsCondition.put("subscriptionInterval", "unlimited");
        // True when at least one subscription-kind product passes the not-equal filter built from
        // the map.
        return _dataController.getProductDao().countQuery(equalsCondition, notEqualsCondition) > 0;
    }

    /**
     * Get all subscriptions products that existing
     */
    public List<Product> getSubscriptions() {
        HashMap<String, Object> equalsCondition = new HashMap<>();
        equalsCondition.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
        HashMap<String, Object> notEqualsCondition = new HashMap<>();
        notEqualsCondition.put("subscriptionInterval", null);
        notEqualsCondition.put("subscriptionInterval", "unlimited");
        // Uses the same filters as hasSubscriptions, so a true answer there matches a non-empty
        // list here.
        return _dataController.getProductDao().query(equalsCondition, notEqualsCondition, "id", true, -1l, -1l);
    }

    /**
     * Get all subscriptions products that are available for user
     */
    public List<Product> getAvailableSubscriptions() {
        List<Product> subscriptions = getSubscriptions();
        // A null result is replaced so callers always get a list.
        if (subscriptions == null) {
            subscriptions = new ArrayList<>();
        }
        // Testers see every subscription; everyone else loses entries with an empty or null price.
        // Example: [P1 "2.99", P2 ""] gives [P1] for a non-tester and both for a tester.
        if (!isTester()) {
            Product product;
            Iterator<Product> iterator = subscriptions.iterator();
            while(iterator.hasNext()) {
                product = iterator.next();
                if (TextUtils.isEmpty(product.getPrice())) {
                    iterator.remove();
                }
            }
        }
        return subscriptions;
    }

    /**
     * Return true if the user is subscribed to any subscription.
     */
    public boolean isSubscribed() {
        HashMap<String, Object> equalsCondition = new HashMap<>();
        equalsCondition.put("isSubscribed", true);
        // No not-equal conditions, so any product flagged subscribed, of any kind, makes this
        // true.
        return _dataController.getProductDao().countQuery(equalsCondition, null) > 0;
    }

    /**
     * Every incoming product is marked subscribed. A known id takes the stored family; an unknown
     * id borrows the family of a stored product with the same non-empty label, or gets a new
     * subscribed family with an auto id and that label. Each id is appended to the user data at
     * most once, but the user data is not persisted here.
     */
    private void updateProductsInDatabase(List<Product> subscribedProductList) {
        List<Product> productsToSave = new ArrayList<>();
        HashMap<String, Product> allProductsMap = new HashMap<>();
        List<Product> allProductsList = getAllProducts();
        for (Product currentProduct : allProductsList) {
            allProductsMap.put(currentProduct.getId(), currentProduct);
        }

        for (Product productInfoProduct : subscribedProductList) {
            productInfoProduct.setSubscribed(true);
            if (allProductsMap.containsKey(productInfoProduct.getId())) {
                productInfoProduct.setSubscriptionFamily(allProductsMap.get(productInfoProduct.getId()).getSubscriptionFamily());
                productsToSave.add(productInfoProduct);
                // The contains check keeps the subscribed id list free of duplicates.
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(productInfoProduct.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(productInfoProduct.getId());
                }
            } else {
                boolean found = false;
                // HashMap key order is unspecified, so when several stored products share the
                // label, which family is copied is not fixed.
                for (String titleProductsMapKey : allProductsMap.keySet()) {
                    Product titleProduct = allProductsMap.get(titleProductsMapKey);
                    if (!TextUtils.isEmpty(titleProduct.getLabel()) && !TextUtils.isEmpty(productInfoProduct.getLabel())
                            && titleProduct.getLabel().contentEquals(productInfoProduct.getLabel())) {
                        productInfoProduct.setSubscriptionFamily(titleProduct.getSubscriptionFamily());
                        found = true;
                        break;
                    }

                }

                // The new family only exists as a reference on the incoming product; no separate
                // save of it happens in this method.
                if (!found) {
                    Product newFamily = new Product();
                    newFamily.setId(Product.getAutoId());
                    newFamily.setKind(ConnectionGlobals.ProductKind.Subscription);
                    newFamily.setSubscribed(true);
                    newFamily.setLabel(productInfoProduct.getLabel());
                    productInfoProduct.setSubscriptionFamily(newFamily);
                }
                productsToSave.add(productInfoProduct);
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(productInfoProduct.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(productInfoProduct.getId());
                }
            }
        }

        saveProducts(productsToSave, false);
    }

    /**
     * Loads the stored product or starts a blank one, overlays the server info and forces the
     * flag; the caller is responsible for saving it.
     */
    private Product updateProduct(ProductInfo productInfo, boolean isSubscribed) {
        Product product = getProductWithId(productInfo.getProductId());
        if (product == null) {
            product = new Product();
        }
        product.updateProductFromProductInfo(productInfo);
        product.setSubscribed(isSubscribed);
        return product;
    }

    /**
     * Removes every id of the first list, adds the ids of the second, then persists. Example:
     * stored ids [P1, P2, X], all [P1, P2], user [P2] give [X, P2].
     */
    private void updateUserProductsInUserData(List<Product> allCurrentTitleProducts, List<Product> userCurrentTitleProducts) {
        if (allCurrentTitleProducts != null && !allCurrentTitleProducts.isEmpty()) {
            for (Product subscription : allCurrentTitleProducts) {
                _connectionHelper.getUserData().getSubscribedProducts().remove(subscription.getId());
            }
        }
        if (userCurrentTitleProducts != null && !userCurrentTitleProducts.isEmpty()) {
            for (Product userSubscription : userCurrentTitleProducts) {
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(userSubscription.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(userSubscription.getId());
                }
            }
        }
        _connectionHelper.getUserData().save();
    }

    /**
     * Every product's subscribed flag is overwritten with fromUserApp, and links are created only
     * when a title is given. It returns the same product objects it saved.
     */
    private List<Product> updateProductsInDatabase(List<Product> products, Title titleAssociated, boolean fromUserApp) {
        List<TitleProduct> titlesProducts = new ArrayList<>();
        List<Product> productsToSave = new ArrayList<>();
        for (Product product : products) {
            product.setSubscribed(fromUserApp);
            productsToSave.add(product);
            if (titleAssociated != null) {
                titlesProducts.add(new TitleProduct(titleAssociated, product));
            }
        }
        saveProducts(productsToSave, false);
        saveTitlesProducts(titlesProducts);
        return productsToSave;
    }
    //endregion

    //region TitleProduct methods
    public final void saveTitlesProducts(@Nullable final List<TitleProduct> titlesProducts) {
        // A null or empty list is a no-op; otherwise the links are written under the shared lock.
        if (titlesProducts != null && !titlesProducts.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getTitleProductDao().createOrUpdate(titlesProducts);
            }
        }
    }

    public List<TitleProduct> getTitlesProducts(final boolean withFamily) {
        List<TitleProduct> titlesProducts = new ArrayList<>();
        // With families, every link row is returned; otherwise only links whose product has a
        // non-null subscribe_family, found through a join.
        if (withFamily) {
            titlesProducts = _dataController.getTitleProductDao().fetchAll();
        } else {
            try {
                QueryBuilder<TitleProduct, String> titleProductQueryBuilder = _dataController.getTitleProductDao().queryBuilder();

                QueryBuilder<Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
                productQueryBuilder.where().isNotNull("subscribe_family");

                titlesProducts = titleProductQueryBuilder.join(productQueryBuilder).query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return titlesProducts;
    }

    public List<Product> getProductFamiliesFromTitle(final String titleID) {
        List<Product> products = new ArrayList<>();

        try {
            QueryBuilder<Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
            QueryBuilder<TitleProduct, String> titleProductStringQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
            titleProductStringQueryBuilder.where().eq("titleId", titleID);

            // Keeps linked products with no subscribe_family whose type is the empty string, which
            // is the opposite family test to getProductsFromTitle.
            productQueryBuilder.where().isNull("subscribe_family").and().eq("type", "");

            List<TitleProduct> titleProducts = titleProductStringQueryBuilder.join(productQueryBuilder).query();
            for (TitleProduct titleProduct : titleProducts) {
                products.add(titleProduct.getProduct());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return products;
    }

    public List<Product> getProductsFromTitle(final String titleID) {
        return getProductsFromTitle(titleID, false);
    }

    public List<Product> getProductsFromTitle(final String titleID, final boolean withFamily) {
        return getProductsFromTitle(titleID, withFamily, false);
    }

    public List<Product> getUserProductsFromTitle(final String titleID) {
        return getUserProductsFromTitle(titleID, false);
    }

    public List<Product> getUserProductsFromTitle(final String titleID, final boolean withFamily) {
        return getProductsFromTitle(titleID, withFamily, true);
    }

    /**
     * Filter combinations: no family and not user gives subscribe_family not null; no family and
     * user adds AND isSubscribed; family and user gives isSubscribed only; family and not user
     * applies no product filter. A query error returns an empty list.
     */
    private List<Product> getProductsFromTitle(final String titleID, final boolean withFamily, final boolean fromUser) {
        List<Product> products = new ArrayList<>();

        try {
            QueryBuilder<Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
            QueryBuilder<TitleProduct, String> titleProductStringQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
            titleProductStringQueryBuilder.where().eq("titleId", titleID);

            if (!withFamily || fromUser) {
                Where<Product, String> productWhere = productQueryBuilder.where();

                if (!withFamily) {
                    productWhere.isNotNull("subscribe_family");
                }
                if (fromUser) {
                    if (!withFamily) {
                        // The and() is needed only when the family clause was already added,
                        // otherwise the Where would start with a dangling conjunction.
                        productWhere.and();
                    }
                    productWhere.eq("isSubscribed", true);
                }

                productQueryBuilder.setWhere(productWhere);
            }

            List<TitleProduct> titleProducts = titleProductStringQueryBuilder.join(productQueryBuilder).query();
            for (TitleProduct titleProduct : titleProducts) {
                products.add(titleProduct.getProduct());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return products;
    }

    public List<Title> getTitleFromProduct(final Product product) {
        List<Title> titles = new ArrayList<>();

        try {
            QueryBuilder<Title, String> titleQueryBuilder = _dataController.getTitleDao().queryBuilder();
            QueryBuilder<TitleProduct, String> titleProductStringQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
            // Link rows for the product's id are joined to titles; a SQLException leaves an empty
            // list.
            titleProductStringQueryBuilder.where().eq("productId", product.getId());

            List<TitleProduct> titleProducts = titleProductStringQueryBuilder.join(titleQueryBuilder).query();
            for (TitleProduct titleProduct : titleProducts) {
                titles.add(titleProduct.getTitle());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return titles;
    }

    public boolean deleteTitleProductsLinks(final Title toRemove) {
        // True only when the DAO reports exactly one link row removed for this title.
        return  1 == _dataController.getTitleProductDao().delete("titleId", toRemove);
    }

    public boolean deleteTitleProductsLinks(final Product toRemove) {
        return  1 == _dataController.getTitleProductDao().delete("productId", toRemove);
    }

    public boolean deleteTitleProductsLinks(final List<Title> allToRemove) {
        boolean res = false;
        // Deletes by titleId in one batch: each title id is queued and the commit applies them
        // together. A null deleter raises inside the try, so it and any other failure print a
        // trace and return false.
        SuperDao<TitleProduct, String>.Deleter deleter = _dataController.getTitleProductDao().buildDeleter("titleId", true);

        try {
            if (deleter == null) {
                throw  new RuntimeException("Couldn't create the deleter, :(");
            } else {
                for (Title title : allToRemove) {
                    deleter.delete(title.getId());
                }
                deleter.commit();
                res = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }
    //endregion

    //region Source methods
    public List<Source> getAllSources() {
        // Every source sorted by id ascending, with the same -1 limit and offset pair used
        // elsewhere for an unbounded query.
        return _dataController.getSourceDao().query(null,"id", true, Long.valueOf(-1), Long.valueOf(-1));
    }

    protected final void saveSource(@Nullable final Source source) {
        if (source != null) {
            synchronized (_dataController) {
                _dataController.getSourceDao().createOrUpdate(source);
            }
        }
    }

    protected final void saveSources(@Nullable final List<Source> sources) {
        // A null or empty list skips the lock and the write entirely.
        if (sources != null && !sources.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getSourceDao().createOrUpdate(sources);
            }
        }
    }

    public void deleteSources(List<Source> toRemove) {
        // One delete per source, with results ignored and no lock taken, unlike the save methods.
        for (Source current : toRemove) {
            _dataController.getSourceDao().delete("id", current.getId());
        }
    }

    private void clearDifferencesForSources (@Nullable IssueInfo issueInfo) {
        // A null issue info does nothing; otherwise it is wrapped in a one-element list and passed
        // to the list overload.
        if (issueInfo != null) {
            List<IssueInfo> issueInfoList = new ArrayList<>();
            issueInfoList.add(issueInfo);
            clearDifferencesForSources(issueInfoList);
        }
    }
    //endregion
}
