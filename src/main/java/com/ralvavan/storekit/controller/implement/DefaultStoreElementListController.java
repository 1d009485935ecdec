/*
 * Turns a store element into either a single container object or a pair of a container plus its
 * item list, dispatching on the element's type. The element's reference is passed to the category,
 * title or issue managers, or to the category presentation, and results come back through the
 * caller's listener. The managers and the presentation are read once from the StoreKitApplication
 * factories in the constructor, so those factories must be set first, as
 * SplashscreenStoreKitController.initializeServices does. Item lists are forwarded only when a
 * flag bit is clear or the list is non-empty. Element types outside CATEGORY, TITLE and
 * STORE_MODEL get no callback.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.presentation.category.CategoryPresentationInterface;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitListControllerInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.service.interfaces.StoreModelCoordinatorInterface;

import java.util.List;

/**
 * Default implementation of StoreKitListControllerInterface
 */
public class DefaultStoreElementListController implements
        StoreKitListControllerInterface<StoreElementInterface, Object, Pair<Object, List>> {

    /**
     * Held from the constructor argument; no method shown here reads it.
     */
    protected Context _context;

    /**
     * The three managers and the coordinator below are looked up from the application singleton
     * when the controller is built, not per call, so replacing a factory later does not affect an
     * existing controller.
     */
    protected CategoryManagerInterface _categoryManager;
    protected TitleManagerInterface _titleManager;
    protected IssueManagerInterface _issueManager;

    protected StoreModelCoordinatorInterface _storeModelService;

    protected CategoryPresentationInterface _categoryPresentation;

    /**
     * Calls getKioskKitManagerFactory() and getKioskKitPresentationFactory() on the application,
     * so building this controller before those factories are set leaves these fields unset or
     * fails on the factory call.
     */
    public DefaultStoreElementListController(Context context) {
        super();
        _context = context;
        _categoryManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getCategoryManager();
        _titleManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getTitleManager();
        _issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();
        _storeModelService = StoreKitApplication.getInstance().getStoreModelCoordinator();

        _categoryPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getCategoryPresentation();
    }

    @Override
    public void loadDataContainer(StoreElementInterface storeElementInterface, StoreKitSEListContainerControllerListener<StoreElementInterface, Object> listener) {
        // CATEGORY goes to loadCategory and TITLE goes to loadTitle, which report the bare
        // Category or Title through onContainerLoaded. STORE_MODEL goes to loadStoreModel, and any
        // other type falls through without calling the listener.
        switch (storeElementInterface.getType()){
            case CATEGORY:
                loadCategory(storeElementInterface, listener);
                break;
            case TITLE:
                loadTitle(storeElementInterface, listener);
                break;
            case STORE_MODEL:
                loadStoreModel(storeElementInterface, listener);
                break;
            default:
                break;
        }
    }

    @Override
    public void loadData(StoreElementInterface storeElementInterface, StoreKitSEListControllerListener<StoreElementInterface, Pair<Object, List>> listener) {
        // Delegates with a limit of -1, which reaches the category presentation or issue manager
        // unchanged.
        loadData(storeElementInterface, -1, listener);
    }

    @Override
    public void loadData(StoreElementInterface storeElementInterface, int limit, StoreKitSEListControllerListener<StoreElementInterface, Pair<Object, List>> listener) {
        // Only the CATEGORY and TITLE branches pass the limit on; the STORE_MODEL branch drops it.
        switch (storeElementInterface.getType()){
            case CATEGORY:
                loadCategoryData(storeElementInterface, limit, listener);
                break;
            case TITLE:
                loadTitleData(storeElementInterface, limit, listener);
                break;
            case STORE_MODEL:
                loadStoreModelData(storeElementInterface, listener);
                break;
            default:
                break;
        }
    }

    /**
     * Asks the category presentation for the category and its issues, titles and subcategories;
     * each of the three list callbacks may produce its own onItemLoaded with a Pair whose first
     * element is the Category. categoryGot is left empty, so the category alone never reaches the
     * listener.
     */
    protected void loadCategoryData(final StoreElementInterface storeElementInterface, int limit, final StoreKitSEListControllerListener<StoreElementInterface, Pair<Object, List>> storeKitSEListControllerListener) {
        _categoryPresentation.retrieveCategoryAndItems(storeElementInterface.getReference(), 259, limit, -1, new CategoryPresentationInterface.CategoryAndItemsListener() {
            @Override
            public void categoryGot(Category category, int flags, ConnectionError error) {}

            @Override
            public void issuesGot(Category category, List<IssueKiosk> issues, int flags, ConnectionError error) {
                // A list is forwarded when bit 0x10000 of flags is clear, whatever the list holds,
                // or when the bit is set but the list is non-empty. For example, flags 0x10000
                // with an empty list is dropped, while flags 0 with a null list is forwarded as
                // Pair(category, null). A null category is never forwarded.
                if (storeKitSEListControllerListener != null && category != null && (((flags & 0x10000) == 0) || (issues != null && !issues.isEmpty()))){
                    storeKitSEListControllerListener.onItemLoaded(storeElementInterface, new Pair<Object, List>(category, issues), error);
                }
            }

            @Override
            public void titlesGot(Category category, List<Title> titles, int flags, ConnectionError error) {
                if (storeKitSEListControllerListener != null && category != null && (((flags & 0x10000) == 0) || (titles != null && !titles.isEmpty()))){
                    storeKitSEListControllerListener.onItemLoaded(storeElementInterface, new Pair<Object, List>(category, titles), error);
                }
            }

            @Override
            public void subCategoriesGot(Category category, List<Category> subCategories, int flags, ConnectionError error) {
                if (storeKitSEListControllerListener != null && category != null && (((flags & 0x10000) == 0) || (subCategories != null && !subCategories.isEmpty()))){
                    storeKitSEListControllerListener.onItemLoaded(storeElementInterface, new Pair<Object, List>(category, subCategories), error);
                }
            }
        });
    }

    public void loadStoreModelData(StoreElementInterface storeElementInterface, StoreKitSEListControllerListener<StoreElementInterface, Pair<Object, List>> listener) {
    }

    /**
     * Two chained lookups: the reference is resolved to a Title, then that title's id is used to
     * fetch its issues with the given limit. The listener gets Pair(title, issues) from the inner
     * callback, or Pair(null, null) when no title is found and bit 0x10000 of the outer flags is
     * clear.
     */
    protected void loadTitleData(final StoreElementInterface storeElementInterface, int limit, final StoreKitSEListControllerListener<StoreElementInterface, Pair<Object, List>> storeKitSEListControllerListener) {
        _titleManager.retrieveTitleByBundleID(storeElementInterface.getReference(), 259, new Callback<Title>() {
            @Override
            public void callback(@Nullable Title title, int outputFlags, @NonNull ConnectionError error) {
                // The issue lookup only starts once a Title exists. Without this check,
                // title.getId() would throw on a null title.
                if (title != null){
                    _issueManager.retrieveIssueKioskListForTitle(title.getId(), 259, limit, -1, new Callback<List<IssueKiosk>>() {
                        @Override
                        public void callback(@Nullable List<IssueKiosk> issueKioskList, int outputFlags, @NonNull ConnectionError error) {
                            // Uses the inner callback's own flags and error, not the title
                            // lookup's, so the same 0x10000 filter as in loadCategoryData applies
                            // to the issue list.
                            if(storeKitSEListControllerListener != null && (((outputFlags & 0x10000) == 0) || (issueKioskList != null && !issueKioskList.isEmpty())))
                                storeKitSEListControllerListener.onItemLoaded(storeElementInterface, new Pair<Object, List>(title, issueKioskList), error);
                        }
                    });
                } else if (storeKitSEListControllerListener != null && (outputFlags & 0x10000) == 0) {
                    storeKitSEListControllerListener.onItemLoaded(storeElementInterface, new Pair<Object, List>(null, null), error);
                }

            }
        });
    }

    /**
     * The title is passed on as-is, null included, together with the error. Unlike loadTitleData,
     * the flags are not checked here, so every callback the manager makes reaches the listener.
     */
    protected void loadTitle(final StoreElementInterface storeElementInterface, final StoreKitSEListContainerControllerListener<StoreElementInterface, Object> storeKitSEListControllerListener) {
        _titleManager.retrieveTitleByBundleID(storeElementInterface.getReference(), 259, new Callback<Title>() {
            @Override
            public void callback(@Nullable Title title, int outputFlags, @NonNull ConnectionError error) {
                if (storeKitSEListControllerListener != null) {
                    storeKitSEListControllerListener.onContainerLoaded(storeElementInterface, title, error);
                }
            }
        });
    }

    /**
     * Mirrors loadTitle for categories: each manager callback forwards the Category, possibly
     * null, and its error, regardless of flags.
     */
    protected void loadCategory(final StoreElementInterface storeElementInterface, final StoreKitSEListContainerControllerListener<StoreElementInterface, Object> storeKitSEListControllerListener) {
        _categoryManager.retrieveCategory(storeElementInterface.getReference(), 259, new Callback<Category>() {
            @Override
            public void callback(@Nullable Category category, int outputFlags, @NonNull ConnectionError error) {
                if (storeKitSEListControllerListener != null) {
                    storeKitSEListControllerListener.onContainerLoaded(storeElementInterface, category, error);
                }
            }
        });
    }

    protected void loadStoreModel(StoreElementInterface storeElementInterface, StoreKitSEListContainerControllerListener<StoreElementInterface, Object> storeKitSEListControllerListener) {}

}
