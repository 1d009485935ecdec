/*
 * Fetches kiosk catalogue data through the connection helper, turns it into kiosk model objects,
 * saves it to the local database and reports to a caller's listener in two stages. For category
 * items and navigation menus, the connection call runs inside a Runnable handed to
 * executeDPConnectionTask. On success, a BaseAsyncTask transforms the data and posts a "Got"
 * notification to the UI handler. It then waits up to
 * MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS for that notification, writes to
 * the database and reports "Persisted" from onPostExecute. Failures send a single "Got" call with
 * null lists. Remote user data requests pass through with only a model conversion. All calls share
 * _connectionHelper, _dataController and _issueAvailability.
 */
package com.ralvavan.dp.kioskkit;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.NavigationMenuListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.ResumeListener;
import com.ralvavan.dp.connection.listener.account.RemoteUserDataInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitResumeListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as a listener for the connection layer and passes itself as the callback of
 * unlinkDeviceWithUser when a remotely disconnected account is unlinked on resume.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener
{
    /**
     * The {@link ConnectionHelper} saved, this is the DPCS connection implementation uses.
     */
    private ConnectionHelper _connectionHelper;
    /**
     * Final, so it is assigned once; the issue save path uses its issue DAO to give issues an
     * empty "sources" collection before they are saved.
     */
    private final KioskKitDataController _dataController;

    /**
     * Represent the wished filtration of issue depending of the state of there SKU.
     */
    private ConnectionGlobals.IssueAvailability _issueAvailability;

    /**
     * MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS the maximum time we migth wait a
     * {@link KioskKitCategoriesListener} registered by the user to be executed before saving DB
     * items, to avoid deadlock.
     */
    private static long MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS = 5000;

    /**
     * Tries to retrieve the items (Issues + Categories) for the given category Id.
     *
     * @param categoryId                    the category id to retrieve.
     * @param offset                         start offset.
     * @param limit                          limit count.
     * @param getCategories                check if you want to retrieve categories.
     * @param kioskKitCategoriesListener listener that will be notified on events.
     *
     */
    public void requestItemsForCategory(final String categoryId, Map<String, Object> filters, final int offset, final int limit, final boolean getCategories, final ConnectionGlobals.CategoryItemsType specificFieldToRetrieve, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        // The connection call is wrapped rather than made directly, so _connectionHelper and
        // _issueAvailability are read when executeDPConnectionTask runs the task, not when this
        // method is called; both must be set by then.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // _issueAvailability is passed as read at run time. The listener gets exactly one
                // of the issue, title or subcategory callbacks, or onError or onNoItems, and each
                // result callback checks ConnectionError.isSuccess before any saving.
                _connectionHelper.getItemsForCategoryWithId(categoryId, filters, offset, limit, getCategories,_issueAvailability, specificFieldToRetrieve, new ItemsForCategoryListener() {
                    @Override
                    public void onIssuesForCategoryFinished(final List<IssueInfo> issuesInfo, final List<CategoryInfo> subcategoriesInfo,
                                                            HashMap<String, Object> info, final ConnectionError error) {
                        // Persist only on success, otherwise notify the error.
                        if(ConnectionError.isSuccess(error)) {

                            // Its result type is CategoryIssueItem because onPostExecute needs
                            // both the category list and the issue list, and the task can return
                            // only one value.
                            BaseAsyncTask<Void, Void, CategoryIssueItem> saveIssuesAsyncTask = new BaseAsyncTask<Void, Void, CategoryIssueItem>() {

                                // dbLock and skusUpdated belong to this task instance, so two
                                // requests running at once never wake each other's waiting thread.
                                private final Object dbLock = new Object();
                                private final AtomicBoolean skusUpdated = new AtomicBoolean(false);

                                @Override
                                protected CategoryIssueItem doInBackground(Void... params) {
                                    // Get a Category model item list out of the CategoryInfo info list
                                    final List<Category> categoriesToSave = transformCategoryInfoToCategory(subcategoriesInfo);
                                    // The parent category replaced by the return value of
                                    // assignCategoryParentToSubcategories is the one later linked
                                    // to every issue through CategoryIssue.
                                    Category parentCategory = getOrCreateCategory(categoryId);
                                    parentCategory = assignCategoryParentToSubcategories(parentCategory, categoriesToSave);

                                    // Get Issue model item list out of IssueInfo list
                                    IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, issuesInfo);
                                    // transform() must run before getIssuesToSave, getSkusToUpdate
                                    // and getSourcesToSave are read below, since those getters
                                    // expose what it built.
                                    issueInfosToIssuesTransformer.transform();

                                    final List<Issue> issues = issueInfosToIssuesTransformer.getIssuesToSave();
                                    // Issues with no foreign "sources" collection get an empty one
                                    // from the DAO, so later code that walks an issue's sources
                                    // does not hit a null reference.
                                    for(Issue currentIssue : issues)
                                    {
                                        if(currentIssue.getForeignSources() == null)
                                        {
                                            // To avoid NullPointerException
                                            _dataController.getIssueDao().assignEmptyForeignCollection(currentIssue, "sources");
                                        }
                                    }

                                    // Retrieve the Skus if we have to if you want.
                                    if (kioskKitCategoriesListener != null) {
                                        // Everything from here to the CategoryIssue save runs only
                                        // when a listener was given. With a null listener, no
                                        // SKUs, categories, issues or links are written, and only
                                        // the transformed lists are returned. SKUs are fetched and
                                        // applied to the issues before the UI runnable filters
                                        // them, so isIssueAvailable sees the updated SKU state.
                                        List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
                                        updateSkusForIssues(skuList, issues);

                                        final Runnable task = new Runnable() {

                                            @Override
                                            public void run() {

                                                // Only available issues go to the "Got" callback,
                                                // while the "Persisted" callback gets the full list.
                                                // For example, with 10 issues of which 3 fail
                                                // isIssueAvailable, onRequestIssuesAndCategoriesGot
                                                // receives 7 and
                                                // onRequestIssuesAndCategoriesPersisted receives 10.
                                                List<Issue> issuesToNotify = new ArrayList<Issue>();
                                                for (Issue issue : issues) {
                                                    if (isIssueAvailable(issue)) {
                                                        issuesToNotify.add(issue);
                                                    }
                                                }

                                                // The listener gets a copy of categoriesToSave, so
                                                // changes it makes to that list do not alter what is
                                                // saved to the database afterwards.
                                                kioskKitCategoriesListener.onRequestIssuesAndCategoriesGot(categoryId, issuesToNotify, new ArrayList<Category>(categoriesToSave), error);

                                                // The flag is set and notify is called while holding
                                                // dbLock, so the background thread either sees the
                                                // flag before waiting or is waiting and gets woken.
                                                synchronized (dbLock) {
                                                    skusUpdated.set(true);
                                                    dbLock.notify();
                                                }
                                            }
                                        };
                                        // Posted rather than called directly, so the listener runs
                                        // on the handler's thread while this background thread
                                        // blocks below.
                                        SafeHandler.getInstance().createUIHandler().post(task);

                                        // The flag is checked under the lock so no wait happens if
                                        // the UI runnable already finished. Otherwise the thread
                                        // waits at most 5000 ms, so a stalled or busy UI handler
                                        // delays saving but never blocks it forever.
                                        synchronized (dbLock)
                                        {
                                            try {
                                                if(!skusUpdated.get()) {
                                                    dbLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                            catch (InterruptedException e) {
                                                // An interrupt only prints the trace and the task
                                                // goes on to save. Catching InterruptedException
                                                // from wait clears the thread's interrupt status.
                                                e.printStackTrace();
                                            }
                                        }

                                        // Update categories
                                        if(categoriesToSave != null && !categoriesToSave.isEmpty()) {
                                            // Existing child categories of categoryId that are
                                            // missing from the new list are deleted before the new
                                            // ones are saved. With an empty or null list, neither
                                            // call runs, so stored children stay.
                                            deleteNonPresentCategoriesOfParent(categoriesToSave, categoryId);
                                            saveCategories(categoriesToSave);
                                        }

                                        // Update issues in DB.
                                        saveIssuesAndSources(issuesInfo, true, issues, issueInfosToIssuesTransformer.getSourcesToSave());

                                        // Only delete if we retrieved all category's issues
                                        if(limit <= 0)
                                        {
                                            // Links are removed only on a full fetch (limit <= 0).
                                            // With offset 0 and limit 20, links to issues outside
                                            // that page are kept. With limit 0, every link of the
                                            // parent is dropped and rebuilt from this result.
                                            deleteLinksForCategory(parentCategory);
                                        }

                                        // Update CategoryIssues.
                                        List<CategoryIssue> categoryIssueList = new ArrayList<CategoryIssue>();
                                        // The position is the index within this result, starting
                                        // at 0, and does not add offset. With offset 20, the first
                                        // issue of the page is still saved at position 0.
                                        int i = 0;
                                        for (Issue issue : issues) {
                                            CategoryIssue ci = new CategoryIssue(issue, parentCategory, i);
                                            categoryIssueList.add(ci);
                                            i++;
                                        }
                                        saveCategoriesIssues(categoryIssueList);
                                    }

                                    // Returned whether or not the listener block ran, and carries
                                    // the unfiltered issue list.
                                    return new CategoryIssueItem(categoriesToSave, issues);
                                }

                                @Override
                                protected void onPostExecute(CategoryIssueItem item) {
                                    super.onPostExecute(item);

                                    // Runs after doInBackground returns, so the listener learns
                                    // the data is stored only after the "Got" call had its chance
                                    // to run, within the 5000 ms limit.
                                    if(kioskKitCategoriesListener != null) {
                                        kioskKitCategoriesListener.onRequestIssuesAndCategoriesPersisted(categoryId,
                                                item.issueListToSave, item.categoryListToSave, error);
                                    }
                                }
                            };
                            // Submitted from the connection callback, so database work is kept off
                            // the thread that delivered the result.
                            saveIssuesAsyncTask.submit();
                        }
                        else
                        {
                            // Just return, the category Id and a null list of issues and categories, with the error.
                            if (kioskKitCategoriesListener != null) {
                                // On failure, no task is created and no "Persisted" callback
                                // follows; the listener gets nulls for both lists along with the
                                // error.
                                kioskKitCategoriesListener.onRequestIssuesAndCategoriesGot(categoryId, null, null, error);
                            }
                        }
                    }

                    @Override
                    public void onTitlesForCategoryFinished(final List<TitleInfo> titlesInfo, final List<CategoryInfo> subcategoriesInfo, HashMap<String, Object> info, final ConnectionError error) {
                        // Persist only on success, otherwise notify the error.
                        if(ConnectionError.isSuccess(error)) {
                            // Unlike the issue path, two flags are used: hasNotifyUI records that
                            // the UI runnable finished, and hasDBUpdateReached records that the
                            // background thread reached its wait section. All reads and writes
                            // happen under dbUpdateLock.
                            BaseAsyncTask<Void, Void, Void> saveTitlesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Title> titles;
                                private List<Category> categoriesToSave = new ArrayList<Category>();
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Get a Category model item list out of the CategoryInfo info list
                                    categoriesToSave = transformCategoryInfoToCategory(subcategoriesInfo);

                                    // The returned parent category is kept because it is checked
                                    // for null and used to build CategoryTitle links further down.
                                    Category parentCategory = getOrCreateCategory(categoryId);
                                    parentCategory = assignCategoryParentToSubcategories(parentCategory, categoriesToSave);

                                    // Transform all infos into DB objects
                                    titles = transformTitleInfoToTitle(titlesInfo);

                                    // The UI notification and the wait happen only with a
                                    // listener. Without one, saving runs right away.
                                    if (kioskKitCategoriesListener != null) {
                                        final Runnable task = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Copies of both lists are handed over, so the
                                                // listener cannot change what is then saved to the
                                                // database.
                                                kioskKitCategoriesListener.onRequestTitlesAndCategoriesGot(categoryId, new ArrayList<>(titles), new ArrayList<Category>(categoriesToSave), error);

                                                // notify is sent only when the background thread has
                                                // already set hasDBUpdateReached. If it has not, it
                                                // will find hasNotifyUI true under the same lock and
                                                // skip the wait.
                                                synchronized (dbUpdateLock)
                                                {
                                                    hasNotifyUI.set(true);

                                                    if(hasDBUpdateReached.get())
                                                    {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        // A new handler from SafeHandler is made for each post;
                                        // the runnable is queued and this thread goes on to the
                                        // wait below.
                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);

                                        try {
                                            // hasDBUpdateReached is set before hasNotifyUI is
                                            // checked, both under the lock. This ensures either
                                            // the runnable sees the flag and notifies, or this
                                            // thread sees the runnable finished and does not wait.
                                            // The wait is capped at 5000 ms.
                                            synchronized (dbUpdateLock)
                                            {
                                                hasDBUpdateReached.set(true);
                                                if(!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            // An interrupt is printed and ignored, and saving
                                            // proceeds.
                                            e.printStackTrace();
                                        }
                                    }

                                    // Save all new categories
                                    if(categoriesToSave != null && !categoriesToSave.isEmpty()) {
                                        // Children of categoryId that are not in the new list are
                                        // removed, then the new list is saved. Both steps are
                                        // skipped when the list is null or empty.
                                        deleteNonPresentCategoriesOfParent(categoriesToSave, categoryId);
                                        saveCategories(categoriesToSave);
                                    }

                                    // Update titles in DB.
                                    titles = updateTitlesInDatabase(titlesInfo);

                                    // Only delete if we retrieved all categories's titles
                                    if(limit <= 0 && parentCategory != null)
                                    {
                                        // The parent's existing title links are dropped only when
                                        // all titles were requested (limit <= 0) and a parent
                                        // category exists. A paged request adds links without
                                        // clearing the rest.
                                        deleteLinksForCategory(parentCategory);
                                    }

                                    // Update category list with titles.
                                    List<CategoryTitle> categoryTitleList = new ArrayList<>();
                                    // With no parent category, no CategoryTitle is built and an
                                    // empty list is saved. Positions start at 0 for each result
                                    // regardless of offset.
                                    if (parentCategory != null)
                                    {
                                        int i = 0;
                                        for (Title t : titles)
                                        {
                                            CategoryTitle ct = new CategoryTitle(t, parentCategory, i);
                                            categoryTitleList.add(ct);
                                            i++;
                                        }
                                    }
                                    // The list built from titles is used here, which at this point
                                    // holds the value returned by updateTitlesInDatabase.
                                    saveCategoriesTitles(categoryTitleList);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    if(kioskKitCategoriesListener != null){
                                        // Reports the titles returned from the database update and
                                        // the same error object that was given to the "Got" call.
                                        kioskKitCategoriesListener.onRequestTitlesAndCategoriesPersisted(categoryId, titles, categoriesToSave, error);
                                    }
                                }
                            };
                            saveTitlesAsyncTask.submit();
                        }
                        else
                        {
                            if(kioskKitCategoriesListener != null){
                                // On failure, the listener receives null lists and no save task
                                // runs.
                                kioskKitCategoriesListener.onRequestTitlesAndCategoriesGot(categoryId, null, null, error);
                            }
                        }
                    }

                    @Override
                    public void onSubcategoriesForCategoryFinished(final List<CategoryInfo> subcategories, HashMap<String, Object> info, final ConnectionError error) {
                        // Persist only on success, otherwise notify the error.
                        if(ConnectionError.isSuccess(error)) {
                            // Uses the same two-flag handshake as the title path, with a separate
                            // lock and flags for each task instance.
                            BaseAsyncTask<Void, Void, Void> saveSubcategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Category> categoriesToSave = new ArrayList<Category>();
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Get a Category model objects out of the CategoryInfo info list
                                    categoriesToSave = transformCategoryInfoToCategory(subcategories);

                                    Category parentCategory = getOrCreateCategory(categoryId);
                                    // The return value is discarded here; parentCategory is not
                                    // used again in this task.
                                    assignCategoryParentToSubcategories(parentCategory, categoriesToSave);

                                    if (kioskKitCategoriesListener != null) {
                                        final Runnable task = new Runnable() {
                                            @Override
                                            public void run() {
                                                // A copy is passed so the listener's changes to the
                                                // list cannot alter the categories about to be
                                                // saved.
                                                kioskKitCategoriesListener.onRequestSubcategoriesGot(categoryId, new ArrayList<Category>(categoriesToSave), error);

                                                // The runnable notifies only if the background
                                                // thread has already reached its wait section, as
                                                // marked by hasDBUpdateReached.
                                                synchronized (dbUpdateLock)
                                                {
                                                    hasNotifyUI.set(true);

                                                    if(hasDBUpdateReached.get())
                                                    {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);

                                        try {
                                            // The wait happens only if the UI runnable has not yet
                                            // finished, and lasts at most 5000 ms.
                                            synchronized (dbUpdateLock)
                                            {
                                                hasDBUpdateReached.set(true);
                                                if(!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Save categories in DB.
                                    deleteNonPresentCategoriesOfParent(categoriesToSave, categoryId);
                                    // Follows the deleteNonPresentCategoriesOfParent call, which
                                    // in this path has no emptiness check. An empty subcategory
                                    // result is therefore passed to both the delete and the save.
                                    saveCategories(categoriesToSave);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    // Return the Locally saved objects.
                                    if(kioskKitCategoriesListener != null) {
                                        // Gives the listener the transformed category list that
                                        // was just saved.
                                        kioskKitCategoriesListener.onRequestSubcategoriesPersisted(categoryId, categoriesToSave, error);
                                    }
                                }
                            };
                            saveSubcategoriesAsyncTask.submit();
                        }
                        else
                        {
                            if(kioskKitCategoriesListener != null) {
                                // A failed request reports a null list and the error, and nothing
                                // is written.
                                kioskKitCategoriesListener.onRequestSubcategoriesGot(categoryId, null, error);
                            }
                        }
                    }

                    @Override
                    public void onError(ConnectionError error) {
                        // Forwarded only when a listener exists; nothing is saved or retried.
                        if (kioskKitCategoriesListener != null) {
                            kioskKitCategoriesListener.onError(error);
                        }
                    }

                    @Override
                    public void onNoItems(HashMap<String, Object> tagInfoMap, ConnectionError connectionError) {
                        // The tag info map from the connection layer is dropped; only the error
                        // object reaches the listener.
                        if (kioskKitCategoriesListener != null) {
                            kioskKitCategoriesListener.onNoItems(connectionError);
                        }
                    }

                    // Plain holder that carries both saved lists from doInBackground to
                    // onPostExecute.
                    class CategoryIssueItem
                    {
                        List<Category> categoryListToSave;
                        List<Issue> issueListToSave;

                        public CategoryIssueItem(List<Category> categoryListToSave, List<Issue> issueListToSave)
                        {
                            this.categoryListToSave = categoryListToSave;
                            this.issueListToSave = issueListToSave;
                        }
                    }
                });
            }
        };
        // The connection request starts only when executeDPConnectionTask runs the task, not when
        // this method returns.
        this.executeDPConnectionTask(task);
    }

    /**
     * Requests all available categories and subcategories associated to the given category id.
     *
     * @param categoryId    the category id to retrieve its subcategories.
     * @param offset         start offset.
     * @param limit          limit count.
     * @param kioskKitCategoriesListener the user listener that will be called on events.
     */
    public void requestItemsForCategory(String categoryId, int offset, int limit, boolean getCategories, KioskKitCategoriesListener kioskKitCategoriesListener) {
        // Uses no filters and CategoryItemsType.ALL, so the result may arrive as issues, titles or
        // subcategories, and the listener should handle each kind.
        this.requestItemsForCategory(categoryId, null, offset, limit, getCategories, ConnectionGlobals.CategoryItemsType.ALL, kioskKitCategoriesListener);
    }

    /**
     * Requests the available categories to display in the navigation menu.
     * @param kioskKitCategoriesListener the user listener that will be called on events.
     */
    public void requestCategoriesForNavigationMenu(@Nullable final KioskKitCategoriesListener kioskKitCategoriesListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                //Request for the navigation menu categories and subcategories to the connection provider.
                _connectionHelper.getNavigationMenu(new NavigationMenuListener() {
                    @Override
                    public void onNavigationMenuRetrieved(List<?> menuItemInfo, final ConnectionError error) {
                        // Persist only on success, otherwise notify the error.
                        if (ConnectionError.isSuccess(error)) {

                            // on navigation menu retrieved, save categories in the database.
                            final List<CategoryInfo> menuCategoriesInfo = (ArrayList<CategoryInfo>) menuItemInfo;

                            // menuItemInfo must be an ArrayList for the cast above to succeed; any
                            // other List type throws ClassCastException. The element type is not
                            // checked at run time, so a non-CategoryInfo element fails only when
                            // it is used.
                            final BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Category> categories;
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // In this path, categories are only saved and no stale
                                    // categories are deleted, so menu entries missing from the
                                    // server response stay in the database.
                                    categories = transformCategoryInfoToCategory(menuCategoriesInfo);

                                    if (kioskKitCategoriesListener != null) {
                                        final Runnable task = new Runnable() {
                                            @Override
                                            public void run() {
                                                // A copy is passed so the saved list stays as
                                                // transformed whatever the listener does.
                                                kioskKitCategoriesListener.onRequestCategoriesGot(new ArrayList<Category>(categories), error);

                                                // Same two-flag handshake as the category-items
                                                // tasks: set hasNotifyUI, and notify only if the
                                                // background thread has already marked that it
                                                // reached the wait.
                                                synchronized (dbUpdateLock)
                                                {
                                                    hasNotifyUI.set(true);

                                                    if(hasDBUpdateReached.get())
                                                    {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);

                                        try {
                                            // Marks arrival, then waits up to 5000 ms only if the
                                            // UI runnable has not finished. Either way, saving
                                            // follows.
                                            synchronized (dbUpdateLock)
                                            {
                                                hasDBUpdateReached.set(true);
                                                if(!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            // The interrupt is logged and the categories are still
                                            // saved.
                                            e.printStackTrace();
                                        }
                                    }

                                    // Save categories in DB.
                                    saveCategories(categories);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    // Return the Locally saved objects.
                                    if(kioskKitCategoriesListener != null){
                                        // Reports the same list that was saved, with the original
                                        // error.
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, error);
                                    }
                                }
                            };
                            // Submitted from the navigation menu callback, so the transform and
                            // save happen in the task rather than on the callback's thread.
                            saveCategoriesAsyncTask.submit();
                        }
                        else
                        {
                            if(kioskKitCategoriesListener != null) {
                                // Failure reports a null category list and writes nothing.
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, error);
                            }
                        }
                    }
                });
            }
        };
        this.executeDPConnectionTask(task);
    }

    /**
     * Notifies that the application previously resumed is now paused, this method following behavior
     * depends on the underlying connection implementation.
     */
    public void notifyApplicationPaused()
    {
        // Delegates directly; no local state is changed.
        _connectionHelper.notifyApplicationPaused();
    }

    /**
     * Notifies that the application previously paused is now resumed, this method following behavior
     * depends on the underlying connection implementation.
     * If this method fails, in certain under connection implementations, KioskKit could be partially or totally
     * down.
     */
    public void notifyApplicationResumed(@NonNull final KioskKitResumeListener listener)
    {
        // The caller's listener decides whether a remote disconnection leads to unlinking this
        // device.
        _connectionHelper.notifyApplicationResumed(new ResumeListener() {
            @Override
            public void onAccountRemotelyDisconnected()
            {
                // Unlinking happens only when the listener returns true. It uses the connection
                // type of the current user's account and the stored linked login and password, and
                // this controller receives the result.
                boolean shouldUnlink = listener.onAccountRemotelyDisconnected();
                if(shouldUnlink)
                {
                    Account.ConnectionType type = getUserData().getAccount().getConnectionType();

                    _connectionHelper.unlinkDeviceWithUser(getLinkedLogin(), getLinkedPassword(), type, KioskKitController.this);
                }
            }
        });
    }

    /**
     * Requests all the user's stored data from the server.
     *
     * @param type type of user data to be retrieved.
     * @param offset start index of data collection.
     * @param limit number of wanted returned items
     * @param listener {@link KioskKitRemoteUserDataRetrievedListener} to be notified on events and data received.
     */
    public void requestAllRemoteUserData(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, final @NonNull KioskKitRemoteUserDataRetrievedListener listener)
    {
        // Only the result items are converted; type, offset, limit and error come from the
        // connection callback and are passed on unchanged.
        _connectionHelper.getAllRemoteUserData(type, offset, limit, new RemoteUserDataInfoRetrievedListener() {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull ConnectionError error, Collection<RemoteUserDataInfo> result)
            {
                // A null or empty result gives the listener null, not an empty list. For example,
                // a collection of 0 items reports converted as null, while 3 items produce a list
                // of 3 RemoteUserData objects built with the callback's type.
                List<RemoteUserData> converted = null;
                if(result != null && !result.isEmpty()) {
                    converted = new ArrayList<>(result.size());
                    for (RemoteUserDataInfo info : result) {
                        converted.add(new RemoteUserData(type, info));
                    }
                }
                listener.onUserDataRetrieved(type, offset, limit, error, converted);
            }
        });
    }

    /**
     * Requests the user's stored data from the server corresponding to the keys.
     *
     * @param type type of user data to be retrieved.
     * @param keys keys of user data to be retrieved
     * @param listener {@link KioskKitRemoteUserDataRetrievedListener} to be notified on events and data received.
     */
    public void requestRemoteUserDataByKeys(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<String> keys, final @NonNull KioskKitRemoteUserDataRetrievedListener listener)
    {
        // Same conversion as requestAllRemoteUserData, but the items are selected by keys instead
        // of by offset and limit.
        _connectionHelper.getRemoteUserDataByKeys(type, keys, new RemoteUserDataInfoRetrievedListener() {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull ConnectionError error, Collection<RemoteUserDataInfo> result)
            {
                // Null stays the value for a null or empty result, so the listener has to check
                // for null before reading the list.
                List<RemoteUserData> converted = null;
                if(result != null && !result.isEmpty()) {
                    converted = new ArrayList<>(result.size());
                    for (RemoteUserDataInfo info : result) {
                        converted.add(new RemoteUserData(type, info));
                    }
                }
                listener.onUserDataRetrieved(type, offset, limit, error, converted);
            }
        });
    }

    /**
     * Requests the user's stored data from the server corresponding to the key.
     *
     * @param type type of user data to be retrieved.
     * @param key key of user data to be retrieved
     * @param listener {@link KioskKitRemoteUserDataRetrievedListener} to be notified on events and data received.
     */
    public void requestRemoteUserDataByKey(@NonNull RemoteUserDataInfo.Types type, @NonNull String key, final @NonNull KioskKitRemoteUserDataRetrievedListener listener)
    {
        // Double-brace initialization builds a one-element list holding key. It is an anonymous
        // ArrayList subclass that keeps a reference to this controller.
        Collection<String> keys = new ArrayList<String>() {{
            add(key);
        }};
        // Reuses the many-key request, so the listener sees the same null-for-empty conversion.
        this.requestRemoteUserDataByKeys(type, keys, listener);
    }

}
