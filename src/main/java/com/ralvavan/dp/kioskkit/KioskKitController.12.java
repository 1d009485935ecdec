/*
 * Serves kiosk category data from a local store and refreshes it from a remote connection helper.
 * Read methods query the DAOs held by the data controller, filter blank ids and unavailable
 * issues, and sort link rows in memory by their order field. Each request method runs a connection
 * call through executeDPConnectionTask. On success, a background task converts the received
 * CategoryInfo objects to Category models and posts a "got" callback to the UI handler. It then
 * waits up to five seconds for that callback to run, saves the rows under the data controller's
 * lock, and finally reports a "persisted" callback.
 */
package com.ralvavan.dp.kioskkit;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.CategoriesByIdsListener;
import com.ralvavan.dp.connection.listener.category.CategoryByIdListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoryListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.comparator.CategoryIssueComparator;
import com.ralvavan.dp.kioskkit.model.comparator.CategoryTitleComparator;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorCriteria;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorUtil;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the listener for connection, demo, helper-initialization and library-display events, and
 * holds the shared state that all request and query methods read.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Upper bound, in milliseconds, on how long a background save waits for its UI "got" callback
     * to run; after 5000 ms the save goes ahead whether or not the UI has run.
     */
    private static long MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS = 5000;

    /**
     * Source of every DAO used here, and also the monitor that the save methods synchronize on so
     * that their writes never interleave.
     */
    private final KioskKitDataController _dataController;
    /**
     * Performs the remote category requests; it must be set before any request method's task runs,
     * because each task dereferences it.
     */
    private ConnectionHelper _connectionHelper;

    /**
     * Serializes the image id lists and metadata of a CategoryInfo into the JSON string fields of
     * Category.
     */
    private Gson _gson;

    /**
     * Returns the stored categories whose id is in the given set, ordered by the
     * column-to-ascending map passed straight to the DAO. Null and empty ids are dropped first, so
     * {"a", "", null} becomes ["a"]; the set itself must not be null.
     */
    public List<Category> getCategoriesWithIds(@NonNull Set<String> ids, HashMap<String, Boolean> orderByWithColumnNameAndAscending) {
        List<String> idsTmp = new ArrayList<String>();
        for (String id :ids){
            if(id != null && id.length() > 0){
                idsTmp.add(id);
            }
        }

        // The ordering map may be null; it is forwarded unchanged, together with a null final
        // argument.
        List<Category> categories = _dataController.getCategoryDao().query("id", idsTmp, orderByWithColumnNameAndAscending, null);
        return categories;
    }

    @NonNull
    public List<String> getIssuesIdsForCategoryFromDatabase(@Nullable String categoryId, int limit) {
        List<String> issueIds = new ArrayList<String>();
        if (categoryId != null) {
            HashMap<String,Object> equalsCond = new HashMap<String,Object>();
            equalsCond.put("categoryId", categoryId);
            // Fetches at most limit link rows for the category, ordered by issueOrder ascending,
            // with -1 as the final argument.
            List<CategoryIssue> categoryIssueList = _dataController.getCategoryIssueDao().query(equalsCond, "issueOrder", true, (long)limit, -1L);
            // Re-sorts the fetched rows in memory by the ORDER_SORT criterion, ascending, so the
            // output order is decided by the comparator and not only by the database order.
            Collections.sort(categoryIssueList, ComparatorUtil.<CategoryIssue>getComparator(new ComparatorCriteria(CategoryIssueComparator.ORDER_SORT, true)));
            for (CategoryIssue ct : categoryIssueList) {
                // Issues that fail isIssueAvailable are skipped, so the list can be shorter than
                // limit even when the category has more links.
                if (isIssueAvailable(ct.getIssue())) {
                    issueIds.add(ct.getIssue().getId());
                }
            }
        }
        return issueIds;
    }

    @Nullable
    public List<Issue> getIssuesForCategoryFromDatabase(@Nullable String categoryId, int limit) {
        List<Issue> issuesToReturn = null;
        if (categoryId != null) {
            // The ids are looked up with an "id" IN-style query and null ordering, so the order of
            // the returned issues comes from the DAO, not from the sorted id list.
            List<Issue> issues = _dataController.getIssueDao().query("id", getIssuesIdsForCategoryFromDatabase(categoryId, limit), null, null);
            if (issues != null) {
                issuesToReturn = new ArrayList<Issue>();
                for (Issue issue : issues) {
                    if (isIssueAvailable(issue)) {
                        issuesToReturn.add(issue);
                    }
                }
            }
        }
        return issuesToReturn;
    }

    @NonNull
    public List<String> getTitlesIdsForCategoryFromDatabase(@Nullable String categoryId, int limit) {
        List<String> titleIds = new ArrayList<String>();
        if (categoryId != null) {
            // Equality query on categoryId, capped at limit rows; unlike the issue variant, no
            // availability filter is applied afterwards.
            List<CategoryTitle> categoryTitleList = _dataController.getCategoryTitleDao().queryEqual("categoryId", categoryId, (long)limit);

            Collections.sort(categoryTitleList, ComparatorUtil.<CategoryTitle>getComparator(new ComparatorCriteria(CategoryTitleComparator.ORDER_SORT, true)));

            for (CategoryTitle ct : categoryTitleList) {
                titleIds.add(ct.getTitle().getId());
            }
        }
        return titleIds;
    }

    @Nullable
    public List<Title> getTitlesForCategoryFromDatabase(@Nullable String categoryId, int limit) {
        List<Title> titles = null;
        if (categoryId != null) {
            titles = _dataController.getTitleDao().query("id", getTitlesIdsForCategoryFromDatabase(categoryId, limit), null, null);
        }
        return titles;
    }

    @NonNull
    public List<Category> getSubcategoriesForCategoryFromDatabase(@Nullable String categoryId, int limit) {
        List<Category> subcategories = new ArrayList<Category>();
        if (categoryId != null) {
            subcategories = _dataController.getCategoryDao().queryEqual("categoryParentId", categoryId, (long)limit);
        }
        return subcategories;
    }

    @NonNull
    public List<Category> getSubcategoriesIdsForCategoryFromDatabase(@Nullable String categoryId, int limit) {
        List<Category> subcategories = new ArrayList<Category>();
        if (categoryId != null) {
            subcategories = _dataController.getCategoryDao().queryEqualWithProjection("categoryParentId", categoryId, (long)limit, "id");
        }
        return subcategories;
    }

    /**
     * Returns every stored category, with no filter or limit.
     */
    public List<Category> getCategories() {
        return _dataController.getCategoryDao().fetchAll();
    }

    /**
     * Root categories are those whose categoryParentId is null, capped at limit rows.
     */
    public List<Category> getAllRootCategories(int limit) {
        return _dataController.getCategoryDao().queryIsNull("categoryParentId", (long) limit);
    }

    /**
     * Writes one category through createOrUpdate while holding the data controller lock; a null
     * category is ignored.
     */
    protected final void saveCategory(@Nullable final Category category) {
        if (category != null) {
            synchronized(_dataController) {
                _dataController.getCategoryDao().createOrUpdate(category);
            }
        }
    }

    /**
     * Batch write of category-issue link rows under the shared lock; null or empty lists are
     * ignored, so no empty batch reaches the DAO.
     */
    protected final void saveCategoriesIssues(@Nullable final List<CategoryIssue> categoriesIssues) {
        if (categoriesIssues != null && !categoriesIssues.isEmpty()) {
            synchronized(_dataController) {
                _dataController.getCategoryIssueDao().createOrUpdate(categoriesIssues);
            }
        }
    }

    /**
     * Batch write of category-title link rows, with the same null and empty guard and the same
     * lock as the other save methods.
     */
    protected final void saveCategoriesTitles(@Nullable final List<CategoryTitle> categoriesTitles) {
        if (categoriesTitles != null && !categoriesTitles.isEmpty()) {
            synchronized(_dataController) {
                _dataController.getCategoryTitleDao().createOrUpdate(categoriesTitles);
            }
        }
    }

    /**
     * Batch write of categories under the shared lock; it is used by requestAllCategories and
     * requestCategoriesByIDs after their UI handshake.
     */
    protected final void saveCategories(@Nullable final List<Category> categories) {
        if (categories != null && !categories.isEmpty()) {
            synchronized(_dataController) {
                _dataController.getCategoryDao().createOrUpdate(categories);
            }
        }
    }

    /**
     * Returns the stored category with this id, or creates and saves a new one carrying only the
     * id. Later lookups then find it, even though the lookup and the save are two separate steps.
     */
    private Category getOrCreateCategory(final String catId) {
        Category c = getCategoryWithIdFromDatabase(catId);
        if(c == null) {
            c = new Category();
            c.setId(catId);
            saveCategory(c);
        }
        return c;
    }

    /**
     * Sets parentCategory as the parent of every category in the list and returns the parent
     * unchanged, so callers can use it afterwards. Nothing is modified when the parent is null or
     * the list is null or empty.
     */
    private Category assignCategoryParentToSubcategories(Category parentCategory, List<Category> categoriesToSave) {
        if(categoriesToSave != null && !categoriesToSave.isEmpty() && parentCategory != null) {
            for(Category c : categoriesToSave) {
                c.setCategoryParent(parentCategory);
            }
        }
        return parentCategory;
    }

    /**
     * Looks the parent up by id first; if it is not stored, the lookup result is passed on as it
     * is, and the null guard of the other overload leaves the list untouched.
     */
    private Category assignCategoryParentToSubcategories(String parentCategoryId, List<Category> categoriesToSave) {
        return assignCategoryParentToSubcategories(getCategoryWithIdFromDatabase(parentCategoryId), categoriesToSave);
    }

    @NonNull
    protected Category transformCategoryInfoToCategory(@NonNull CategoryInfo ci) {
        Category c = new Category();
        c.setId(ci.getCategoryId());
        c.setName(ci.getName());
        c.setDescription(ci.getDescription());
        c.setItemsCount(ci.getItemsCount());
        c.setSubcategoriesCount(ci.getSubcategoriesCount());
        c.setHeaderImagesIdsString(_gson.toJson(ci.getHeaderImagesIds()));
        c.setImagesIdsString(_gson.toJson(ci.getImagesIds()));
        c.setHeaderText(ci.getHeaderText());
        c.setMetaDatasString(_gson.toJson(ci.getMetadata()));

        String typeOfItemsString = ci.getTypeOfItems();
        // The subcategory count takes precedence: a category with 3 subcategories and type "issue"
        // becomes CATEGORY. Only with a count of 0 is the type string compared,
        // case-insensitively, to "issue" or "title". Any other string leaves typeOfItems unset.
        if(ci.getSubcategoriesCount() > 0) {
            c.setTypeOfItems(CategoryTypeOfItems.CATEGORY);
        } else if (typeOfItemsString.equalsIgnoreCase("issue")) {
            c.setTypeOfItems(CategoryTypeOfItems.ISSUE);
        } else if(typeOfItemsString.equalsIgnoreCase("title")) {
            c.setTypeOfItems(CategoryTypeOfItems.TITLE);
        }
        return c;
    }

    @NonNull
    protected List<Category> transformCategoryInfoToCategory(@Nullable List<CategoryInfo> ciList) {
        List<Category> cList = new ArrayList<Category>();
        if(ciList != null && !ciList.isEmpty()) {
            for(CategoryInfo ci : ciList) {
                cList.add(transformCategoryInfoToCategory(ci));
            }
        }
        return cList;
    }

    /**
     * Fetches all categories remotely and replaces the stored root set with them. On failure, only
     * onRequestCategoriesGot(null, error) is called. On success, the listener gets "got", then the
     * background task deletes and saves, then the listener gets "persisted". The limit and offset
     * parameters are not passed to getAllCategories.
     */
    public void requestAllCategories(final int limit, final int offset, @Nullable final KioskKitCategoriesListener kioskKitCategoriesListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getAllCategories(new AllCategoriesListener() {
                    @Override
                    public void onAllCategoriesFinished(final List<CategoryInfo> categoriesInfo, final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Category> categories;
                                // The two flags, guarded by dbUpdateLock, form a handshake between
                                // the UI callback and this worker so that neither side misses the
                                // other's signal.
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();
                                @Override
                                protected Void doInBackground(Void... voids) {

                                    categories = transformCategoryInfoToCategory(categoriesInfo);

                                    if (kioskKitCategoriesListener != null) {
                                        Runnable task = new Runnable() {
                                            @Override
                                            public void run() {

                                                // The UI receives a copy of the list, so changes it
                                                // makes to that list do not affect the categories
                                                // saved by the worker.
                                                kioskKitCategoriesListener.onRequestCategoriesGot(new ArrayList<Category>(categories), error);
                                                // Under the lock, the UI marks itself done and
                                                // notifies only if the worker has already entered
                                                // its wait block. If the worker has not arrived yet,
                                                // the flag alone tells it not to wait.
                                                synchronized (dbUpdateLock) {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get()) {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);
                                        // Wait, for a bounded time, until the UI has been notified before writing to the database
                                        try {
                                            // The worker announces it has reached the wait point
                                            // and waits only if the UI has not yet run. Because
                                            // both checks happen under the same lock, a notify
                                            // cannot be lost between the check and the wait.
                                            synchronized (dbUpdateLock) {
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get()) {
                                                    // A single timed wait: if the UI thread is busy, the
                                                    // save is delayed by at most five seconds, and it
                                                    // proceeds even if the callback never runs.
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            // An interrupt ends the wait early and is only
                                            // printed; execution still falls through to the delete
                                            // and save.
                                            e.printStackTrace();
                                        }
                                    }
                                    // Stored root categories that are missing from the fresh list
                                    // are removed before the new list is written, so the store
                                    // ends up matching the server's response.
                                    deleteNonPresentRootCategories(categories);
                                    saveCategories(categories);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    if (kioskKitCategoriesListener != null) {
                                        // Reports the same list that was saved, together with the
                                        // error value received with the fetch.
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, error);
                                    }
                                }
                            };
                            saveCategoriesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoriesListener != null) {
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, error);
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Fetches one category remotely and saves it, keeping the parent already recorded in the
     * store. The callbacks follow the same got, wait, save, persisted sequence as
     * requestAllCategories. If the server returns no CategoryInfo, the listener receives a null
     * category and nothing is written.
     */
    public void requestCategoryByID(final String categoryId, @Nullable final KioskKitCategoryListener kioskKitCategoryListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getCategoryById(categoryId, new CategoryByIdListener() {
                    @Override
                    public void onCategoryByIdFinished(final CategoryInfo categoryInfo, final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private Category category = null;
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();
                                @Override
                                protected Void doInBackground(Void... voids) {

                                    if (categoryInfo != null) {
                                        category = transformCategoryInfoToCategory(categoryInfo);

                                        // The server data carries no parent, so the stored parent
                                        // is copied over before saving, so that the category keeps
                                        // its place in the hierarchy.
                                        Category catFromDB = getCategoryWithIdFromDatabase(category.getId());
                                        if (catFromDB != null && catFromDB.getCategoryParent() != null) {
                                            category.setCategoryParent(catFromDB.getCategoryParent());
                                        }
                                    }

                                    if (kioskKitCategoryListener != null) {
                                        Runnable task = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Here the listener receives the same Category
                                                // instance that is saved next, not a copy.
                                                kioskKitCategoryListener.onRequestCategoryByIdGot(category, error);
                                                synchronized (dbUpdateLock) {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get()) {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);
                                        // Wait, for a bounded time, until the UI has been notified before writing to the database
                                        try {
                                            synchronized (dbUpdateLock) {
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // saveCategory ignores null, so a successful response without
                                    // category info writes nothing but still reaches
                                    // onRequestCategoryByIdPersisted with null.
                                    saveCategory(category);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    if(kioskKitCategoryListener != null) {
                                        kioskKitCategoryListener.onRequestCategoryByIdPersisted(category, error);
                                    }
                                }
                            };
                            saveCategoriesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoryListener != null) {
                                kioskKitCategoryListener.onRequestCategoryByIdGot(null, error);
                            }
                        }
                    }
                });

            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Fetches several categories by id and saves them, preserving each stored parent. The
     * listener's "got" callback and the UI wait happen only when categoriesInfo is non-null. If
     * the server returns null, only onRequestCategoriesPersisted is called, with an empty list.
     */
    public void requestCategoriesByIDs(final List<String> categoryIds, @Nullable final KioskKitCategoriesListener kioskKitCategoriesListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getCategoriesByIds(categoryIds, new CategoriesByIdsListener() {
                    @Override
                    public void onCategoriesByIdsFinished(final List<CategoryInfo> categoriesInfo, final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                // Starts as an empty list, so the persisted callback never
                                // receives null, even when nothing was returned.
                                private List<Category> categories = new ArrayList<Category>();
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    if (categoriesInfo != null) {
                                        categories.addAll(transformCategoryInfoToCategory(categoriesInfo));

                                        // keep the parent already stored in the database for each category
                                        for(Category category : categories) {
                                            // One database lookup per returned category; a
                                            // category not yet stored keeps no parent.
                                            Category categoryFromDB = getCategoryWithIdFromDatabase(category.getId());
                                            if(categoryFromDB != null && categoryFromDB.getCategoryParent() != null) {
                                                category.setCategoryParent(categoryFromDB.getCategoryParent());
                                            }
                                        }

                                        if(kioskKitCategoriesListener != null) {
                                            Runnable task = new Runnable() {
                                                @Override
                                                public void run() {

                                                    // The listener gets the same list object that is
                                                    // saved afterwards and later passed to
                                                    // onRequestCategoriesPersisted.
                                                    kioskKitCategoriesListener.onRequestCategoriesGot(categories, error);
                                                    synchronized (dbUpdateLock) {
                                                        hasNotifyUI.set(true);
                                                        if (hasDBUpdateReached.get()) {
                                                            dbUpdateLock.notify();
                                                        }
                                                    }
                                                }
                                            };
                                            Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                            uiHandler.post(task);
                                            // Wait, for a bounded time, until the UI has been notified before writing to the database
                                            try {
                                                synchronized (dbUpdateLock) {
                                                    hasDBUpdateReached.set(true);
                                                    if (!hasNotifyUI.get()) {
                                                        dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                    }
                                                }
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Unlike requestAllCategories, no stored categories are
                                        // deleted here; the returned ones are only inserted or
                                        // updated.
                                        if (categories != null && !categories.isEmpty()) {
                                            saveCategories(categories);
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    if (kioskKitCategoriesListener != null) {
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, error);
                                    }
                                }
                            };
                            saveCategoriesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoriesListener != null) {
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, error);
                            }
                        }
                    }
                });
            }
        };
        // The whole remote call, including its nested callbacks and background task, starts from
        // the Runnable handed to executeDPConnectionTask; this method itself returns without
        // waiting for any result.
        executeDPConnectionTask(task);
    }

}
