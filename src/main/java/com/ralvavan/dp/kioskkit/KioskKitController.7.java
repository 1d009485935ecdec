/*
 * Keeps the local kiosk database in step with catalogue data from the connection layer, and
 * answers queries on that data. Read methods query issue and title DAOs through _dataController
 * and pass every result through isIssueAvailable, so callers only see available issues. Write
 * paths turn TitleInfo and IssueInfo objects into Title, Product and Issue rows. They collect
 * product ids, fetch SKUs with a blocking call to _skuModule and attach them, then delete the old
 * rows or links before saving the new ones. Category removal walks the category tree recursively
 * through batched deleters, and deleter failures are printed and swallowed, so callers get no
 * error.
 */
package com.ralvavan.dp.kioskkit;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.utils.CollectionsUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Final controller that receives connection, demo, initialization and library-display callbacks.
 * The static flags below are read on every title update, so changing them at runtime changes later
 * updates.
 */
public final class KioskKitController implements ConnectionListener,
        DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * When true, updateTitlesInDatabase logs how many auto products were deleted. It controls
     * nothing else in the code shown.
     */
    public static boolean LOG_ENABLE = false;


    /**
     * With the default true, updateTitlesInDatabase does not request issue lists for each saved
     * title.
     */
    @Deprecated
    public static boolean UPDATED_ONLY_TITLES = true;
    /**
     * With the default true, no user subscription request is made during a title update, whatever
     * MULTIPLE_TITLES_SUBSCRIPTIONS holds.
     */
    @Deprecated
    public static boolean DONT_REQUEST_USER_SUBSCRIPTIONS = true;
    /**
     * Only read when DONT_REQUEST_USER_SUBSCRIPTIONS is false. True requests subscriptions once
     * before the title loop; false requests them per title inside the loop.
     */
    @Deprecated
    public static boolean MULTIPLE_TITLES_SUBSCRIPTIONS = false;

    /* ************************************************************************************** */
    /* ************************************ PRIVATE FIELDS ********************************** */
    /* ************************************************************************************** */

    /**
     * The KioskDataController used for connection to database
     */
    private final KioskKitDataController _dataController;
    /**
     * Used to send pending subscription purchases to the current account after titles are saved.
     */
    private ConnectionHelper _connectionHelper;
    /**
     * Builds the NoTitlesError and NoIssuesError values that are passed to performError.
     */
    private ConnectionErrorFactory _connectionErrorFactory;
    /**
     * Kind of issue request last started; it is set together with _issueRequestDate.
     */
    private ControllerIssueRequestType _issueRequest;
    private Date _issueRequestDate;

    /**
     * Source of SKUs for product ids. When null, requestSkusInternal returns an empty list, and
     * products and issues keep the SKUs they already carry.
     */
    private SkuModuleImpl _skuModule;

    //Maximum time in milliseconds to wait for an asynchronous result before going on
    private static long MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS = 5000l;


    /* ************************** Methods for database access ******************************* */


    public void updateIssuesForYearInDate(Date month) {
        // The request type and its date are stored in shared fields before delegating, so the year
        // request stays paired with its date.
        _issueRequest = ControllerIssueRequestType.ControllerIssueRequestYear;
        _issueRequestDate = month;
        updateIssueInDate(month, Calendar.YEAR);
    }
    private void updateIssueInDate(Date month, int timeInterval) {

    }

    /**
     * Gets the issue in the database by its id
     * If the issue is not available, the method returns null
     *
     * @param issueId an issue id
     * @return the issue with the id or null
     */
    public Issue getIssue(String issueId) {
        Issue issue = null;
        // A null or empty id skips the query, and the method returns null.
        if (issueId != null && issueId.length() > 0) {
            List<Issue> result = _dataController.getIssueDao().queryEqual("id", issueId);
            // Only the first match is considered. If it exists but is not available, null is
            // returned and no further rows are examined.
            if (result.size() > 0 && isIssueAvailable(result.get(0))) {
                issue = result.get(0);
            }
        }
        return issue;
    }


    /**
     * Gets the available issues of the title with the given id
     *
     * @param titleId a title id
     * @return the list of available issues
     */
    public List<Issue> getIssueForTitleWithId(String titleId) {
        List<Issue> allIssues = new ArrayList<Issue>();
        // A null or empty title id yields an empty list without touching the database.
        if (!TextUtils.isEmpty(titleId)) {
            List<Title> issueNumber = _dataController.getTitleDao().queryEqual("id", titleId);
            if (issueNumber.size() > 0) {
                // Issues come from the first matching Title's own issue collection, not from a
                // separate issue query.
                if (issueNumber.get(0).getIssues().size() > 0) {
                    allIssues.addAll(issueNumber.get(0).getIssues());
                }
            }
        }

        // Filtering happens in memory after loading, so every issue of the title is read even when
        // few are available.
        List<Issue> mainIssues = CollectionsUtils.filter(allIssues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });
        return mainIssues;
    }

    /**
     * get the latest available issues for a title
     *
     * @param titleId a title id
     * @param limit   limit results
     * @return the list of available issues, newest first
     */
    public List<Issue> getIssueForTitleWithIdAndlimit(String titleId, int limit) {
        List<Issue> allIssues = new ArrayList<Issue>();
        if (!TextUtils.isEmpty(titleId)) {
            // The DAO takes a map from a column name to a Boolean flag, alongside the match column
            // and its values; here publicationDate is given the flag false.
            HashMap<String, Boolean> condition = new HashMap<String, Boolean>();
            condition.put("publicationDate", false);

            List<String> argsBundleId = new ArrayList<String>();
            argsBundleId.add(titleId);
            // Issues are matched on the titleBundleId column using the title id. The query applies
            // the limit before availability filtering, so with limit 5 and two unavailable issues
            // among the five rows, only three are returned.
            allIssues = _dataController.getIssueDao().query("titleBundleId", argsBundleId, condition, Long.valueOf(limit));

        }

        // Also runs when titleId is empty, turning the empty initial list into an empty result.
        List<Issue> mainIssues = CollectionsUtils.filter(allIssues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });


        return mainIssues;
    }

    /**
     * Gets the issues which have their id inside the list of ids
     *
     * @param issueIdList the list of ids
     * @return the list of issues
     */
    public List<Issue> getIssuesWithIds(Set<String> issueIdList) {
        // Passes -1 for both offset and limit; how -1 is interpreted is left to the DAO.
        return getIssuesWithIds(issueIdList, -1L, -1L);
    }


    /**
     * Gets the issues which have their id inside the list of ids
     *
     * @param issueIdList the list of ids
     * @param offset      the offset of the results
     * @param limit       the maximum number of results
     * @return the list of issues
     */
    public List<Issue> getIssuesWithIds(Set<String> issueIdList, Long offset, Long limit) {
        List<String> idArgs = new ArrayList<String>();
        // The set must not be null, because the loop iterates it directly. Null and empty ids are
        // dropped, so {"a", "", null} queries only "a".
        for (String id : issueIdList) {
            if (null != id && id.length() > 0) {
                idArgs.add(id);
            }
        }

        HashMap<String, Boolean> condition = new HashMap<String, Boolean>();
        condition.put("publicationDate", false);


        // The DAO receives limit before offset, the reverse of this method's parameter order.
        // Availability is checked after paging, so a page may hold fewer than limit issues.
        List<Issue> allIssues = _dataController.getIssueDao().query("id", idArgs, condition, limit, offset);
        List<Issue> mainIssues = CollectionsUtils.filter(allIssues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });
        return mainIssues;

    }

    /**
     * Gets the issues which have their id inside the list of ids
     *
     * @param issueIdList the list of ids
     * @return the list of issues
     */
    public List<Issue> getIssuesWithIds(Set<String> issueIdList, HashMap<String, Boolean> condition) {
        // Same id cleaning as the paged overload, but the caller's condition map replaces the
        // fixed publicationDate entry.
        List<String> idArgs = new ArrayList<String>();
        for (String id : issueIdList) {
            if (null != id && id.length() > 0) {
                idArgs.add(id);
            }
        }

        // A null limit is passed, and the result is filtered for availability afterwards.
        List<Issue> allIssues = _dataController.getIssueDao().query("id", idArgs, condition, null);
        List<Issue> mainIssues = CollectionsUtils.filter(allIssues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });
        return mainIssues;
    }

    /**
     * Returns the number of purchased issues
     *
     * @return the number of purchased issues
     */
    public long numberOfPurchasedIssues() {
        HashMap<String, Object> condition = new HashMap<String, Object>();
        // Counts every row whose acquired column is true without applying isIssueAvailable, so the
        // count can differ from the sizes of the filtered lists above.
        condition.put("acquired", true);
        return _dataController.getIssueDao().countQuery(condition, null);
    }


    /**
     * Test if the issue is in the database
     *
     * @param issueId the issue id
     * @return "true" if in database, "false" otherwise
     */
    public boolean isIssueInDatabase(String issueId) {
        HashMap<String, Object> condition = new HashMap<String, Object>();
        // The id goes into the condition unchecked, unlike getIssue, which rejects null or empty
        // ids. Availability is not tested, so an unavailable issue still counts as present.
        condition.put("id", issueId);
        return _dataController.getIssueDao().countQuery(condition, null) > 0;
    }


    /**
     * Removes the stored rows whose ids match the given issues, so the following save writes them
     * anew instead of merging with old data.
     */
    private void clearDifferencesForIssues(@NonNull List<Issue> issuesToUpdate) {
        if (null != issuesToUpdate && !issuesToUpdate.isEmpty()) {

            // One batched deleter keyed on id collects every delete and applies them all on
            // commit.
            SuperDao<Issue, String>.Deleter deleter = _dataController.getIssueDao().buildDeleter("id", true);

            try {
                // A null deleter is turned into an exception so that it lands in the same catch
                // that prints and ignores failures.
                if (null == deleter) {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

                for (Issue issueToDelete : issuesToUpdate) {
                    deleter.delete(issueToDelete.getId());
                }

                // If any delete or the commit throws, the error is printed and the method returns
                // normally; saveIssuesAndSources then saves the issues anyway.
                deleter.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delete all the links between this category and the issues
     * and remove the category from the database
     *
     * @param category the category to delete
     */
    private void deleteCategory(@Nullable Category category) {
        // A null category is ignored. Otherwise the category is wrapped in a one-element list so
        // it can use the batched path.
        if (null != category) {
            List<Category> categoryToDeleteList = new ArrayList<Category>();
            categoryToDeleteList.add(category);

            deleteCategories(categoryToDeleteList);
        }
    }

    /**
     * Deletes a list of categories
     * and removes their links with issues and titles
     *
     * @param categoryToDeleteList the categories to delete
     */
    private void deleteCategories(@NonNull List<Category> categoryToDeleteList) {
        if (null != categoryToDeleteList && !categoryToDeleteList.isEmpty()) {
            //prepare deleters
            SuperDao<Category, String>.Deleter deleter = _dataController.getCategoryDao().buildDeleter("id", true);
            // Link tables are keyed on categoryId, so each delete removes all issue and title
            // links of that category at once.
            SuperDao<CategoryIssue, String>.Deleter categoryIssueDeleter = _dataController.getCategoryIssueDao().buildDeleter("categoryId", true);
            SuperDao<CategoryTitle, String>.Deleter categoryTitleDeleter = _dataController.getCategoryTitleDao().buildDeleter("categoryId", true);

            try {
                if (null == deleter || null == categoryIssueDeleter || null == categoryTitleDeleter) {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

                // Each category id is queued on all three deleters before any commit runs.
                for (Category categoryToRemove : categoryToDeleteList) {
                    deleter.delete(categoryToRemove.getId());
                    categoryIssueDeleter.delete(categoryToRemove.getId());
                    categoryTitleDeleter.delete(categoryToRemove.getId());
                }

                // Commits run in the order categories, issue links, title links. A failure in one
                // skips the later ones, and the exception is only printed.
                deleter.commit();
                categoryIssueDeleter.commit();
                categoryTitleDeleter.commit();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes all root categories (categories without parent) of the database
     * together with their children
     */
    private void deleteAllRootCategories() {
        // Root categories are those whose categoryParentId is null; only the id column is
        // projected.
        List<Category> allRootCategoryInDatabase = _dataController.getCategoryDao().queryIsNullWithProjection("categoryParentId", new Long(0), "id");
        deleteCategoriesAndChildren(allRootCategoryInDatabase);
    }

    /**
     * Keeps the root categories present in reponseData and removes the others together with their
     * subtrees.
     */
    private void deleteNonPresentRootCategories(@NonNull List<Category> reponseData) {
        List<Category> allRootCategoryInDatabase = _dataController.getCategoryDao().queryIsNullWithProjection("categoryParentId", new Long(0), "id");
        List<Category> allCategoryToRemove = new ArrayList<Category>();
        for (Category c : allRootCategoryInDatabase) {
            // Membership is tested through contains, so it relies on Category equality, and each
            // stored root is compared against every response entry.
            if (!reponseData.contains(c)) {
                allCategoryToRemove.add(c);
            }
        }

        deleteCategoriesAndChildren(allCategoryToRemove);
    }

    private void deleteNonPresentCategoriesOfParent(@NonNull List<Category> reponseData, String parentId) {
        // Stored children of parentId are loaded by categoryParentId and projected to id. Any
        // child not in reponseData is removed with its subtree.
        List<Category> allCategoriesInDatabase = _dataController.getCategoryDao().queryEqualWithProjection("categoryParentId", parentId, "id");
        List<Category> allCategoryToRemove = new ArrayList<Category>();
        for (Category c : allCategoriesInDatabase) {
            if (!reponseData.contains(c)) {
                allCategoryToRemove.add(c);
            }
        }

        deleteCategoriesAndChildren(allCategoryToRemove);
    }

    /**
     * Deletes a list of categories and, recursively, their descendants. For categories that have
     * items but no subcategories, their issue and title links are removed too.
     */
    private void deleteCategoriesAndChildren(@NonNull List<Category> list) {
        //prepare deleters
        SuperDao<Category, String>.Deleter deleter = _dataController.getCategoryDao().buildDeleter("id", true);
        try {
            if (null == deleter) {
                throw new RuntimeException("Couldn't create the deleter, :(");
            }

            List<Category> toDelete = new ArrayList<Category>();
            List<Category> toDeleteLinks = new ArrayList<Category>();

            // Each category is queued for deletion, then exactly one branch applies. If it has
            // subcategories, they are collected for a recursive pass; otherwise its links are
            // queued when itemsCount is positive. A category with both subcategories and items
            // only takes the first branch.
            for (Category categoryParent : list) {
                deleter.delete(categoryParent.getId());

                //Does this category have subcategories ?
                if (categoryParent.getSubcategoriesCount() > 0) {
                    // Children are loaded from the database by parent id. They are deleted on the
                    // next recursion level, and their own children on the level after that.
                    toDelete.addAll(getSubcategoriesIdsForCategoryFromDatabase(categoryParent.getId(), 0));
                } else
                //Does this category have items ?
                if (categoryParent.getItemsCount() > 0) {
                    toDeleteLinks.add(categoryParent);
                }
            }

            //These categories have subcategories, we should delete them with the same method
            if (!toDelete.isEmpty()) {
                // The recursion finishes before this level's deleter commits, so children are
                // removed before their parents. For a three-level tree, the leaves commit first,
                // then the middle level, then the roots.
                deleteCategoriesAndChildren(toDelete);
            }
            //These categories have items, we delete the links
            if (!toDeleteLinks.isEmpty()) {
                deleteLinksForCategories(toDeleteLinks);
            }

            // If anything above throws, this commit is skipped and none of this level's queued
            // deletes are applied.
            deleter.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the links from this category to its items
     * but does not delete the category itself
     *
     * @param category a category
     */
    private void deleteLinksForCategory(@NonNull Category category) {
        // These deletes run immediately rather than in a batch; a null category does nothing.
        if (null != category) {
            _dataController.getCategoryIssueDao().delete("categoryId", category.getId());
            _dataController.getCategoryTitleDao().delete("categoryId", category.getId());
        }
    }

    /**
     * Deletes the links from a list of categories to their items (issues and titles)
     * but does not delete the categories themselves
     *
     * @param categories a list of categories
     */
    private void deleteLinksForCategories(@NonNull List<Category> categories) {
        // Null or empty input returns at once without building deleters.
        if (null != categories && !categories.isEmpty()) {
            //prepare deleters
            SuperDao<CategoryIssue, String>.Deleter categoryIssueDeleter = _dataController.getCategoryIssueDao().buildDeleter("categoryId", true);
            SuperDao<CategoryTitle, String>.Deleter categoryTitleDeleter = _dataController.getCategoryTitleDao().buildDeleter("categoryId", true);

            try {
                if (null == categoryIssueDeleter || null == categoryTitleDeleter) {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

                // Both link tables receive the same category id, so no link of that category is
                // left in either table.
                for (Category category : categories) {
                    categoryIssueDeleter.delete(category.getId());
                    categoryTitleDeleter.delete(category.getId());
                }

                // Issue links commit before title links; if the first commit throws, the second is
                // skipped.
                categoryIssueDeleter.commit();
                categoryTitleDeleter.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /* ******************************* IssueInfo -> Issue ************************************* */

    @Nullable
    private Issue updateIssueInDatabase(@NonNull Title title, @Nullable IssueInfo issueInfo) {
        Issue issueToReturn = null;

        // A null issueInfo returns null. Otherwise the single info goes through the list path with
        // cleanup requested, and the first saved issue is returned, or null if none was produced.
        if (null != issueInfo) {
            //Transform issue info to issue
            List<IssueInfo> inputList = new ArrayList<IssueInfo>();
            inputList.add(issueInfo);
            List<Issue> issues = updateIssuesInDatabase(title, inputList, true);
            if (!issues.isEmpty()) {
                issueToReturn = issues.get(0);
            }
        }
        return issueToReturn;
    }

    /**
     * Saves the list of issue infos to issues in the database,
     * get their skus and remove their possible differences with the issues joined to the title tuple
     *
     * @param title               the title linked to the issue infos
     * @param issueInfoList       the issue info list
     * @param shouldCleanupIssues not used, issues are always cleaned up
     * @return the list of updated issues
     */
    @NonNull
    private List<Issue> updateIssuesInDatabase(@NonNull Title title, @Nullable List<IssueInfo> issueInfoList, boolean shouldCleanupIssues) {
        List<Issue> issuesToSave;

        // For null or empty input, an empty mutable list is returned and the database is
        // untouched.
        if (null != issueInfoList && !issueInfoList.isEmpty()) {
            // The transformer splits the infos into issues, sources and the product ids whose SKUs
            // need refreshing. transform must run before its getters are read.
            IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(title, issueInfoList);
            issueInfosToIssuesTransformer.transform();

            issuesToSave = issueInfosToIssuesTransformer.getIssuesToSave();
            List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();

            // Blocks for up to MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS, so
            // this whole method must not run on the main thread.
            List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
            // SKUs are attached to the in-memory issues before saving, so they are written
            // together with them.
            updateSkusForIssues(skuList, issuesToSave);


            // Cleanup is always requested here, so stored rows for these issue ids are deleted
            // before the new ones are saved.
            saveIssuesAndSources(issueInfoList, true, issuesToSave, sourcesToSave);
        } else {
            issuesToSave = new ArrayList<Issue>();
        }

        return issuesToSave;
    }

    /**
     * This is used to get the sku of products
     * This method blocks while waiting for the result and must be launched in a background thread
     *
     * @param productIdList The product id list
     * @return the retrieved skus
     */
    @NonNull
    private List<Sku> requestSkusInternal(List<String> productIdList) {
        final List<Sku> resultList = new ArrayList<Sku>();

        // Without a SKU module, or with no ids, nothing is requested and the empty list is
        // returned.
        if (_skuModule != null && productIdList != null && productIdList.size() > 0) {
            // A local monitor and flag bridge the asynchronous callback into this blocking call.
            final Object dbLock = new Object();
            final AtomicBoolean skusUpdated = new AtomicBoolean(false);
            _skuModule.retrieveSkuList(productIdList, 2, new Callback<List<Sku>>() {
                @Override
                public void callback(@Nullable List<Sku> result, int outputFlags, @NonNull ConnectionError error) {
                    // A null result adds nothing; the error argument is not inspected.
                    if (result != null) {
                        resultList.addAll(result);
                    }
                    // The flag is set under the lock, so the waiting thread cannot miss the
                    // notification.
                    synchronized (dbLock) {
                        skusUpdated.set(true);
                        dbLock.notify();
                    }
                }
            });

            //Wait for the result
            synchronized (dbLock) {
                try {
                    // If the callback has already run, the wait is skipped. Otherwise the thread
                    // waits at most 5000 ms and returns whatever SKUs have arrived by then.
                    if (!skusUpdated.get()) {
                        dbLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is printed, and the method returns with the SKUs gathered so
                    // far.
                    e.printStackTrace();
                }
            }
        }
        return resultList;
    }

    private void updateSkusForProducts(List<Sku> skuList, List<Product> productListToUpdate) {
        // Each retrieved SKU replaces the SKU of every product whose current SKU has the same
        // product id; products without a SKU are left alone. With SKUs for A and B and products
        // holding A, A and C, both A products are updated and C keeps its SKU.
        if (skuList != null) {
            for (Sku sku : skuList) {
                if (sku != null && !TextUtils.isEmpty(sku.getProductId())) {
                    for (Product product : productListToUpdate) {
                        if (product.getSku() != null && sku.getProductId().equals(product.getSku().getProductId())) {
                            product.setSku(sku);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same matching as updateSkusForProducts, applied to issues: a product id shared by several
     * issues updates all of them.
     */
    private void updateSkusForIssues(List<Sku> skuList, List<Issue> issueListToUpdate) {
        if (skuList != null) {
            for (Sku sku : skuList) {
                if (sku != null && !TextUtils.isEmpty(sku.getProductId())) {
                    for (Issue issue : issueListToUpdate) {
                        if (issue.getSku() != null && sku.getProductId().equals(issue.getSku().getProductId())) {
                            issue.setSku(sku);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sources of the infos are cleared first, then the issue rows, so the saves that follow insert
     * fresh data rather than mixing it with stale rows.
     */
    private void saveIssuesAndSources(List<IssueInfo> issueInfoList, boolean shouldCleanupIssues, List<Issue> issuesToSave, List<Source> sourcesToSave) {
        //Clear the differences with the possible sources of the issue that is already in the database
        clearDifferencesForSources(issueInfoList);
        if (shouldCleanupIssues) {
            clearDifferencesForIssues(issuesToSave);
        }
        saveIssues(issuesToSave);
        saveSources(sourcesToSave);

        // After saving, each issue without a sources collection gets an empty foreign collection,
        // so later reads of getForeignSources return a collection instead of null.
        for (Issue currentIssue : issuesToSave) {
            //Initialize the sources foreign list, even if it's empty
            if (currentIssue.getForeignSources() == null) {
                _dataController.getIssueDao().assignEmptyForeignCollection(currentIssue, "sources");
            }
        }

    }


    /* ******************************* ConnectionInfo -> Object ************************************* */

    /**
     * Returns the stored Title with the id of the given TitleInfo,
     * or a new Title built from the TitleInfo if none is found
     *
     * @param titleInfo the TitleInfo to process
     * @return the Title
     */
    protected Title transformTitleInfoToTitle(TitleInfo titleInfo) {
        // A stored title is returned as is, without merging titleInfo's fields into it. Updated
        // data therefore only reaches titles that are not yet stored.
        Title outTitle = null;
        String setId = titleInfo.getId();
        Title cachedTitle = getTitleWithId(setId);
        if (null == cachedTitle) {
            outTitle = Title.getTitleFromTitleInfo(titleInfo);
        } else {
            outTitle = cachedTitle;
        }
        return outTitle;
    }

    /**
     * Transform a list of TitleInfo to a list of Title
     *
     * @param titleInfoList TitleInfo list
     * @return Title list
     */
    protected List<Title> transformTitleInfoToTitle(List<TitleInfo> titleInfoList) {
        List<Title> tmpList = new ArrayList<Title>();

        // Null or empty input gives an empty list; output order follows input order.
        if (titleInfoList != null && !titleInfoList.isEmpty()) {

            for (TitleInfo t : titleInfoList) {
                tmpList.add(transformTitleInfoToTitle(t));
            }

        }

        return tmpList;
    }


    /* ********************************************************************************************* */
    /* ********************************** Methods for the projects titles *************************** */
    /* ********************************************************************************************* */


    @NonNull
    private List<Title> updateTitlesInDatabase(List<TitleInfo> arrayList) {
        // Product ids whose SKUs are fetched, gathered from every product and subscription
        // product. Duplicates are kept.
        List<String> skuProducts = new ArrayList<String>();

        if (!DONT_REQUEST_USER_SUBSCRIPTIONS && MULTIPLE_TITLES_SUBSCRIPTIONS) {
            // Get applicationUser's subscriptions
            requestApplicationUserSubscriptions();
        }

        List<Title> titlesToSave = new ArrayList<Title>();
        List<TitleProduct> titlesProducts = new ArrayList<TitleProduct>();
        // A set, so a product reached from several titles is saved once, as judged by Product
        // equality.
        Set<Product> productsToSave = new HashSet<Product>();
        Product parentSubscriptionProduct;
        Product subscriptionProduct;

        for (TitleInfo titleInfo : arrayList) {
            // A fresh Title is built from each info, unlike transformTitleInfoToTitle, which
            // reuses stored titles.
            Title title = Title.getTitleFromTitleInfo(titleInfo);

            // Store products into the Titles
            for (ProductInfo productInfo : titleInfo.getProducts()) {

                //If the product is already in database, let's update it with the new data
                parentSubscriptionProduct = getProductWithId(productInfo.getProductId());
                // A product already stored is updated in place; otherwise a new one is built from
                // the info.
                if (parentSubscriptionProduct == null) {
                    parentSubscriptionProduct = Product.getProductFromProductInfo(productInfo);
                } else {
                    parentSubscriptionProduct.updateProductFromProductInfo(productInfo);
                }

                if (!TextUtils.isEmpty(productInfo.getSku())) {
                    skuProducts.add(productInfo.getSku());
                }

                productsToSave.add(parentSubscriptionProduct);
                // Each title–product pair is recorded for the link table, which is rewritten after
                // the titles are saved.
                titlesProducts.add(new TitleProduct(title, parentSubscriptionProduct));

                //Add child products if they're available
                if (null != productInfo.getSubscriptionProducts()) {
                    // Child subscription products get the same load-or-create treatment and are
                    // tied to their parent through setSubscriptionFamily.
                    for (ProductInfo productInfoSubscription : productInfo.getSubscriptionProducts()) {

                        //If the product is already in database, let's update it with the new data
                        subscriptionProduct = getProductWithId(productInfoSubscription.getProductId());
                        if (subscriptionProduct == null) {
                            subscriptionProduct = Product.getProductFromProductInfo(productInfoSubscription);
                        } else {
                            subscriptionProduct.updateProductFromProductInfo(productInfoSubscription);
                        }

                        if (!TextUtils.isEmpty(productInfoSubscription.getSku())) {
                            skuProducts.add(productInfoSubscription.getSku());
                        }

                        subscriptionProduct.setSubscriptionFamily(parentSubscriptionProduct);
                        productsToSave.add(subscriptionProduct);
                        titlesProducts.add(new TitleProduct(title, subscriptionProduct));
                    }
                }

            }


            // Store the title and possibly request its issues
            if (null != title && null != title.getId()) {
                // Titles with a null id are left out of titlesToSave and are not saved, but their
                // products were already queued for saving above.
                titlesToSave.add(title);
                //Should we update the issues list for this title ?
                if (!UPDATED_ONLY_TITLES && title.getId() != null) {
                    // Runs only when UPDATED_ONLY_TITLES is false. The listener reports an update
                    // when issues arrive, NoIssuesError when the list is empty, and otherwise
                    // passes the connection error on.
                    requestIssuesForTitleWithId(title.getId(), new KioskKitIssuesListener() {
                        @Override
                        public void onIssuesUpdated(Title title, List<Issue> issueList, ConnectionError error) {
                            if (ConnectionError.isSuccess(error)) {
                                if (issueList.size() != 0) {
                                    performIssueListUpdated();
                                } else {
                                    performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                                }
                            } else {
                                performError(error);
                            }
                        }
                    });
                }

                if (!DONT_REQUEST_USER_SUBSCRIPTIONS && !MULTIPLE_TITLES_SUBSCRIPTIONS) {
                    // Get applicationUser's subscriptions
                    final String titleId = title.getId();
                    requestUserSubscriptionsForTitleId(titleId);
                }

            }
        }

        // One blocking SKU request covers all titles; it is made after the loop, so the wait
        // happens only once.
        List<Sku> skuList = requestSkusInternal(skuProducts);
        updateSkusForProducts(skuList, new ArrayList<Product>(productsToSave));
        // Products are saved before titles and links, so the links written below refer to stored
        // rows.
        saveProducts(new ArrayList<Product>(productsToSave), true);
        saveTitles(titlesToSave);


        // delete old links titles/products
        deleteTitleProductsLinks(titlesToSave);

        // add links between titles and products in database
        saveTitlesProducts(titlesProducts);

        // Runs after the new links are saved. The returned count is used only for logging.
        int nOfDeleteItem = deleteAutoProducts();
        if (LOG_ENABLE) {
            Log.e("KioskKitController", " autoProduct deletion : " + nOfDeleteItem);
        }


        // An empty input list is reported as NoTitlesError, even though the saves above ran with
        // nothing; any other size notifies that titles were updated.
        if (arrayList.size() == 0) {
            performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoTitlesError));
        } else {
            performTitlesUpdated();
        }

        // send the pending subscription purchases
        try {

            // Each pending subscription purchase is handed to executeDPConnectionTask as its own
            // task; this loop only schedules them.
            for (final PurchaseData subscriptionPurchased : loadSubscriptionsPurchasing()) {

                Runnable task = new Runnable() {


                    @Override
                    public void run() {

                        // Each task builds its own listener, with a null argument, to handle the
                        // result of adding the subscription.
                        final OnSubscriptionAddedListener onSubscriptionAddedListener = createOnSubscriptionAddedListener(null);

                        //Send subscription to endpoint
                        _connectionHelper.addSubscriptionToCurrentAccount(subscriptionPurchased.getSubscriptionId(), subscriptionPurchased.getTitleId(), subscriptionPurchased.getReceipJson(), subscriptionPurchased.getSignature(), subscriptionPurchased.getApiVersion(), subscriptionPurchased.isSandboxMode(), onSubscriptionAddedListener);
                    }
                };

                executeDPConnectionTask(task);

            }
        } catch (Exception e) {
            e.printStackTrace();
            // If reading the pending list or scheduling any task throws, the stored pending
            // purchases are cleared.
            clearSuscriptionsPurchasing();
        }

        // Returns the titles that had a non-null id, in input order.
        return titlesToSave;
    }


}
