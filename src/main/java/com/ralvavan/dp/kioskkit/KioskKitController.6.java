/*
 * Couples the remote connection helper with the local ORMLite-backed store for issues, titles and
 * categories. Remote requests are wrapped in Runnables and handed to executeDPConnectionTask;
 * their callbacks then persist results through _dataController and notify both a per-call listener
 * and the registered search listeners. Local searches load rows through the getIssues overloads,
 * getTitles or getCategories, then filter them in memory by word matching on name, description and
 * selected metadata. Every write that touches SKUs and issues together locks on _dataController,
 * so related rows are written as one step. The month request stores its type and date in fields
 * that its asynchronous callback reads back later.
 */
package com.ralvavan.dp.kioskkit;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ApplicationData;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.UpdateUserRightsListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueSearchListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.search.SearchConstants;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.utils.BaseAsyncTask;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Broadcast targets for remote search results, notified after the per-call listener. A
     * copy-on-write list lets the loops iterate it while listeners are added or removed on another
     * thread.
     */
    private CopyOnWriteArrayList<KioskKitIssuesSearchListener> _kioskKitIssuesSearchListeners;

    /**
     * Gives access to the DAOs and also serves as the monitor for the save methods, so SKU and
     * issue writes from different threads do not interleave.
     */
    private final KioskKitDataController _dataController;

    private ConnectionHelper _connectionHelper;

    /**
     * Set by updateIssuesForMonthInDate and read again inside its asynchronous callback. A later
     * call that changes it before that callback runs therefore redirects the refresh to the newer
     * date.
     */
    private Date _issueRequestDate;
    private ControllerIssueRequestType _issueRequest;

    /**
     * Request issues containing a specified term, according to parameters set before
     *
     * @param searchTerm     Term to be searched in issue (title, description, metadatas)
     * @param issueFields    Data to return for respective issues
     * @param issueSearchListener Callback called with results
     */
    public void requestIssuesWithSearchTerm(final String searchTerm, final Map<String, Object> issueFields, final KioskKitIssuesSearchListener issueSearchListener) {
        // A null or empty term returns at once: no request is made and no listener is called.
        if (!TextUtils.isEmpty(searchTerm)) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Runs on whatever thread executeDPConnectionTask chooses. The search callback
                    // then decides between a background save path and a direct failure
                    // notification.
                    _connectionHelper.searchIssuesWithTerm(searchTerm, issueFields, new IssueSearchListener() {
                        @Override
                        public void onSearchFinished(final List<IssueInfo> searchInfo, final ConnectionError error) {
                            if (ConnectionError.isSuccess(error)) {
                                BaseAsyncTask<Void, Void, List<Issue>> saveIssueAsyncTask =
                                        new BaseAsyncTask<Void, Void, List<Issue>>() {
                                            @Override
                                            protected List<Issue> doInBackground(Void... params) {
                                                // No title is supplied to the transformer, so issues
                                                // are built only from the returned IssueInfo
                                                // objects.
                                                IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, searchInfo);
                                                issueInfosToIssuesTransformer.transform();

                                                List<Issue> issuesToSave = issueInfosToIssuesTransformer.getIssuesToSave();
                                                List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();
                                                // SKUs are fetched and attached before saving, so
                                                // the issues written by saveIssuesAndSources already
                                                // carry their SKU data.
                                                List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());

                                                updateSkusForIssues(skuList, issuesToSave);

                                                saveIssuesAndSources(searchInfo, true, issuesToSave, sourcesToSave);


                                                return issuesToSave;
                                            }

                                            @Override
                                            protected void onPostExecute(List<Issue> issueListToSave) {
                                                super.onPostExecute(issueListToSave);

                                                // The caller's own listener is optional and is told
                                                // first; the registered listeners always receive the
                                                // same list, term and error afterwards.
                                                if (issueSearchListener != null) {
                                                    issueSearchListener.onIssuesWithSearchTermRetrieved(issueListToSave, searchTerm, error);
                                                }

                                                for (KioskKitIssuesSearchListener listener : _kioskKitIssuesSearchListeners) {
                                                    listener.onIssuesWithSearchTermRetrieved(issueListToSave, searchTerm, error);
                                                }
                                            }
                                        };
                                saveIssueAsyncTask.submit();
                            } else {
                                // On failure no background work runs and every listener receives a
                                // null list, so receivers must tell null (error) apart from an
                                // empty result.
                                if (issueSearchListener != null) {
                                    issueSearchListener.onIssuesWithSearchTermRetrieved(null, searchTerm, error);
                                }

                                for (KioskKitIssuesSearchListener listener : _kioskKitIssuesSearchListeners) {
                                    listener.onIssuesWithSearchTermRetrieved(null, searchTerm, error);
                                }
                            }
                        }
                    });
                }
            };
            executeDPConnectionTask(task);
        }
    }

    /**
     * Fetch in library issues according to local database. It returns only the local issues containing a term
     * @param term Term to be search on local issues (title, description and metadata)
     * @return Found issues matching the term
     */
    public List<Issue> performLibraryIssuesSearchWithTerm(final String term) {

        // Restrains search on displayInLibrary Issues
        // No limit on the results, no offset and the sortOn parameter is set to Date Published
        HashMap<String, Object> condition = new HashMap<String, Object>();
        // No availability filter is passed (null), so issues of any availability are searched, as
        // long as they are flagged inLibrary.
        condition.put("inLibrary", true);
        List<Issue> issues = this.getIssues(-1,-1,condition, null, "publicationDate", false);

        List<Issue> returnedIssues = new ArrayList<Issue>();

        // List of all the different words that the user has typed
        List<String> allWordsToLook = getAllTerms(term);


        // An issue matches when any single word appears in its lowercased name or description.
        // Otherwise its wanted metadata is checked. Example: term "Blue Sea" gives words
        // ["blue","sea"]; an issue named "Sea Life" matches on "sea". A blank term yields no
        // words, so nothing matches and an empty list is returned.
        if (issues != null) {
            // Iterate over all the issue returned
            for (Issue issue : issues) {
                boolean issueAppendedToSearch = false;
                // Look at all the words contained in the list of words
                for (String wordToLook : allWordsToLook) {
                    // Name and description are dereferenced without a null check, so every indexed
                    // issue must have both.
                    String lowerCaseIssueTitle = issue.getName().toLowerCase(Locale.getDefault());
                    String lowerCaseIssueDescription = issue.getDescription().toLowerCase(Locale.getDefault());
                    if (lowerCaseIssueTitle.contains(wordToLook) || lowerCaseIssueDescription.contains(wordToLook)) {
                        returnedIssues.add(issue);
                        issueAppendedToSearch = true;
                        break;
                    }
                }
                // The metadata check runs only when name and description failed, which keeps an
                // issue from being added twice.
                if(!issueAppendedToSearch){
                    Map<String, Object> listMetadata = issue.getMetaDatas();
                    boolean containsTerm = containsTermInMetadata(listMetadata, allWordsToLook);
                    if(containsTerm){
                        returnedIssues.add(issue);
                    }
                }
            }
        }
        return returnedIssues;
    }

    /**
     * Fetch issues according to local database. It returns only the local issues containing a term
     * @param term   Term to be searched in local issues (title, description, metadata)
     * @return Found issues matching the term
     * @see #performLocalIssueSearchWithTerm(String)
     */
    public List<Issue> performLocalSearchWithTerm(final String term) {

        // Pure delegate; both names return the same results.
        return performLocalIssueSearchWithTerm(term);

    }

    /**
     * Fetch issues according to local database. It returns only the local issues containing a term
     * @param term   Term to be searched in local issues (title, description, metadata)
     * @return Found issues matching the term
     */
    public List<Issue> performLocalIssueSearchWithTerm(final String term) {

        List<Issue> returnedIssues = new ArrayList<Issue>();

        // Restrains search on everything
        // No limit on the results, no offset and the sortOn parameter is set to Date Published
        List<Issue> issues = this.getAllIssues();

        // List of all the different words that the user has typed
        List<String> allWordsToLook = getAllTerms(term);


        if (issues != null) {
            // Iterate over all the issue returned
            for (Issue issue : issues) {
                boolean issueAppendedToSearch = false;
                // Look at all the words contained in the list of words
                for (String wordToLook : allWordsToLook) {
                    // Matching is by substring and not whole word, so "art" also matches "party";
                    // an issue is added at most once.
                    String lowerCaseIssueTitle = issue.getName().toLowerCase(Locale.getDefault());
                    String lowerCaseIssueDescription = issue.getDescription().toLowerCase(Locale.getDefault());
                    if (lowerCaseIssueTitle.contains(wordToLook) || lowerCaseIssueDescription.contains(wordToLook)) {
                        returnedIssues.add(issue);
                        issueAppendedToSearch = true;
                        break;
                    }
                }

                if(!issueAppendedToSearch){
                    Map<String, Object> listMetadata = issue.getMetaDatas();
                    boolean containsTerm = containsTermInMetadata(listMetadata, allWordsToLook);
                    if(containsTerm){
                        returnedIssues.add(issue);
                    }
                }
            }
        }


        return returnedIssues;
    }

    /**
     * Fetch Categories according to local database. It returns only the local Categories containing a term
     * @param term Term to be search in local Categories (name, description and metadata)
     * @return Found Categories matching the term
     */
    public List<Category> performLocalCategorySearchWithTerm(final String term) {

        List<Category> returnedCategories = new ArrayList<Category>();

        // Same word-matching rules as the issue search, applied to every local category from
        // getCategories.
        List<Category> categories = this.getCategories();

        // List of all the different words that the user has typed
        List<String> allWordsToLook = getAllTerms(term);


        if (categories != null) {
            // Iterate over all the Categories returned
            for (Category category : categories) {
                boolean categoryAppendedToSearch = false;
                // Look at all the words contained in the list of words
                for (String wordToLook : allWordsToLook) {
                    String lowerCaseCategoryName = category.getName().toLowerCase(Locale.getDefault());
                    String lowerCaseCategoryDescription = category.getDescription().toLowerCase(Locale.getDefault());
                    if (lowerCaseCategoryName.contains(wordToLook) || lowerCaseCategoryDescription.contains(wordToLook)) {
                        returnedCategories.add(category);
                        categoryAppendedToSearch = true;
                        break;
                    }
                }
                if(!categoryAppendedToSearch){
                    Map<String, Object> listMetadata = category.getMetaDatas();
                    boolean containsTerm = containsTermInMetadata(listMetadata, allWordsToLook);
                    if(containsTerm){
                        returnedCategories.add(category);
                    }
                }
            }
        }
        return returnedCategories;
    }

    /**
     * Fetch Titles according to local database. It returns only the local Titles containing a term
     * @param term Term to be searched in local Titles (name, description and metadata)
     * @return Found Titles matching the term
     */
    public List<Title> performLocalTitleSearchWithTerm(final String term) {

        List<Title> returnedTitles = new ArrayList<Title>();

        // Same word-matching rules again, applied to every local title from getTitles.
        List<Title> titles = this.getTitles();

        // List of all the different words that the user has typed
        List<String> allWordsToLook = getAllTerms(term);

        if (titles != null) {
            // Iterate over all the titles returned
            for (Title title : titles) {
                boolean titleAppendedToSearch = false;
                // Look at all the words contained in the list of words
                for (String wordToLook : allWordsToLook) {
                    String lowerCaseTitleName = title.getName().toLowerCase(Locale.getDefault());
                    String lowerCaseTitleDescription = title.getDescription().toLowerCase(Locale.getDefault());
                    if (lowerCaseTitleName.contains(wordToLook) || lowerCaseTitleDescription.contains(wordToLook)) {
                        returnedTitles.add(title);
                        titleAppendedToSearch = true;
                        break;
                    }
                }
                if(!titleAppendedToSearch) {
                    Map<String, Object> listMetadata = title.getMetaDatas();
                    boolean containsTerm = containsTermInMetadata(listMetadata, allWordsToLook);
                    if(containsTerm){
                        returnedTitles.add(title);
                    }
                }
            }
        }
        return returnedTitles;
    }

    /**
     * Extract all the terms of a string and ensure they are set in Lower case
     * @param term to extract the terms from
     * @return a list of all the terms set in lower case
     */
    private List<String> getAllTerms(String term){

        // Splits on the space character only, so tabs or punctuation stay inside a word: "Comic
        // Book" gives ["comic","book"], while "comic,book" stays one word. The term must not be
        // null, since StringTokenizer cannot be built on null.
        StringTokenizer stringTokenizer = new StringTokenizer(term, " ");
        List<String> allTerms = new ArrayList<String>();
        while (stringTokenizer.hasMoreElements()) {
            String currentTerm = stringTokenizer.nextElement().toString();

            if(!TextUtils.isEmpty(currentTerm)) {
                // Terms are lowercased with the default locale, the same locale used on the
                // searched text, so case-insensitive matching stays consistent.
                String lowerCaseTerm = currentTerm.toLowerCase(Locale.getDefault());
                allTerms.add(lowerCaseTerm);
            }
        }

        return allTerms;
    }

    /**
     * Method use to know if the input list of metadata contains at least one of the term set in the other list
     * @param metadataList Metadata list to be tested
     * @param termList List of metadata values to be tested on
     * @return True if any metadata value contains any of the termList terms, False otherwise
     */
    private boolean containsTermInMetadata(Map<String, Object> metadataList, List<String> termList){

        // Only keys listed in SearchConstants.METADATA_WANTED are searched; other keys and values
        // that are not Strings are ignored.
        List<String> listOfMetadata = new ArrayList<String>(Arrays.asList(SearchConstants.METADATA_WANTED));
        if (metadataList != null) {
            for (String key : metadataList.keySet()) {
                if (listOfMetadata.contains(key)) {
                    Object valueObject = metadataList.get(key);
                    if(valueObject instanceof String) {
                        String value = (String) valueObject;

                        for(String term : termList){
                            // Returns on the first key and term pair that matches; a null map or
                            // an empty term list gives false.
                            if (value.toLowerCase(Locale.getDefault()).contains(term)){
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Indicates if the request is successful or not. Send result to listeners
     *
     * @param voucherCode String
     * @param kioskKitVoucherListener {@link KioskKitVoucherListener}
     */
    public void requestUseVoucher(String voucherCode, final KioskKitVoucherListener kioskKitVoucherListener) {
        // Both overloads share the same callback adapter; the second also sends the issue ids the
        // voucher applies to.
        _connectionHelper.useVouncherCode(voucherCode, useVoucherListener(voucherCode, kioskKitVoucherListener));
    }

    /**
     * Indicates if the request is successful or not.Send result to listeners
     *
     * @param voucherCode    String
     * @param issueIds       Array
     * @param kioskKitVoucherListener
     */
    public void requestUseVoucher(String voucherCode, String[] issueIds, final KioskKitVoucherListener kioskKitVoucherListener) {
        _connectionHelper.useVouncherCode(voucherCode, issueIds, useVoucherListener(voucherCode, kioskKitVoucherListener));
    }

    /**
     * Maps the connection callback onto the kiosk listener, reporting the original voucher code
     * rather than the receiptOrCode value. With a null listener the result is dropped.
     */
    private VoucherListener useVoucherListener(final String voucherCode, final KioskKitVoucherListener kioskKitVoucherListener) {
        return new VoucherListener() {
            @Override
            public void onVoucherFinished(String receiptOrCode, ConnectionError error) {
                if (kioskKitVoucherListener != null) {
                    if (ConnectionError.isSuccess(error)) {
                        kioskKitVoucherListener.onUseVoucherCompleted(voucherCode);
                    } else {
                        kioskKitVoucherListener.onUseVoucherFailed(voucherCode, error);
                    }
                }
            }
        };
    }

    /**
     * Request check of user rights on content. Send result to listeners
     *
     * @param kioskKitUpdateUserRightsListener {@link KioskKitUpdateUserRightsListener}
     */
    public void requestUpdateUserRights(final KioskKitUpdateUserRightsListener kioskKitUpdateUserRightsListener) {
        // The listener is called without a null check, so callers must pass a non-null listener.
        _connectionHelper.updateUserRights(new UpdateUserRightsListener() {
            @Override
            public void onUserRightsUpdated(boolean success) {
                kioskKitUpdateUserRightsListener.onUserRightsUpdated(success);
            }
        });
    }

    /**
     * Saves an {@link Issue} in databases keeping its read value.
     * <p>/!\ Will also update its {@link Sku}.</p>
     *
     * @param issue the {@link Issue} to save, ignored if null
     */
    public void saveIssue(@Nullable final Issue issue) {
        saveIssue(issue, true);
    }


    /**
     * Saves an {@link Issue} in databases.
     * <p>/!\ Will also update its {@link Sku}.</p>
     *
     * @param issue               the {@link Issue} to save, ignored if null
     * @param keepOldReadValues true to keep old read values (modification date, read status), false to override them with given issue values
     */
    public void saveIssue(@Nullable final Issue issue, boolean keepOldReadValues) {
        // A null issue is ignored and nothing is written.
        if (issue == null) {
            return;
        }

        // Issues that fail the availability rules are not saved; any stored copy and its category
        // links are deleted instead.
        if (!isIssueAvailable(issue)) {
            this.deleteIssueAndLinks(issue);

            return;
        }

        // Restores user-side reading state from the stored row so a fresh server copy does not
        // reset it. Example: a stored issue read yesterday keeps its read date and read flag when
        // the server sends it again.
        if(keepOldReadValues) {
            // Keeping old read value if needed
            Issue oldIssue = this.getIssue(issue.getId());
            if (oldIssue != null) {

                // We don't erase old read date values if issue that we save has not yet one
                if (oldIssue.getReadDate() != null) {
                    issue.setReadDate(oldIssue.getReadDate());
                }

                // The read flag is copied from the stored row every time, even when that flag is
                // false.
                issue.setRead(oldIssue.isRead());
            }
        }

        // The SKU is written before the issue so the issue's SKU reference points to a stored row;
        // the lock keeps the pair from interleaving with other saves.
        synchronized (_dataController) {
            // Saving relative SKU along with the Issue
            if (null != issue.getSku()) {
                _dataController.getSkuDao().createOrUpdate(issue.getSku());
            }
            _dataController.getIssueDao().createOrUpdate(issue);
        }
    }

    /**
     * Saves a list of {@link Issue}s in database keeping their read values.
     * <p>/!\ Will also update their {@link Sku}.</p>
     *
     * @param issues list of {@link Issue}s to save
     */
    public void saveIssues(@Nullable final List<Issue> issues) {
        saveIssues(issues, true);
    }

    /**
     * Saves a list of {@link Issue}s in database.
     * <p>/!\ Will also update their {@link Sku}.</p>
     *
     * @param issues list of {@link Issue}s to save
     * @param keepOldReadValues true to keep old read values (modification date, read status), false to override them with given issue values
     */
    public void saveIssues(@Nullable final List<Issue> issues, boolean keepOldReadValues) {

        // Null or empty lists write nothing.
        if (issues == null || issues.isEmpty()) {
            return;
        }


        Trigger trigger = null;
        List<Sku> skuToSave = new ArrayList<Sku>();

        // Removes unavailable issues through the iterator, so the caller's list is changed in
        // place and must support removal; afterwards it holds only the issues that were saved.
        final Iterator<Issue> iterator = issues.iterator();
        while (iterator.hasNext()) {
            final Issue issue = iterator.next();

            if (!isIssueAvailable(issue)) {
                // removing the issue from the saving list
                iterator.remove();
                this.deleteIssueAndLinks(issue);
                // Unlike saveIssue, the batch path also deletes the SKU of a removed issue.
                this.deleteSku(issue.getSku());

                // We don't do anything else with the sku of removed issues
                continue;
            }

            if (null != issue.getSku()) {
                skuToSave.add(issue.getSku());
            }
        }

        // Read values are kept by a trigger handed to the DAO's batch createOrUpdate rather than
        // by a per-issue lookup; a null trigger means the incoming values overwrite.
        if(keepOldReadValues) {
            trigger = new KeepOldReadValuesTrigger();
        }

        // All collected SKUs go in one batch before the issues, under the same lock as single
        // saves.
        synchronized (_dataController) {
            if (!skuToSave.isEmpty()) {
                _dataController.getSkuDao().createOrUpdate(skuToSave);
            }
            _dataController.getIssueDao().createOrUpdate(issues, trigger);
        }
    }

    /**
     * Indicates if an issue is available on the server.
     *
     * @param issue the issue to test
     */
    private boolean isIssueAvailable(final Issue issue) {

        // The end-date check applies only in FullSync library mode; in other modes only
        // availability and acquisition count.
        boolean invalidEndDate = false;
        if (_connectionHelper.getLibraryMode().equals(ApplicationData.LibraryMode.FullSync)) {
            // In Full Sync, we have to check the endPublicationDate
            long endDate = 0;
            if (issue.getEndPublicationDate() != null) {
                // The end date is converted to seconds so it can be compared with the server
                // timestamp. A missing date becomes 0, which never counts as expired.
                endDate = issue.getEndPublicationDate().getTime() / 1000L;
            }

            // Prefers the server's timestamp when it is positive, otherwise local time in seconds.
            // Example: end date 1,000 and now 2,000 make the issue expired, even if it was
            // acquired.
            long now = _connectionHelper.getServerTimeStamp() > 0 ? _connectionHelper.getServerTimeStamp() : System.currentTimeMillis() / 1000;

            if ((endDate > 0) && (endDate < now)) {
                invalidEndDate = true;
            }
        }

        // An issue that is not expired stays available when acquired, whatever its sale state;
        // otherwise it must not be RemoveFromSale or SoldOut.
        return (!invalidEndDate && (issue.isAcquired() || (issue.getAvailability() != ConnectionGlobals.IssueAvailability.RemoveFromSale && issue.getAvailability() != ConnectionGlobals.IssueAvailability.SoldOut)));
    }


    /**
     * Returns limited items of database
     *
     * @param limit  Maximum number of issues to retrieve
     * @return Issues among which only the one meeting the constraint are returned
     */
    public List<Issue> getIssues(final int limit) {
        // Resolves to the (long, long, HashMap) overload, so no condition, all availabilities,
        // newest publication date first.
        return getIssues(limit, -1, null);
    }

    /**
     * Returns limited items of database, starting a a given position
     *
     * @param limit  Maximum number of issues to retrieve
     * @param offset Position where to start reading items
     * @return Issues among which only the one meeting the constraint are returned
     */
    public List<Issue> getIssues(final int limit, final long offset) {
        return getIssues(limit, offset, null);
    }

    /**
     * Returns limited items of database for the requested column name and value
     *
     * @param limit  Maximum number of issues to retrieve
     * @param equalCond Column and value to look for
     * @return Issues among which only the one meeting the constraint are returned
     */
    public List<Issue> getIssues(final long limit, final HashMap<String, Object> equalCond) {
        // Every shorter overload ends in the six-argument version with descending publicationDate
        // order unless it chooses its own sort.
        return getIssues(limit, -1, equalCond, ConnectionGlobals.IssueAvailability.All);
    }

    /**
     * Returns limited items of database of items while respecting requested columns
     *
     * @param limit   Maximum number of issues to retrieve
     * @param offset  Position where to start reading items
     * @param equalCond  Column and value to look for
     * @return Issues among which only the one meeting the constraint are returned
     */
    public List<Issue> getIssues(final long limit, final long offset, final HashMap<String, Object> equalCond) {
        return getIssues(limit, offset, equalCond, ConnectionGlobals.IssueAvailability.All);
    }

    /**
     * Returns limited items of database of items while respecting requested columns and sorted on the publication date
     *
     * @param limit  Maximum number of issues to retrieve
     * @param equalCond Column and value to look for
     * @param issueAvailability  Type of items to return
     * @return Issues among which only the one meeting the constraint are returned
     */
    public List<Issue> getIssues(final long limit, final HashMap<String, Object> equalCond, final ConnectionGlobals.IssueAvailability issueAvailability) {
        return getIssues(limit, -1, equalCond, issueAvailability, "publicationDate", false);
    }

    /**
     * Returns limited items of database of items while respecting requested columns and sorted on the publication date
     *
     * @param limit  Maximum number of issues to retrieve
     * @param offset Position where to start reading items
     * @param equalCond Column and value to look for
     * @param issueAvailability Type of items to return
     * @return Issues among which only the one meeting the constraint are returned
     */
    public List<Issue> getIssues(final long limit, final long offset, final HashMap<String, Object> equalCond, final ConnectionGlobals.IssueAvailability issueAvailability) {
        return getIssues(limit, offset, equalCond, issueAvailability, "publicationDate", false);
    }

    /**
     * Returns limited items of database of items while respecting requested columns and sorted on the requested column
     *
     * @param limit  Maximum number of issues to retrieve
     * @param offset Position where to start reading items
     * @param equalCond Column and value to look for
     * @param issueAvailability Type of items to return
     * @param sortOn  Column to sort items on
     * @param ascending Sorting order, true for ascending, false for descending
     * @return Issues among which only the one meeting the constraint are returned
     */
    @NonNull
    public List<Issue> getIssues(final long limit, final long offset, @Nullable HashMap<String, Object> equalCond, @Nullable final ConnectionGlobals.IssueAvailability issueAvailability, @Nullable final String sortOn, final boolean ascending) {

        // A null condition map is replaced, but a map passed in by the caller is changed in place
        // when an availability filter is added.
        if (equalCond == null) {
            equalCond = new HashMap<String, Object>();
        }

        // ReadyForSale adds available=true; every other value except All, including RemoveFromSale
        // and SoldOut, adds available=false. A null availability adds no filter.
        if (issueAvailability != null && issueAvailability != ConnectionGlobals.IssueAvailability.All) {

            if (issueAvailability == ConnectionGlobals.IssueAvailability.ReadyForSale) {
                equalCond.put("available", true);
            } else {
                equalCond.put("available", false);
            }
        }

        // Limit and offset are passed through unchanged, including the -1 used by callers that
        // want all rows.
        return _dataController.getIssueDao().query(equalCond, sortOn, ascending, Long.valueOf(limit), Long.valueOf(offset));
    }

    /**
     * Removes the given Issue and all the relative category links from local databases.
     *
     * @param toRemove Issue to remove
     * @return True if issue successfully deleted, False otherwise
     */
    private boolean deleteIssueAndLinks(final Issue toRemove) {
        // Category link rows go first so no link is left pointing at a deleted issue. The result
        // is true only when exactly one issue row was deleted.
        _dataController.getCategoryIssueDao().delete("issueId", toRemove.getId());

        return 1 == _dataController.getIssueDao().delete("id", toRemove.getId());
    }

    /**
     * Removes the given Issue from local databases.
     *
     * @param toRemove Issue to remove
     * @return True if issue successfully deleted, False otherwise
     */
    private boolean deleteIssue(final Issue toRemove) {
        return 1 == _dataController.getIssueDao().delete("id", toRemove.getId());
    }

    /**
     * Removes the given Issues from local databases.
     *
     * @param toRemove List of issues to delete
     */
    public void deleteIssues(final List<Issue> toRemove) {
        // Deletes issue rows one at a time by id; category links and SKUs of these issues remain.
        for (Issue current : toRemove) {
            _dataController.getIssueDao().delete("id", current.getId());
        }
    }

    /**
     * Removes a given SKU from local databases
     *
     * @param skuToRemove Sku to remove
     */
    private void deleteSku(final Sku skuToRemove) {
        // A null SKU is ignored; rows are matched by productId, so every SKU row with that product
        // id goes.
        if (skuToRemove != null) {
            _dataController.getSkuDao().delete("productId", skuToRemove.getProductId());
        }
    }

    /**
     * Returns first date of all issues
     *
     * @return First date (publication date) among all local issues ready for sale
     */
    public Date getFirstDate() {

        Date date = null;

        // Sorted ascending, so the first row is the earliest ready-for-sale issue; an empty result
        // returns null.
        List<Issue> firstIssueArray = getIssues(-1, -1, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", true);

        if (firstIssueArray != null && firstIssueArray.size() >= 1) {

            Issue issue = firstIssueArray.get(0);

            date = issue.getPublicationDate();
        }

        return date;
    }

    /**
     * Returns last Issue of all issues
     *
     * @return Last Issue (publication date) among all local issues ready for sale
     */
    public Issue getLastIssue() {

        Issue issue = null;

        // Sorted descending, so the first row is the most recent ready-for-sale issue, or null
        // when none exist.
        List<Issue> lastIssueArray = getIssues(-1, -1, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", false);

        if (lastIssueArray != null && lastIssueArray.size() >= 1) {
            issue = lastIssueArray.get(0);
        }

        return issue;
    }

    public List<Issue> getAllIssues() {
        // Resolves to the (int, long) overload: no condition, all availabilities, newest first.
        return getIssues(-1, -1);
    }

    public List<Issue> getPurchasedIssues() {

        HashMap<String, Object> condition = new HashMap<String, Object>();
        // Only the acquired flag filters here; inLibrary is not required, unlike
        // getInLibraryIssues.
        condition.put("acquired", true);

        return getIssues(-1, -1, condition, ConnectionGlobals.IssueAvailability.All, "publicationDate", false);

    }

    public List<Issue> getPurchasedIssues(@Nullable PurchasedIssueFilter purchasedIssueFilter,@Nullable PurchasedIssueOrder purchasedIssueOrder,@Nullable Long skip,@Nullable Long first){
        List<Issue> purchasedIssues;
        // Without a filter, the order, skip and first arguments are ignored and the plain acquired
        // list is returned.
        if(purchasedIssueFilter != null) {
            String order = null;
            boolean orderAsc = false;
            if (purchasedIssueOrder!=null){
                order = purchasedIssueOrder.getColumnString();
                orderAsc = purchasedIssueOrder.getOrderAscBoolean();
            }

            // Every value of the filter's condition map is used as a titleBundleId to match; the
            // keys are not read.
            HashMap<String, Object> condition = purchasedIssueFilter.getTitlesDBConditionMap();
            purchasedIssues = new ArrayList<Issue>();

            try {

                QueryBuilder<Issue, String> queryBuilder = _dataController.getIssueDao().queryBuilder();
                Where<Issue, String> where = queryBuilder.where();

                Iterator<Object> iterator;
                Object tmpObject;

                // Builds acquired=true AND one of the titleBundleId values, then adds further AND
                // clauses for name, external acquisition and availability when the filter sets
                // them.
                iterator = condition.values().iterator();
                where.eq("acquired", true);
                where.and();
                while (iterator.hasNext()) {
                    tmpObject = iterator.next();

                    where.eq("titleBundleId", tmpObject.toString());
                }
                where.or(condition.values().size());

                if(!TextUtils.isEmpty(purchasedIssueFilter.getName())) {
                    where.and().eq("name", purchasedIssueFilter.getName());
                }

                if(purchasedIssueFilter.getIsExternalAcquisition()!=null){
                    where.and().eq("acquirableViaSubscription", purchasedIssueFilter.getIsExternalAcquisition());
                }

                // Only the first entry of the availability list is compared with the available
                // column.
                if(purchasedIssueFilter.getAvailabilityNameList()!=null && !purchasedIssueFilter.getAvailabilityNameList().isEmpty()) {
                    where.and().eq("available", purchasedIssueFilter.getAvailabilityNameList().get(0));
                }

                // Without a PurchasedIssueOrder, the order column is null and the sort is
                // descending.
                queryBuilder.orderBy(order, orderAsc);

                // Null or negative values for first and skip turn into null, so no limit or offset
                // is applied; getPurchasedIssues(filter) relies on this by passing -1 for both.
                queryBuilder.limit((first==null || first<0)?null: first);
                queryBuilder.offset((skip==null || skip<0)?null: skip);

                purchasedIssues = queryBuilder.query();

            } catch (Exception e) {
                // Any query failure is printed and swallowed, so the caller receives the empty
                // list created before the try.
                e.printStackTrace();
            }
        }
        else{
            purchasedIssues = getPurchasedIssues();
        }

        return purchasedIssues;
    }

    /**
     * Set of results filtered on Filter's restrictions
     *
     * @param purchasedIssueFilter to use on requested resources
     * @return list of Issues respecting Filter
     */
    public List<Issue> getPurchasedIssues(@Nullable PurchasedIssueFilter purchasedIssueFilter){
        // No explicit order is given and both -1 values mean no limit and no offset.
        return getPurchasedIssues(purchasedIssueFilter, null, Long.valueOf(-1), Long.valueOf(-1));
    }

    /**
     * Fetches in library Issues from local database
     * @return In Library Issues
     */
    public List<Issue> getInLibraryIssues() {

        // Restrains search on DisplayInLibrary Issues
        // No limit on the results, no offset and the sortOn parameter is set to Date Published
        HashMap<String, Object> condition = new HashMap<String, Object>();
        // Requires both inLibrary and acquired, with no availability filter, newest first.
        condition.put("inLibrary", true);
        condition.put("acquired", true);
        return getIssues(-1, -1, condition, ConnectionGlobals.IssueAvailability.All, "publicationDate", false);
    }

    /**
     * Counts the rows matching the same two conditions as getInLibraryIssues, without loading
     * them.
     */
    public long numberOfinLibraryIssues() {

        HashMap<String, Object> condition = new HashMap<String, Object>();
        condition.put("acquired", true);
        condition.put("inLibrary", true);

        return _dataController.getIssueDao().countQuery(condition, null);
    }

    public List<Issue> getIssuesBetweenDates(final Date fromDate, final Date toDate) {
        // Filters and sorts on publicationDate, oldest first; -1L is passed as the limit argument.
        return _dataController.getIssueDao().queryBetween("publicationDate", fromDate, toDate, "publicationDate", true, -1L);
    }

    /**
     * Requests all issues for the month of a specified date.
     *
     * @param date the date for the update
     */
    public void updateIssuesForMonthInDate(final Date date) {
        // Records the request type and date in fields so the callback below can find them after
        // the asynchronous titles fetch.
        _issueRequest = ControllerIssueRequestType.ControllerIssueRequestMonth;
        _issueRequestDate = date;

        // Refreshes right away from the data already stored, before the remote titles request
        // finishes.
        updateIssueInDate(_issueRequestDate, 2);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getAllTitles(new AllTitlesListener() {

                    @Override
                    public void onAllTitlesFinished(final List<TitleInfo> allTitles, final ConnectionError error) {
                        // Runs a second time after all titles are fetched, whether or not the
                        // fetch succeeded, and reads the date from the field rather than the
                        // method argument.
                        updateIssueInDate(_issueRequestDate, 2);
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

}
