/*
 * Resolves the label an analytics event gives a store element, spotlight card or featured item,
 * and reports it through an ILabelRetriever. A non-empty own label is used at once. Otherwise a
 * category, title or issue reference is looked up through the KioskKit managers, and the reference
 * or id is the last fallback. Lookups report through OnceCallback, so each request should reach
 * the listener at most once.
 */
package com.ralvavan.storekit.util.tracking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.manager.KioskKitManagerFactoryInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.ralvavan.storekit.entity.interfaces.StoreElementCardInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;

/**
 * Finds the label that the analytics events give an element: its own label, else the name of what it points to
 * (category, title or issue), else its reference.
 */
public class AnalyticsLabelService {

    /**
     * storeElement must not be null, since its label is read before any check.
     */
    public void getStoreElementLabel(StoreElementInterface storeElement, @NonNull ILabelRetriever listener) {
        if (!TextUtils.isEmpty(storeElement.getLabel())) {
            listener.onLabelRetrieved(storeElement.getLabel());
            return;
        }
        StoreElementType type = storeElement.getType();
        if (type == StoreElementType.CATEGORY) {
            getCategoryName(storeElement.getReference(), listener);
        } else if (type == StoreElementType.TITLE) {
            getTitleName(storeElement.getReference(), listener);
        } else if (type == StoreElementType.ISSUE) {
            getIssueName(storeElement.getReference(), listener);
        } else {
            // Element types other than category, title and issue report their raw reference
            // without a lookup.
            listener.onLabelRetrieved(storeElement.getReference());
        }
    }

    public void getSpotlightLabel(StoreElementCardInterface storeElement, IssueKiosk issueKiosk, @NonNull ILabelRetriever listener) {
        if (!TextUtils.isEmpty(storeElement.getLabel())) {
            listener.onLabelRetrieved(storeElement.getLabel());
        } else {
            // No lookup here. The issue's name is used when an IssueKiosk is given, otherwise the
            // element's reference.
            listener.onLabelRetrieved(issueKiosk != null ? issueKiosk.getName() : storeElement.getReference());
        }
    }

    public void getFeatureItemLabel(CellViewItem cellViewItem, @NonNull ILabelRetriever listener) {
        // Data that is null makes both values null, which leads to the final branch and the cell's
        // id.
        FeaturedItemInfo.FeaturedItemLinkType linkType = cellViewItem.getData() != null ? cellViewItem.getData().getMediaLinkType() : null;
        String linkSource = cellViewItem.getData() != null ? cellViewItem.getData().getMediaLinkSrc() : null;
        // An empty but non-null link source still triggers a lookup, and the lookup then falls
        // back to "".
        if (linkType == FeaturedItemInfo.FeaturedItemLinkType.category && linkSource != null) {
            getCategoryName(linkSource, listener);
        } else if (linkType == FeaturedItemInfo.FeaturedItemLinkType.title && linkSource != null) {
            getTitleName(linkSource, listener);
        } else if (linkType == FeaturedItemInfo.FeaturedItemLinkType.issue && linkSource != null) {
            getIssueName(linkSource, listener);
        } else {
            // Uses the link source when it is non-empty, else the cell id. An item linking
            // elsewhere with source "abc" reports "abc".
            listener.onLabelRetrieved(!TextUtils.isEmpty(linkSource) ? linkSource : cellViewItem.getId());
        }
    }

    /**
     * Fetched on every call, so the lookups always use the application's current manager factory.
     */
    private static KioskKitManagerFactoryInterface getManagers() {
        return StoreKitApplication.getInstance().getKioskKitManagerFactory();
    }

    private void getCategoryName(final String categoryId, final ILabelRetriever listener) {
        getManagers().getCategoryManager().retrieveCategory(categoryId, 259, new OnceCallback<Category>(categoryId, listener) {
            @Override
            String getName(Category category) {
                return category.getName();
            }
        });
    }

    private void getTitleName(final String titleId, final ILabelRetriever listener) {
        getManagers().getTitleManager().retrieveTitleByBundleID(titleId, 259, new OnceCallback<Title>(titleId, listener) {
            @Override
            String getName(Title title) {
                return title.getName();
            }
        });
    }

    private void getIssueName(final String issueId, final ILabelRetriever listener) {
        getManagers().getIssueManager().retrieveIssueKiosk(issueId, 259, new OnceCallback<IssueKiosk>(issueId, listener) {
            @Override
            String getName(IssueKiosk issue) {
                return issue.getName();
            }
        });
    }

    /**
     * Gives the listener one label: the name of the first item found, else the reference once the search ends.
     */
    private abstract static class OnceCallback<T> implements Callback<T> {

        /**
         * The label used when the lookup ends without an item.
         */
        private final String _reference;
        private final ILabelRetriever _listener;
        /**
         * Set on the first label sent. Every later callback for this lookup is then ignored.
         */
        private boolean _done;

        OnceCallback(String reference, ILabelRetriever listener) {
            _reference = reference;
            _listener = listener;
        }

        abstract String getName(T item);

        @Override
        public void callback(@Nullable T result, int flags, @NonNull ConnectionError error) {
            if (_done) {
                return;
            }
            // The first non-null result wins, even if an earlier callback carried no item.
            if (result != null) {
                _done = true;
                _listener.onLabelRetrieved(getName(result));
            } else if ((flags & 0x10000) == 0) {
                _done = true;
                _listener.onLabelRetrieved(_reference);
            }
        }
    }

    /**
     * Receives the label found.
     */
    public interface ILabelRetriever {
        void onLabelRetrieved(String label);
    }
}
