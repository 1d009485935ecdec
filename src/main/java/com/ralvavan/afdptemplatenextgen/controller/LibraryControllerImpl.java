/*
 * Loads a title's purchased issues page by page, merges cache and webservice answers into stored
 * pages, and rebuilds the whole flattened item list for a listener on every answer. getTitle
 * clears the pages, resets the offset and stores the cell ratio that later builds use, so it is
 * meant to run before paging starts. getNextPage either loads the page at the current offset or,
 * when connectivity has just come back, replays every stored page size from offset zero. loadList
 * sends the requests, records the pages in _paginatedItemList under an id built from offset and
 * limit, and advances _offset. The controller's fields carry paging state between these calls and
 * their callbacks.
 */
package com.ralvavan.afdptemplatenextgen.controller;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import com.ralvavan.afdptemplatenextgen.NextGenApplication;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.LibraryControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.TitlesControllerInterface;
import com.ralvavan.afdptemplatenextgen.data.NextGenItem;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorCriteria;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorUtil;
import com.ralvavan.dp.kioskkit.model.comparator.TitleComparator;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.utils.Internet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LibraryControllerImpl implements LibraryControllerInterface {

    /**
     * loadList adds the requested title id to this filter on every load.
     */
    private PurchasedIssueFilter _purchasedIssueFilter;
    private PurchasedIssueOrder _purchasedIssueOrder;

    protected TitleManagerInterface _titleManager;
    protected IssueManagerInterface _issueManager;

    protected Context _context;
    /**
     * Offset of the next page to request; loadList reads it when sending a request and advances it
     * when an answer arrives.
     */
    protected int _offset;
    protected float _ratio;
    /**
     * A copy-on-write list, so the callbacks can iterate over the pages while pages are added
     * without a ConcurrentModificationException.
     */
    protected List<PaginatedItem> _paginatedItemList;

    /**
     * Becomes true when the cache answers with no items, and false again on a non-empty cache
     * answer or a successful webservice answer; while true, the offset does not advance and short
     * pages are not requested again.
     */
    boolean _pauseLoading = false;

    /**
     * Connectivity seen by the previous getNextPage call. It starts as true, so the first call
     * loads normally instead of replaying.
     */
    protected boolean _wasConnected = true;

    protected static final boolean DEBUG = false;

    public LibraryControllerImpl(Context context) {
        _context = context;

        _issueManager = NextGenApplication.getInstance().getKioskKitManagerFactory().getIssueManager();
        _titleManager = NextGenApplication.getInstance().getKioskKitManagerFactory().getTitleManager();

        _purchasedIssueFilter = new PurchasedIssueFilter();
        _purchasedIssueOrder = new PurchasedIssueOrder(PurchasedIssueOrder.PurchasedColumnOrderEnum.publicationDate, false);
        _paginatedItemList = new CopyOnWriteArrayList<>();
    }

    /**
     * Retrieves a title and computes the cell ratio from its metadata.
     *
     * @param titleId  the id of a title
     * @param listener a listener to armor the request
     */
    @Override
    public void getTitle(final String titleId, final LibraryTitleListener listener) {
        // Resets paging so that the next loads start again from offset zero with no stored pages.
        _paginatedItemList.clear();
        _offset = 0;

        int modeFlags = 259;
        _titleManager.retrieveTitleByBundleID(titleId, modeFlags, new Callback<Title>() {

            @Override
            public void callback(@Nullable Title title, int flags, @NonNull ConnectionError error) {
                if (listener != null) {
                    HashMap<String, Object> metadata = new HashMap<String, Object>();
                    if (title != null) {
                        metadata = title.getMetaDatas();
                    }
                    // A missing title yields an empty metadata map. The ratio is computed only
                    // when a listener is given, and it is applied to the cells built later in
                    // loadList.
                    _ratio = StoreKitViewUtil.getRatioDimensions(metadata);

                    logDebug(">>> onTitleGot :" + ((title != null) ? title.getName() : "null"));
                    listener.onTitleGot(title, error);


                }
            }
        });
    }

    /**
     * Get one page of IssueKiosk list. Can request webservice depending on the connectivity
     *
     * @param titleId  the id of a title
     * @param limit    max number of {@link IssueKiosk} to request
     * @param listener a listener to armor the request
     */
    @Override
    public void getNextPage(String titleId, int limit, PaginatedListener listener) {

        // The request mode depends only on whether a connection is available.
        int modeFlags;
        boolean isConnected = Internet.checkInternetConnection(_context);
        if (isConnected) {
            modeFlags = 8451;
        } else {
            modeFlags = 1;

        }

        // On an offline-to-online switch, all stored pages are fetched again in place of the next
        // page, so that pages first loaded while offline get refreshed.
        if (!_wasConnected && isConnected) {
            getAllPreviousPages(titleId, limit, listener);
        } else {
            loadList(titleId, modeFlags, limit, listener);
        }

        // Recorded after dispatching, so the next call compares against this call's connectivity.
        _wasConnected = isConnected;
    }

    @Override
    public void getAllPreviousPages(String titleId, int limit, final PaginatedListener listener) {
        logDebug("----------- Start requesting all previous pages -----------");
        if (listener != null) {
            // Paging is reported as finished while the replay runs; the final replay answer
            // reports the real value.
            listener.onMoreToLoadChanged(false);
        }
        // The replay restarts from zero; each answer advances the offset by the size of the page
        // just loaded.
        _offset = 0;

        int modeFlags;
        boolean isConnected = Internet.checkInternetConnection(_context);
        if (isConnected) {
            modeFlags = 8451;
        } else {
            modeFlags = 1;

        }

        if (!_paginatedItemList.isEmpty()) {
            // The sizes of the stored pages, in stored order; each replay request reuses one of
            // them.
            List<Integer> limitList = new ArrayList<Integer>();
            for (PaginatedItem item : _paginatedItemList) {
                limitList.add(item.limit);
            }
            final Iterator<Integer> iterator = limitList.iterator();
            final int taskFlags = modeFlags;
            // reloads the known pages one after another while more content is available
            final Runnable task = new Runnable() {
                @Override
                public void run() {

                    // Each answer calls run again while it reported more content and sizes remain;
                    // otherwise it forwards the rebuilt list. This works because loadList calls
                    // onMoreToLoadChanged before onIssueListGot. Example: sizes [10, 10, 10]
                    // request offsets 0, 10 and 20, then deliver one combined list.
                    if (iterator.hasNext()) {
                        loadList(titleId, taskFlags, iterator.next(), new PaginatedListener() {

                            private boolean more = false;

                            @Override
                            public void onIssueListGot(List<StoreKitItem> list, int flags) {

                                if (listener != null) {
                                    if (more && iterator.hasNext()) {
                                        run();
                                    } else {
                                        logDebug(" ====> End requesting, notify listener: more=" + more + "  list=" + list.size());
                                        listener.onIssueListGot(list, flags);
                                        listener.onMoreToLoadChanged(more);
                                    }
                                }

                            }

                            @Override
                            public void onMoreToLoadChanged(boolean moreToLoad) {
                                more = moreToLoad;
                            }
                        });
                    }
                }
            };

            task.run();
        } else {
            logDebug("List is empty (?) start from beginning");
            // With no stored pages there is nothing to replay, so a single page is loaded at
            // offset zero with the given limit.
            loadList(titleId, modeFlags, limit, listener);
        }
    }

    private void loadList(String titleId, int inputFlags, final int inputLimit, final PaginatedListener listener) {

        // we fill our first filter
        _purchasedIssueFilter.addTitleId(titleId);

        // Captured at request time because _offset can change before this answer arrives.
        final int inputOffset = _offset;

        _issueManager.retrieveIssueKioskListPurchased(inputFlags, inputLimit, inputOffset, null, _purchasedIssueFilter, _purchasedIssueOrder, new Callback<List<IssueKiosk>>() {

            @Override
            public void callback(@Nullable final List<IssueKiosk> issueKioskList, int flags, @NonNull ConnectionError error) {


                boolean hasItems = (issueKioskList != null && !issueKioskList.isEmpty());
                // Flag bit 1 marks a cache answer (see the log label below); bit 2 is tested as
                // the webservice answer.
                boolean cacheAndHasItems = ((flags & 1) > 0) && hasItems;
                boolean wsNoError = (((flags & 2) > 0) && ConnectionError.isSuccess(error));
                boolean wsHasError = (((flags & 2) > 0) && !ConnectionError.isSuccess(error));

                String from = ((flags & 1) > 0) ? "Cache" : "Webservice";
                StringBuilder strBuilder = new StringBuilder("From " + from);

                // A non-empty cache answer sets the more-to-load bit 0x20000 and resumes loading;
                // an empty one clears that bit and pauses loading.
                if ((flags & 1) > 0) {
                    if (hasItems) {
                        _pauseLoading = false;
                        flags |= 0x20000;
                        strBuilder.append(" not empty ");
                    } else {
                        _pauseLoading = true;
                        flags &= ~0x20000;
                        strBuilder.append(" is empty ");
                    }
                }

                // A webservice error sets the more-to-load bit, so loading can be tried again; a
                // success resumes loading.
                if ((flags & 2) > 0) {
                    if (!ConnectionError.isSuccess(error)) {
                        flags |= 0x20000;
                        strBuilder.append(" has error ");
                    } else {
                        _pauseLoading = false;
                    }
                }

                strBuilder.append(" moreToLoad=" + ((flags & 0x20000) > 0));

                // A page is stored only for a non-empty cache answer or a successful webservice
                // answer. If a page with the same id already exists, a webservice answer replaces
                // its issues and a cache answer leaves it unchanged.
                if (cacheAndHasItems || wsNoError) {
                    PaginatedItem paginatedItem = new PaginatedItem(inputLimit, inputOffset, issueKioskList);
                    boolean contained = refreshPaginatedList(paginatedItem, wsNoError);
                    if (contained) {
                        if (wsNoError) {
                            strBuilder.append(" item refreshed ! ");
                        } else {
                            strBuilder.append(" item no change ");
                        }
                    }

                    if (!contained) {
                        strBuilder.append(" item added");
                        _paginatedItemList.add(paginatedItem);
                    }
                }


                List<StoreKitItem> list = new ArrayList<>();
                StoreKitCellViewDTOBuilder cellViewDTOBuilder = new StoreKitCellViewDTOBuilder(_context);
                if (_ratio > 0) {
                    cellViewDTOBuilder.setRatio(_ratio);
                }

                // Flattens every stored page in insertion order, so each answer delivers the
                // complete list, not only the new page.
                for (PaginatedItem pi : _paginatedItemList) {
                    for (IssueKiosk issueKiosk : pi.issueList) {
                        IssueCellViewDTO issueCellViewDTO = cellViewDTOBuilder.buildIssueDTO(issueKiosk);
                        list.add(new NextGenItem(issueCellViewDTO.getId(), issueCellViewDTO, 52));
                    }
                }
                // With no stored pages, a single placeholder item is added instead. It carries the
                // webservice error type and message when that request failed, or two nulls
                // otherwise.
                if (_paginatedItemList.size() == 0) {
                    Pair<ConnectionError.ConnectionErrorType, String> noContentData;
                    if (wsHasError) {
                        noContentData = new Pair<>(error.getType(), error.getMessage());
                    } else {
                        noContentData = new Pair<>(null, null);
                    }
                    list.add(new NextGenItem(null, noContentData, 4));
                }

                boolean moreToLoad = ((flags & 0x20000) > 0);

                if (moreToLoad && !_pauseLoading) {
                    // Advances the offset only once per request. Example: offset 0 and limit 10
                    // move _offset from 0 to 10; a second answer for the same request finds 10 <
                    // 10 false and keeps 10.
                    if (_offset < inputOffset + inputLimit) {
                        _offset += inputLimit;
                        strBuilder.append(" new offset=" + _offset);
                    } else {
                        strBuilder.append(" old offset=" + inputOffset);
                    }
                } else {
                    strBuilder.append(" old offset=" + inputOffset);
                }

                strBuilder.append(" limit=" + inputLimit);

                logDebug(strBuilder.toString());
                // A short page while more is expected triggers another load, and this answer is
                // not passed to the listener. The new load reads the already advanced _offset and
                // keeps the same flags and limit.
                if (moreToLoad && !_pauseLoading && (issueKioskList != null && issueKioskList.size() < inputLimit)) {
                    // fewer items than requested: request the page again
                    strBuilder.append("\\n").append(" !! LESS ITEM Received. REQUEST AGAIN");
                    loadList(titleId, inputFlags, inputLimit, listener);
                } else {
                    if (listener != null) {
                        listener.onMoreToLoadChanged(moreToLoad);
                        listener.onIssueListGot(list, flags);
                    }
                }
            }
        });
    }

    /**
     * Matches pages by id and returns whether one matched; the stored issues are replaced only
     * when refresh is true.
     */
    private boolean refreshPaginatedList(PaginatedItem wsItem, boolean refresh) {
        if (_paginatedItemList != null) {
            for (PaginatedItem item : _paginatedItemList) {
                if (wsItem.pageId.equals(item.pageId)) {
                    if (refresh) {
                        item.issueList = wsItem.issueList;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Retrieves all titles with purchases, sorted by name
     *
     * @param listener a listener to armor the request
     */
    @Override
    public void getAllTitles(final TitlesControllerInterface.TitleControllerListener listener) {

        // Only non-empty results are sorted by name; null or empty results reach the listener
        // unchanged.
        int getFlags = 259;

        _titleManager.retrieveTitlesWithPurchases(getFlags, -1, -1, new Callback<List<Title>>() {
            @Override
            public void callback(@Nullable List<Title> result, int outputFlags, @NonNull ConnectionError error) {
                if (listener != null) {
                    if (result != null && !result.isEmpty()) {
                        Collections.sort(result, ComparatorUtil.getComparator(new ComparatorCriteria(TitleComparator.NAME_SORT)));
                    }
                    listener.onAllTitlesGot(result, outputFlags, error);
                }
            }
        });
    }

    private void logDebug(String str) {
    }

    /**
     * One requested page. Its id comes from offset and limit, so offset 20 with limit 10 gives
     * "page_20_10". The issues are copied into a copy-on-write list, and a null list becomes an
     * empty one.
     */
    private class PaginatedItem {
        String pageId;
        int limit;
        int offset;
        CopyOnWriteArrayList<IssueKiosk> issueList;

        public PaginatedItem(int limit, int offset, List<IssueKiosk> list) {
            this.pageId = "page_" + String.valueOf(offset) + "_" + String.valueOf(limit);
            this.limit = limit;
            this.offset = offset;
            if (list != null) {
                this.issueList = new CopyOnWriteArrayList<>(list);
            } else {
                this.issueList = new CopyOnWriteArrayList<>();
            }
        }
    }

}
