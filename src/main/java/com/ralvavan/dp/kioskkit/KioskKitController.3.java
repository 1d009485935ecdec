/*
 * Connects the kiosk layer to a ConnectionHelper. Each public request wraps its server call in a
 * Runnable handed to executeDPConnectionTask. The helper's callback then either reports a failure
 * straight to the caller's listener, or starts a BaseAsyncTask. That task's doInBackground turns
 * server infos into Issue, Source, Title and Sku objects and saves them, and its onPostExecute
 * notifies the listener or calls performIssueListUpdated. Library edits change and save issues
 * locally before sending only their non-null ids to the server. The _issueRequest and
 * _issueRequestDate fields are written when a request starts and read again in a later
 * post-execute step, and the URL getters simply delegate to the helper.
 */
package com.ralvavan.dp.kioskkit;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitMetadatasListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.UserSource;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.framework.event.LogEvent;
import com.ralvavan.utils.BaseAsyncTask;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the connection listener interfaces so the controller can be passed as its own
 * callback, as addIssuesToUserLibrary always does and removeIssuesFromUserLibrary does when no
 * listener is given.
 */
public final class KioskKitController implements ConnectionListener, DemoListener,
        OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    // Request all titles.
    @Deprecated
    public static boolean REQUEST_ALL_TITLES = false;
    // Multi part access
    public static boolean MULTI_PART_ACCESS = false;

    /**
     * Connection helper used to connect to server.
     */
    private ConnectionHelper _connectionHelper;

    /**
     * Gives direct DAO access for Source and UserSource rows in requestSourceForIssue; being
     * final, it is assigned once per instance and never replaced.
     */
    private final KioskKitDataController _dataController;

    /**
     * Kind of issue request in progress. Request methods set it to ControllerIssueRequestAll when
     * their task runs, and the post step of requestPurchasedIssuesFiltered switches on it. That
     * step reads it when onPostExecute runs rather than capturing it, so whatever value it holds
     * at that moment picks between updateIssueInDate and the listener.
     */
    private ControllerIssueRequestType _issueRequest;
    /**
     * Date handed to updateIssueInDate in the Year and Month branches; it is cleared to null every
     * time _issueRequest is set to ControllerIssueRequestAll.
     */
    private Date _issueRequestDate;

    /**
     * Builds the NoIssuesError that requestPurchasedIssuesFiltered reports on failure, in place of
     * the error the server returned.
     */
    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * Request the list of issues bought by the current user, filtered and ordered, updating their skus.
     *
     * @param limit         The maximum number of results to receive.
     * @param offset        The offset from which to start getting results.
     * @param issueFields   Additionnal fields of issues to retrieve (can be null).
     * @param filter Filter to apply
     * @param order Order to apply
     * @param clearDifferences True to remove all issue that are not in response of the query
     * @param onIssuesRetrievedListener The listener that will be notified when the issues will have been retrieved.
     */
    public void requestPurchasedIssuesFiltered(final int limit, final int offset, final Map<String, Object> issueFields, @Nullable final PurchasedIssueFilter filter, @Nullable final PurchasedIssueOrder order, final boolean clearDifferences, final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
        // The method returns at once; all work happens in this task. The task calls the helper,
        // the helper's callback starts a background save, and the save's post step notifies the
        // listener. Any filter or order given is used both for the server query and for reading
        // the cached list that clearDifferences compares against.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Reset before the server call, so the post step below takes the default branch
                // unless something else changes these fields before it runs.
                _issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
                _issueRequestDate = null;

                _connectionHelper.getPurchasedIssuesFiltered(limit, offset, issueFields, filter, order, new OnIssuesInfoRetrievedListener() {
                    @Override
                    public void onIssuesInfoRetrieved(final List<IssueInfo> issuesInfo, final HashMap<String, Object> dataInfo, final ConnectionError error) {
                        // Only a successful response reaches the database; a failed one returns
                        // without touching cached issues.
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, List<Issue>> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, List<Issue>>() {

                                @Override
                                protected List<Issue> doInBackground(Void... params) {
                                    List<Issue> oldPurchasedIssueList = null;

                                    // The cached purchased list is read before
                                    // saveIssuesAndSources runs, so the comparison below sees the
                                    // cache as it stood before this response was stored.
                                    if (clearDifferences) {
                                        // get the cache list
                                        oldPurchasedIssueList = getPurchasedIssues(filter);
                                    }

                                    // Splits the response infos into issues to save, sources to
                                    // save and skus to update; the first constructor argument is
                                    // passed as null here.
                                    IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, issuesInfo);
                                    issueInfosToIssuesTransformer.transform();

                                    final List<Issue> issuesToSave = issueInfosToIssuesTransformer.getIssuesToSave();
                                    final List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();

                                    // Skus are requested inside the background work and applied to
                                    // the issues before they are saved, so the stored issues
                                    // already carry the updated skus.
                                    List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
                                    updateSkusForIssues(skuList, issuesToSave);

                                    // Saves both the new issues and their sources, passing the raw
                                    // infos along with a true flag.
                                    saveIssuesAndSources(issuesInfo, true, issuesToSave, sourcesToSave);

                                    // Keeps only cached issues absent from the response, using
                                    // Issue equality in removeAll. Example: the cache holds A, B
                                    // and C and the response holds A and C, so only B is left. B
                                    // is then marked not acquired, saved and passed to
                                    // performRemoveListIssue.
                                    if (clearDifferences && oldPurchasedIssueList != null) {
                                        // keep difference and update issues
                                        oldPurchasedIssueList.removeAll(issuesToSave);

                                        // An empty difference skips both the extra save and the
                                        // removal notice.
                                        if (oldPurchasedIssueList.size() > 0) {
                                            // Reset issues list
                                            for (Issue issue : oldPurchasedIssueList) {
                                                issue.setAcquired(false);
                                            }
                                            // Save issues
                                            saveIssues(oldPurchasedIssueList);
                                            performRemoveListIssue(oldPurchasedIssueList);
                                        }
                                    }

                                    // The saved issues become the result passed to onPostExecute,
                                    // and the listener receives them in the default branch.
                                    return issuesToSave;
                                }

                                @Override
                                protected void onPostExecute(List<Issue> issuesToSave) {
                                    super.onPostExecute(issuesToSave);

                                    new LogEvent.LogEventBuilder(LogEvent.INFO).message("KioskKitController.requestPurchasedIssuesFiltered").addTags("data", "acquired").build().post();
                                    // Year and Month requests refresh issues by date and never
                                    // call onIssuesRetrievedListener; only the default branch
                                    // reports the list.
                                    switch (_issueRequest) {
                                        case ControllerIssueRequestYear:
                                            updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                                            break;
                                        case ControllerIssueRequestMonth:
                                            updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                                            break;
                                        default:
                                            // With no listener, the update is broadcast through
                                            // performIssueListUpdated instead, so callers must
                                            // pick one of the two ways to learn about the result.
                                            if (onIssuesRetrievedListener != null) {
                                                onIssuesRetrievedListener.onIssuesRetrieved(issuesToSave, parseRequestInfos(dataInfo), error);
                                            } else {
                                                performIssueListUpdated();
                                            }
                                            break;
                                    }
                                }
                            };

                            saveIssueAsyncTask.submit();
                        } else if (onIssuesRetrievedListener != null) {
                            // On failure the listener gets a null list and a NoIssuesError from
                            // the factory, not the server's error; dataInfo is still parsed and
                            // passed along.
                            onIssuesRetrievedListener.onIssuesRetrieved(null, parseRequestInfos(dataInfo), _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                        } else {
                            // With no listener, the same NoIssuesError goes to performError
                            // instead.
                            performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                        }
                    }

                });
            }
        };

        // Hands the task to executeDPConnectionTask; nothing is requested until that task runs.
        executeDPConnectionTask(task);
    }

    /**
     * Request the list of issues bought by the current user.
     *
     * @param limit                     The maximum number of results to receive.
     * @param offset                    The offset from which to start getting results.
     * @param onIssuesRetrievedListener The listener that will be notified when the issues will have been retrieved.
     */
    public void requestPurchasedIssues(final int limit, final int offset, final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
        // Delegates to the four-argument overload with null as the third argument.
        this.requestPurchasedIssues(limit, offset, null, onIssuesRetrievedListener);
    }

    /**
     * Perform the request for getting information about a specific issue.
     *
     * @param issueId                       The issue id to get information from.
     * @param titleId                       The title id of the issue.
     * @param addInfo                       Additionnal fields to retrieve (can be null).
     * @param kioskKitIssueAndSourceListener The listener that will be notified when the issue and source will have been retrieved.
     */
    public void requestIssueAndSource(final String issueId, final String titleId, final Map<String, Object> addInfo, final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
        // Fetches one issue and its source by issue id. titleId is never sent to the server; it is
        // only used to load the cached title when the response has no TitleInfo.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The credentials are read when the task runs, not when the method is called, and
                // the user data must already hold an account or these calls fail.
                final String password = _connectionHelper.getUserData().getAccount().getPassword();
                final String user = _connectionHelper.getUserData().getAccount().getMail();
                final Account.ConnectionType connectionType = _connectionHelper.getUserData().getAccount().getConnectionType();

                _connectionHelper.getIssueAndSource(issueId, user, password, connectionType, addInfo, new IssueAndSourceListener() {
                    @Override
                    public void onIssueAndSourceFinished(final IssueInfo issueInfo, final SourceInfo sourceInfo, final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                // Issue built from the issue info
                                Issue _issue;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    Title title;

                                    // A title from the response wins and is saved first, so the
                                    // issue saved below links to up-to-date title data; otherwise
                                    // the cached title is used.
                                    TitleInfo titleInfo = issueInfo.getTitleInfo();
                                    if (titleInfo != null) {
                                        title = Title.getTitleFromTitleInfo(titleInfo);
                                        // Update the Title in database from the TitleInfo.
                                        saveTitle(title);
                                    } else {
                                        // Otherwise use the cached title.
                                        title = getTitleWithId(titleId);
                                    }

                                    // Clear sources that are not present in this issueInfo
                                    clearDifferencesForSources(issueInfo);

                                    // Runs after the title is settled and stale sources are
                                    // cleared, so the stored issue is built against the current
                                    // title and source set.
                                    _issue = updateIssueInDatabase(title, issueInfo);

                                    // Return null if issue is not available.
                                    if (!isIssueAvailable(_issue)) {
                                        // The issue stays saved in the database even though the
                                        // listener is told null for an unavailable issue.
                                        _issue = null;
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    if (kioskKitIssueAndSourceListener != null) {
                                        // The listener receives the stored issue or null, the
                                        // server's SourceInfo unchanged, and the success error
                                        // value.
                                        kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(_issue, sourceInfo, error);
                                    }
                                }
                            };

                            saveIssueAsyncTask.submit();
                        } else if (kioskKitIssueAndSourceListener != null) {
                            // On failure the server's own error is forwarded, with null issue and
                            // source; nothing is saved.
                            kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(null, null, error);
                        }
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Perform the request for getting information about a specific issue.
     *
     * @param issueId    The issue id to get information from.
     * @param titleId    The title id of the issue.
     * @param kioskKitIssueAndSourceListener The listener that will be notified when the issue and source will have been retrieved.
     */
    public void requestIssueAndSource(final String issueId, final String titleId, final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
        // Delegates with null additional fields.
        this.requestIssueAndSource(issueId, titleId, null, kioskKitIssueAndSourceListener);
    }

    /**
     * Perform the request for getting information about a specific issue which is the first of a title.
     *
     * @param titleId                       The title id of the issue.
     * @param fields                        Additionnal fields to retrieve (can be null).
     * @param kioskKitIssueAndSourceListener The listener that will be notified when the issue and source will have been retrieved.
     */
    public void requestIssueAndSourceForTitle(final String titleId, final Map<String, Object> fields, final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
        // Same flow as requestIssueAndSource, except the server picks the first issue of titleId
        // and stale sources are not cleared before the issue is stored.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final String password = _connectionHelper.getUserData().getAccount().getPassword();
                final String user = _connectionHelper.getUserData().getAccount().getMail();
                final Account.ConnectionType connectionType = _connectionHelper.getUserData().getAccount().getConnectionType();

                IssueAndSourceListener listener = new IssueAndSourceListener() {

                    @Override
                    public void onIssueAndSourceFinished(final IssueInfo issueInfo, final SourceInfo sourceInfo, final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                // Issue built from the issue info
                                Issue _issue;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    Title title;

                                    TitleInfo titleInfo = issueInfo.getTitleInfo();
                                    if (titleInfo != null) {
                                        title = Title.getTitleFromTitleInfo(titleInfo);
                                        // Update the Title in database from the TitleInfo.
                                        saveTitle(title);
                                    } else {
                                        // Otherwise use the cached title.
                                        title = getTitleWithId(titleId);
                                    }

                                    _issue = updateIssueInDatabase(title, issueInfo);

                                    // Return null if issue is not available.
                                    if (!isIssueAvailable(_issue)) {
                                        _issue = null;
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    if (kioskKitIssueAndSourceListener != null) {
                                        kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(_issue, sourceInfo, error);
                                    }
                                }
                            };

                            saveIssueAsyncTask.submit();
                        } else if (kioskKitIssueAndSourceListener != null){
                            kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(null, null, error);
                        }
                    }
                };

                // This helper call takes connectionType before password, unlike getIssueAndSource,
                // so the argument order must stay as written.
                _connectionHelper.getIssueAndSourceForTitle(titleId, user, connectionType, password, fields, listener);
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Perform the request for getting information about a specific issue which is the first of a title.
     *
     * @param titleId                       The title id of the issue.
     * @param kioskKitIssueAndSourceListener The listener that will be notified when the issue and source will have been retrieved.
     */
    public void requestIssueAndSourceForTitle(final String titleId, final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
        // Delegates with null fields.
        this.requestIssueAndSourceForTitle(titleId, null, kioskKitIssueAndSourceListener);
    }

    /**
     * Request the metadata of the account.
     *
     * @param listener the listener that will be notified about metadatas result.
     */
    public void requestAccountMetadatas(final KioskKitMetadatasListener listener) {
        // Passes the metadata string through without any database work; the helper gives error
        // first, and the listener receives metadatas first.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getAccountMetadatas(new AccountMetadatasListener() {
                    @Override
                    public void onAccountMetadatasRetrieved(ConnectionError error, String metadatas) {
                        if (listener != null) {
                            listener.onMetadatasRetrieved(metadatas, error);
                        }
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Request all user library.
     */
    public void requestUserLibrary() {
        // Passes -1 for both limit and offset; the chain of overloads then supplies null fields
        // and a null listener.
        requestUserLibrary(-1, -1);
    }

    /**
     * Request user library (possible to pass pagination param). The listener will be called with new issue info (NOT NECESSARY ALL ISSUES OF THE LIBRARY).
     *
     * @param limit      Number of issue to retrieve.
     * @param offset     The offset for pagination.
     * @param fields     Additionnal fields to retrieve (can be null).
     * @param kioskKitIssuesListener The listener that will be notified when the user library will have been retrieved.
     */
    public void requestUserLibrary(final int limit, final int offset, final Map<String, Object> fields, final KioskKitIssuesListener kioskKitIssuesListener) {
        // Like requestPurchasedIssuesFiltered, this resets the shared request fields to All and
        // null before asking the server.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
                _issueRequestDate = null;

                _connectionHelper.getUserLibrary(limit, offset, fields, new DisplayInLibraryIssuesListener() {
                    @Override
                    public void onGetUserLibraryIssuesFinished(final List<IssueInfo> userLibraryIssues, ConnectionError error) {
                        // All result handling, including the null-listener case, is left to
                        // onIssueInLibraryGot.
                        onIssueInLibraryGot(userLibraryIssues, error, kioskKitIssuesListener);
                    }

                    // The add and remove callbacks of this anonymous listener are empty; only the
                    // get callback does any work.
                    @Override
                    public void onAddInUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError error) {

                    }

                    @Override
                    public void onRemoveFromUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError error) {

                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Perform request about user library  (possible to pass pagination param). The listener will be called with new issue info (NOT NECESSARY ALL ISSUES OF THE LIBRARY).
     *
     * @param limit      Number of issue to retrieve.
     * @param offset     The offset for pagination.
     * @param fields     Additionnal fields to retrieve (can be null).
     */
    public void requestUserLibrary(final int limit, final int offset, final Map<String, Object> fields) {
        // Delegates with a null listener.
        this.requestUserLibrary(limit, offset, fields, null);
    }

    /**
     * Perform request about user library  (possible to pass pagination param). The listener will be called with new issue info (NOT NECESSARY ALL ISSUES OF THE LIBRARY).
     *
     * @param limit      Number of issue to retrieve.
     * @param offset     The offset for pagination.
     */
    public void requestUserLibrary(final int limit, final int offset) {
        // Delegates with null fields.
        this.requestUserLibrary(limit, offset, null);
    }

    /**
     * List of issue to remove from library
     *
     * @param issues The issues to be marked as not in library.
     */
    public void removeIssuesFromUserLibrary(final List<? extends Issue> issues) {
        // The controller passes itself as the listener, so its own DisplayInLibraryIssuesListener
        // callbacks receive the server result.
        this.removeIssuesFromUserLibrary(issues, this);
    }

    /**
     * List of issue to remove from library
     *
     * @param issues              The issues to be marked as not in library.
     * @param inLibraryIssuesListener In library issues listener
     */
    public void removeIssuesFromUserLibrary(final List<? extends Issue> issues, final DisplayInLibraryIssuesListener inLibraryIssuesListener) {
        // The given Issue objects are changed in place, so callers holding them see inLibrary
        // already false before the server answers.
        Runnable task = new Runnable() {
            @Override
            public void run() {

                List<String> issueIds = new ArrayList<>();
                List<Issue> issueToSave = new ArrayList<>();

                for (Issue issue : issues) {
                    issue.setInLibrary(false);
                    issueToSave.add(issue);
                    // Issues without an id are still marked and saved locally but never sent to
                    // the server; an empty or all-null-id list leads to a request with no ids.
                    if (issue.getId() != null) {
                        issueIds.add(issue.getId());
                    }
                }

                // Save in database
                saveIssues(issueToSave);

                // Request the removal on the server
                _connectionHelper.removeIssuesFromUserLibrary(issueIds, inLibraryIssuesListener);
            }
        };
        // Local save and server request both run inside this task, in that order.
        executeDPConnectionTask(task);
    }

    /**
     * List of issue to add to user library
     *
     * @param issues The issues to be marked as in library.
     */
    public void addIssuesToUserLibrary(final List<? extends Issue> issues) {
        // Mirrors removeIssuesFromUserLibrary with inLibrary set to true. The server result always
        // goes to this controller's own listener callbacks, because no listener parameter exists.
        Runnable task = new Runnable() {
            @Override
            public void run() {

                List<String> issueIds = new ArrayList<>();
                List<Issue> issueToSave = new ArrayList<>();

                for (Issue issue : issues) {
                    issue.setInLibrary(true);
                    issueToSave.add(issue);
                    // As with removal, an issue with a null id is saved locally only.
                    if (issue.getId() != null) {
                        issueIds.add(issue.getId());
                    }
                }

                // Save in database
                saveIssues(issueToSave);

                // Request the addition on the server
                _connectionHelper.addIssuesToUserLibrary(issueIds, KioskKitController.this);

            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Perform request on the server to reset all purchases.
     *
     * @param listener The listener that will be notified about purchases reset result.
     */
    public void resetPurchases(final OnKioskKitPurchasesResetListener listener) {
        // After a successful server reset, every cached issue loses its acquired flag and read
        // date, the session is closed and a new connection is started; a failed reset changes
        // nothing locally.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.resetPurchases(new ResetPurchasesListener() {
                    @Override
                    public void onResetPurchasesWithError(final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            BaseAsyncTask<Void, Void, Void> saveIssuesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                ArrayList<Issue> _allIssues;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Copies getAllIssues into a fresh list held by the task, so
                                    // the same issues can be cleared, saved and passed to
                                    // performRemoveListIssue.
                                    _allIssues = new ArrayList<Issue>();
                                    _allIssues.addAll(getAllIssues());

                                    // An empty cache skips the save and the removal notice but
                                    // still reaches onPostExecute.
                                    if (_allIssues.size() != 0) {

                                        for (Issue issue : _allIssues) {
                                            // Both the purchase state and the reading history are
                                            // wiped for each issue.
                                            issue.setAcquired(false);
                                            issue.setReadDate(null);
                                        }

                                        //save
                                        saveIssues(_allIssues, false);
                                        // Runs after the save, so anything reacting to the removal
                                        // reads issues already stored as not acquired.
                                        performRemoveListIssue(_allIssues);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    new LogEvent.LogEventBuilder(LogEvent.INFO, "KioskKitController.resetPurchases").addTags("data", "acquired").build().post();
                                    // The listener is told before the session is closed, so it
                                    // runs while the old session is still open.
                                    if (listener != null) {
                                        listener.onPurchasesReset(error);
                                    }
                                    // closeSession comes before connect, so the reconnection
                                    // starts from a closed session.
                                    _connectionHelper.closeSession();
                                    connect();

                                }
                            };

                            saveIssuesAsyncTask.submit();
                        } else {
                            if (listener != null) {
                                listener.onPurchasesReset(error);
                            }

                            // The deprecated REQUEST_ALL_TITLES flag is checked only on this
                            // failure path.
                            if (REQUEST_ALL_TITLES) {
                                requestAllTitles();
                            }
                        }
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Get default source for issue.
     *
     * @param issueId           The issue id to get source from.
     * @param alternativeMedias Possible alternative media parameters for the request to the server.
     * @param listener          The listener that will be notified when source will have been retrieved.
     */
    @Deprecated
    public void requestSourceForIssue(@NonNull final String issueId, @Nullable final HashMap<String, Object> alternativeMedias, @Nullable final SourceIssueListener listener) {
        // The source type string is chosen from MULTI_PART_ACCESS, "MULTI_PART" when true and
        // "DEFAULT" otherwise. The listener goes straight to the helper, so nothing is saved
        // locally by this method.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getSourceForIssue(issueId, MULTI_PART_ACCESS ? "MULTI_PART" : "DEFAULT", alternativeMedias, listener);
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Get specific source for issue.
     *
     * @param issue             The issue to get source from.
     * @param sourceZaveId      The source to retrieve.
     * @param sourceListener    The listener that will be notified when source will have been retrieved.
     */
    public void requestSourceForIssue(@NonNull final Issue issue, @NonNull final String sourceZaveId, @Nullable final KioskKitSourceListener sourceListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Asks the helper for one source of the issue by its zave id.
                _connectionHelper.getSourceFromZaveId(issue.getId(), sourceZaveId, new SourceListener() {

                    @Override
                    public void onSourceInfoRetrieved(String zaveId, SourceInfo sourceInfo, ConnectionError error) {
                        // This task is started with execute rather than submit. It runs on both
                        // success and failure, because the error is checked inside it.
                        new BaseAsyncTask<Void, Void, Void>() {

                            Source _source;

                            @Override
                            protected Void doInBackground(final Void... params) {
                                // On success the fresh Source is saved, then a UserSource keyed by
                                // the account's crypted mail is created or updated from it.
                                if (ConnectionError.isSuccess(error)) {
                                    _source = new Source(issue, sourceInfo);
                                    // Save source
                                    saveSource(_source);

                                    // Save user source
                                    _dataController.getUserSourceDAO().createOrUpdate(new UserSource(getUserData().getAccount().getCryptedMail(), _source));
                                } else {
                                    // On failure the cached Source and UserSource are loaded by
                                    // their internal ids, built from the issue id, the zave id
                                    // and, for the user source, the crypted mail.
                                    try {
                                        // Retrieve source
                                        _source = _dataController.getSourceDao().getDao().queryForId(Source.getInternalId(issue.getId(), sourceZaveId));

                                        // Retrieve user source
                                        UserSource userSource = _dataController.getUserSourceDAO().getDao().queryForId(UserSource.getInternalId(getUserData().getAccount().getCryptedMail(), issue.getId(), sourceZaveId));

                                        // A non-null DRM or URL stored for this user overrides the
                                        // cached source's value, and the merged source is saved
                                        // again.
                                        if (userSource != null) {
                                            // Update source with UserSource values
                                            if (userSource.getDrm() != null) {
                                                _source.setDRM(userSource.getDrm());
                                            }

                                            if (userSource.getUrl() != null) {
                                                _source.setUrl(userSource.getUrl());
                                            }
                                        }
                                        // Save source to make sure it will be available next time
                                        saveSource(_source);

                                    } catch (SQLException e) {
                                        // A database error is only printed; _source keeps whatever
                                        // value it had been given before the exception, and the
                                        // listener is still called.
                                        e.printStackTrace();
                                    }
                                }

                                // Try to update the foreign collection
                                try {
                                    // Refreshes the issue's foreign source collection in both
                                    // branches, so the Issue object reflects the saved source.
                                    issue.getForeignSources().refreshCollection();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                // performIssueListUpdated fires only on success, but the listener
                                // is always called, with a cached source on failure.
                                if (ConnectionError.isSuccess(error)) {
                                    performIssueListUpdated();
                                }

                                if (sourceListener != null) {
                                    sourceListener.onSourceRetrieved(issue, _source, error);
                                }

                            }
                        }.execute(null, null, null);


                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Request the url of an issue's cover from the connection helper.
     *
     * @param issue The issue the get the url from
     * @return The cover url.
     */
    public String getCoverUrl(Issue issue) {
        // Delegates with the issue's cover id; the issue must be non-null because it is
        // dereferenced here.
        return _connectionHelper.getImageUrl(issue.getCoverId());
    }


    /**
     * Get issue cover url from issue.
     *
     * @param issue The issue to retrieve the cover from.
     * @param size  Size to retrieve.
     * @return Issue cover url.
     */
    public String getCoverUrl(Issue issue, Point size) {
        // Same as the one-argument version, but passes the requested size through to the helper.
        return _connectionHelper.getImageUrl(issue.getCoverId(), size);
    }

    /**
     * Get Image URL from its id.
     *
     * @return The Image URL corresponding.
     */
    public String getImageUrl(String imageId) {
        // Delegates the id straight to the helper.
        return _connectionHelper.getImageUrl(imageId);
    }

    /**
     * Forwards the id list and size, and the nullable scale type and format as given, with no
     * defaults filled in here.
     */
    public String getImageUrl(List<String> imageId, Point size, @Nullable Kyashu.ScaleType scaleType, @Nullable Kyashu.Format format) {
        return _connectionHelper.getImageUrl(imageId, size, scaleType, format);
    }
}
