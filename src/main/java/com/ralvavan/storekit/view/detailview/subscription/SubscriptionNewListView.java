/*
 * Shows subscriptions as a vertical RecyclerView list, grouped into families of products that
 * share the same list of title IDs. A caller supplies either a title ID or a SKU list through
 * updateModel, and update() picks the source. A chain of asynchronous controller callbacks then
 * fetches the products, the user's own products and the title details. getFamilyList groups the
 * results, and updateDataset flattens them into rows: one info row, then for each family a names
 * row, a covers row and one row per product. While attached, the view also reloads after a
 * successful purchase or a restore, and it shows the progress layout during each load.
 */
package com.ralvavan.storekit.view.detailview.subscription;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.adapter.StoreKitGenericAdapter;
import com.ralvavan.storekit.controller.implement.SubscriptionControllerImpl;
import com.ralvavan.storekit.controller.interfaces.subscription.SubscriptionControllerInterface;
import com.ralvavan.storekit.controller.listener.subscription.SubscriptionsListener;
import com.ralvavan.storekit.controller.listener.subscription.TitlesSubscriptionListener;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.data.cellviewDTO.SubscriptionItemCellViewDTO;
import com.ralvavan.storekit.view.detailview.subscription.item.SubscriptionCoverListView;
import com.ralvavan.storekit.view.detailview.subscription.item.SubscriptionInfoView;
import com.ralvavan.storekit.view.detailview.subscription.item.SubscriptionItemView;
import com.ralvavan.storekit.view.detailview.subscription.item.SubscriptionLabelView;
import com.ralvavan.storekit.view.detailview.subscription.utils.SubscriptionComparator;
import com.ralvavan.storekit.view.detailview.subscription.utils.SubscriptionComparatorType;
import com.ralvavan.storekit.view.generic.StoreKitListBuilder;
import com.ralvavan.storekit.view.generic.StoreKitListBuilderInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SubscriptionNewListView extends FrameLayout implements StoreKitListBuilderInterface<StoreKitItem>, SubscriptionPresentationInterface.SubscriptionPresentationListener, RestorePresentationInterface.RestorePresentationListener {

    /**
     * View-type codes stored in each StoreKitItem and read back in onCreateGenericViewHolder to
     * pick the row view; any value not matched there, including SUBSCRIPTION_ITEM, gets a
     * SubscriptionItemView.
     */
    public static final int SUBSCRIPTION_TITLE_NAMES = 0;
    public static final int SUBSCRIPTION_TITLE_COVERS = 1;
    public static final int SUBSCRIPTION_ITEM = 2;
    public static final int SUBSCRIPTION_INFO_ITEM = 5;


    /**
     * Obtained from buildUI with this view as its interface; it receives the flattened rows
     * through updateItems and toggles the no-content text set in initialize.
     */
    private StoreKitListBuilder<StoreKitItem> _builder;
    private SubscriptionControllerInterface _subscriptionController;
    private SubscriptionPresentationInterface _subscriptionPresentation;
    private RestorePresentationInterface _restorePresentation;
    /**
     * Assigned only in inflateLayout, yet update and every callback dereference it, so
     * inflateLayout must have run before any load starts.
     */
    private View _progressLayout;

    /**
     * update() checks this before _skuList, and the updateModel overloads do not clear each other,
     * so a non-empty title ID keeps the SKU list from being used.
     */
    private String _titleID;
    private List<String> _skuList;

    /**
     * Copied into every product row's DTO in updateDataset, so a change only shows up on the next
     * render.
     */
    private String _fromView = "";

    public String getFromView() {
        return _fromView;
    }

    public void setFromView(String _fromView) {
        this._fromView = _fromView;
    }

    /**
     * OR-accumulated in getFamilyList over every priced product of every load; once true, nothing
     * shown sets it back to false.
     */
    private boolean _isGlobalLicence;

    public SubscriptionNewListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public SubscriptionNewListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public SubscriptionNewListView(Context context) {
        // Both short constructors chain into the three-argument one, so every constructor path
        // ends in initialize().
        this(context, null);
    }

    public SubscriptionNewListView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }


    /**
     * Builds the list builder, the controller and both presentations from the application's
     * presentation factory; the presentations are registered as listeners only once the view is
     * attached.
     */
    private void initialize() {
        // Initialize builder for list
        _builder = StoreKitListBuilder.buildUI(this);
        _builder.setNoContentText(getResources().getString(R.string.no_subscription_available));
        _subscriptionController = new SubscriptionControllerImpl(getContext());
        _subscriptionPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getSubscriptionPresentation();
        _restorePresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getRestorePresentation();
    }

    @Override
    public View inflateLayout() {
        // With attachToRoot true the layout becomes a child of this FrameLayout and inflate
        // returns this view itself, so findViewById searches the whole inflated tree.
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.subscription_list_view, this, true);
        _progressLayout = inflate.findViewById(R.id.progress_layout);
        return inflate;
    }

    @Override
    public StoreKitGenericAdapter buildAdapter(List<StoreKitItem> dataset) {
        return new StoreKitGenericAdapter(dataset, new StoreKitGenericAdapter.GenericAdapterFactory() {
            @Override
            public StoreKitGenericAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup viewGroup, int viewType) {
                StoreKitGenericAdapter.GenericViewHolder result;
                if (viewType == SUBSCRIPTION_INFO_ITEM) {
                    result = new StoreKitGenericAdapter.GenericViewHolder<SubscriptionInfoView>((SubscriptionInfoView) LayoutInflater.from(getContext()).inflate(R.layout.subscription_info_view, viewGroup, false));
                } else if (viewType == SUBSCRIPTION_TITLE_NAMES) {
                    result = new StoreKitGenericAdapter.GenericViewHolder<SubscriptionLabelView>((SubscriptionLabelView) LayoutInflater.from(getContext()).inflate(R.layout.subscription_label_view, viewGroup, false));
                } else if (viewType == SUBSCRIPTION_TITLE_COVERS) {
                    // The cover row is built in code rather than inflated, unlike the other three
                    // row types.
                    result = new StoreKitGenericAdapter.GenericViewHolder<SubscriptionCoverListView>(new SubscriptionCoverListView(getContext()));
                } else {
                    result = new StoreKitGenericAdapter.GenericViewHolder<SubscriptionItemView>((SubscriptionItemView) LayoutInflater.from(getContext()).inflate(R.layout.subscription_item_view, viewGroup, false));
                }
                return result;
            }
        });
    }

    @Override
    public RecyclerView.LayoutManager buildLayoutManager() {
        return new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each add here has a matching remove in onDetachedFromWindow, so purchase and restore
        // events only trigger reloads while the view is on screen.
        _subscriptionPresentation.addListener(this);
        _restorePresentation.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _subscriptionPresentation.removeListener(this);
        _restorePresentation.removeListener(this);
    }

    @Override
    public void onSubscribe(@Nullable Product subscription, @Nullable String titleID, @NonNull PurchaseCallbackType purchaseCallbackType) {
        // Only a successful purchase reloads the list; any other callback type just hides the
        // progress layout and leaves the rows unchanged.
        if (PurchaseCallbackType.SUCCESS.equals(purchaseCallbackType)) {
            update();
        } else {
            _progressLayout.setVisibility(GONE);
        }
    }

    @Override
    public void onPurchasesRestored(ConnectionError connectionError) {
        // Reloads whether or not connectionError is set.
        update();
    }

    public void updateModel(List<String> skuList) {
        _skuList = skuList;
        update();
    }

    public void updateModel(String titleId) {
        _titleID = titleId;
        update();
    }

    private void update() {
        // The progress layout is shown before the branch because every path ends, directly or
        // through a callback, in code that may hide it. Example: a title ID "t1" loads by title
        // even when a SKU list is set, and with neither source set an empty dataset is applied and
        // the no-content view appears.
        _progressLayout.setVisibility(VISIBLE);
        if (!TextUtils.isEmpty(_titleID)) {
            loadDataFromTitle();
        } else if (_skuList != null && !_skuList.isEmpty()) {
            loadDataFromSkuList();
        } else {
            updateDataset(new ArrayList<Family>());
        }
    }

    public void loadDataFromTitle() {
        if (!TextUtils.isEmpty(_titleID)) {
            loadUserSubscriptionsByTitleID();
        }
    }

    /**
     * Step one of the title path fetches the user's products for the title, then passes them on to
     * the step that fetches the title's full catalogue.
     */
    private void loadUserSubscriptionsByTitleID() {
        _subscriptionController.retrieveUserProductsFromTitleID(_titleID, new SubscriptionsListener() {
            @Override
            public void error(String message) {
                _progressLayout.setVisibility(GONE);
            }

            @Override
            public void callback(String titleID, List<Product> userSubscriptions) {
                loadSubscriptionsByTitleID(titleID, userSubscriptions);
            }
        });
    }

    private void loadSubscriptionsByTitleID(String titleID, final List<Product> userSubscriptions) {
        _subscriptionController.retrieveProductsFromTitleID(titleID, new SubscriptionsListener() {

            @Override
            public void error(String message) {
                _progressLayout.setVisibility(GONE);
            }

            @Override
            public void callback(String titleID, List<Product> subscriptionFamilies) {

                // The catalogue products come first and the user's products are appended without
                // removing duplicates. A repeated product is dropped later by the contains check
                // in getFamilyList, and the HashSet removes repeated title IDs.
                List<Product> subscriptionsToDisplay = new ArrayList<>(subscriptionFamilies);
                subscriptionsToDisplay.addAll(userSubscriptions);
                Set<String> titleIDs = new HashSet<String>();

                for (Product subscription : subscriptionsToDisplay) {
                    titleIDs.addAll(subscription.getTitleIDs());
                }
                loadTitlesByIDs(new ArrayList<>(titleIDs), subscriptionsToDisplay);

            }

        });
    }

    private void loadDataFromSkuList() {
        if (!_skuList.isEmpty()) {
            loadSubscriptionsFromSkuList(_skuList);
        }
    }

    private void loadSubscriptionsFromSkuList(List<String> skuList) {
        // The SKU path first resolves the SKUs to products, then fetches all of the user's
        // subscriptions to reorder them.
        _subscriptionController.retrieveSubscriptionsBySku(skuList, new SubscriptionsListener() {
            @Override
            public void error(String message) {

            }

            @Override
            public void callback(String titleID, List<Product> subscriptions) {
                loadAllUserSubscriptions(subscriptions);
            }
        });
    }

    private void loadAllUserSubscriptions(final List<Product> subscriptions) {
        _subscriptionController.retrieveAllUserSubscriptions(new SubscriptionsListener() {
            @Override
            public void error(String message) {

            }

            @Override
            public void callback(String titleID, List<Product> userSubscriptions) {
                // User subscriptions that are also in the SKU result are moved to the end; owned
                // products outside the SKU list are not added. Example: subscriptions [A,B,C] and
                // user [B,D] give userSubsTmp [B] and a final order of [A,C,B]. Matching relies on
                // Product.equals.
                List<Product> subscriptionsToDisplay = new ArrayList<>(subscriptions);
                if (userSubscriptions != null && !userSubscriptions.isEmpty()) {
                    List<Product> userSubsTmp = new ArrayList<>(userSubscriptions);
                    userSubsTmp.retainAll(subscriptionsToDisplay);
                    if (!userSubsTmp.isEmpty()) {
                        subscriptionsToDisplay.removeAll(userSubsTmp);
                        subscriptionsToDisplay.addAll(userSubsTmp);
                    }
                }
                Set<String> titleIDs = new HashSet<String>();
                for (Product subscription : subscriptionsToDisplay) {
                    titleIDs.addAll(subscription.getTitleIDs());
                }
                // With no products at all the empty dataset shows the no-content view, and the
                // titles request is skipped.
                if (subscriptionsToDisplay.isEmpty()) {
                    updateDataset(new ArrayList<Family>());
                } else {
                    loadTitlesByIDs(new ArrayList<>(titleIDs), subscriptionsToDisplay);
                }

            }
        });
    }

    private void loadTitlesByIDs(final List<String> titleIDs, final List<Product> subscriptions) {
        // With no title IDs only the progress layout is hidden, and the previously shown rows stay
        // in place.
        if (titleIDs.isEmpty()) {
            _progressLayout.setVisibility(GONE);
        } else {
            _subscriptionController.retrieveTitlesByIDs(new ArrayList<String>(titleIDs), new TitlesSubscriptionListener() {

                @Override
                public void error(String message) {
                    _progressLayout.setVisibility(GONE);
                }

                @Override
                public void callback(List<Title> titles, List<String> titleIDs) {
                    // The titles returned here supply the names and covers for each family in
                    // getFamilyList.
                    updateDataset(getFamilyList(subscriptions, titles));
                }
            });
        }
    }

    private void updateDataset(@NonNull List<Family> families) {
        // The no-content view is toggled before the emptiness branch, so an empty list hides the
        // progress layout but leaves the old items in the builder.
        _builder.updateNoContentView(families.isEmpty());
        if (!families.isEmpty()) {
            List<StoreKitItem> items = new ArrayList<>();
            // The info row always comes first, once per non-empty dataset, ahead of all families.
            items.add(new StoreKitItem(null, false, SUBSCRIPTION_INFO_ITEM));
            for (Family family : families) {
                items.add(new StoreKitItem(null, family.getTitleNames(), SUBSCRIPTION_TITLE_NAMES));
                items.add(new StoreKitItem(null, family.getTitleCoverList(), SUBSCRIPTION_TITLE_COVERS));
                for (int i = 0; i < family.getProductList().size(); i++) {
                    SubscriptionItemCellViewDTO dto = new SubscriptionItemCellViewDTO(family.getProductList().get(i));
                    dto.setFromView(_fromView);
                    // Once a family has a subscribed product, every other product in it is
                    // disabled and the matching one is marked subscribed; with no subscribed
                    // product all rows stay in their default state.
                    if (family.getCurrentEnabledProductId() != null) {
                        if (!family.getProductList().get(i).getId().equals(family.getCurrentEnabledProductId())) {
                            dto.setEnabled(false);
                        } else {
                            dto.setSubscribed(true);
                        }
                    }
                    // Alternates row shading inside each family; indices 0, 2, 4 are darker, and
                    // the count restarts at 0 for the next family.
                    if (i % 2 == 0) {
                        dto.setColorDarker(true);
                    }
                    // Marks the final product row so the row view can close off the family.
                    if (i == family.getProductList().size() - 1) {
                        dto.setLastInFamily(true);
                    }
                    items.add(new StoreKitItem(null, dto, SUBSCRIPTION_ITEM));
                }
            }
            _progressLayout.setVisibility(GONE);
            _builder.updateItems(items);
        } else {
            _progressLayout.setVisibility(GONE);
        }
    }

    /**
     * Skips any product without a SKU or with an empty price. The rest are grouped by an exactly
     * equal title ID list, and each family's products are then sorted by interval. When several
     * products in a family are subscribed, the last one seen becomes the enabled product.
     */
    private List<Family> getFamilyList(List<Product> productList, List<Title> titleList) {
        List<Family> familyList = new ArrayList<>();
        if (productList != null && !productList.isEmpty()) {
            for (Product product : productList) {
                if (product.getSku() != null && !TextUtils.isEmpty(product.getSku().getPrice())) {
                    _isGlobalLicence |= product.isGlobalLicence();
                    Family family = getFamilyForProduct(familyList, product);
                    if (family == null) {
                        family = Family.from(product);
                        familyList.add(family);
                    }
                    // This holds for a family found by getFamilyForProduct or just created from
                    // this product's own title IDs.
                    if (family.isMember(product)) {
                        // A product that is already present, whether from the merged title-path
                        // lists or a repeated entry, is added only once per family.
                        if (!family.getProductList().contains(product)) {
                            if (product.isSubscribed()) {
                                family.setCurrentEnabledProductId(product.getId());
                            }
                            family.getProductList().add(product);
                        }
                    }
                }
            }
        }
        for (Family family : familyList) {
            family.fillTitleNames(titleList);
            Collections.sort(family.getProductList(), new SubscriptionComparator(getContext(), SubscriptionComparatorType.INTERVAL));
        }
        // Sort families by their number of titles
        Collections.sort(familyList, _familyTitleIdsComparator);
        return familyList;
    }

    /**
     * Linear scan returning the first family whose title ID list equals the product's, or null so
     * that the caller creates a new family.
     */
    private Family getFamilyForProduct(List<Family> families, Product product) {
        Iterator<Family> iterator = families.iterator();
        while (iterator.hasNext()) {
            Family family = iterator.next();
            if (family.isMember(product)) {
                return family;
            }
        }
        return null;
    }

    /**
     * Groups products that cover the same list of titles. The names and covers are parallel lists
     * rebuilt from Title objects after grouping, and the product list is mutated in place through
     * its getter.
     */
    private static final class Family {
        private List<String> _titleIdList;
        private List<Product> _productList = new ArrayList<>();
        private List<String> _titleNames;
        private List<String> _titleCoverList;
        private String _currentEnabledProductId;

        public Family(List<String> titleIdList) {
            _titleIdList = titleIdList;
            _titleNames = new ArrayList<>();
            _titleCoverList = new ArrayList<>();
        }

        public static Family from(Product product) {
            return new Family(product.getTitleIDs());
        }

        public List<String> getTitleCoverList() {
            return _titleCoverList;
        }

        public void setTitleCoverList(List<String> titleCoverList) {
            this._titleCoverList = titleCoverList;
        }

        public String getCurrentEnabledProductId() {
            return _currentEnabledProductId;
        }

        public void setCurrentEnabledProductId(String _currentEnabledProductId) {
            this._currentEnabledProductId = _currentEnabledProductId;
        }

        public List<String> getTitleIdList() {
            return _titleIdList;
        }

        public void setTitleIdList(List<String> titleIdList) {
            this._titleIdList = titleIdList;
        }

        public List<Product> getProductList() {
            return _productList;
        }

        public void setProductList(List<Product> productList) {
            this._productList = productList;
        }

        public boolean contains(Product p) {
            return _productList.contains(p);
        }

        /**
         * Uses List.equals, so order and duplicates matter: [a,b] and [b,a] form separate
         * families.
         */
        public boolean isMember(Product p) {
            return _titleIdList.equals(p.getTitleIDs());
        }

        public List<String> getTitleNames() {
            return _titleNames;
        }

        public void setTitleNames(List<String> titleNames) {
            this._titleNames = titleNames;
        }

        /**
         * Rebuilds names and covers in title-ID order using the first Title whose ID matches. An
         * ID with no matching Title is skipped in both lists, so they stay aligned index by index.
         */
        public void fillTitleNames(List<Title> titleList) {
            _titleNames.clear();
            _titleCoverList.clear();
            for (String id : _titleIdList) {
                for (Title title : titleList) {
                    if (id.equals(title.getId())) {
                        _titleNames.add(title.getName());
                        _titleCoverList.add(title.getIconId());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Orders families ascending by title count, so single-title families come before bundles.
     * Collections.sort is stable, so families with equal counts keep their first-seen order; for
     * example, sizes 3, 1, 2 become 1, 2, 3.
     */
    private Comparator<Family> _familyTitleIdsComparator = new Comparator<Family>() {
        @Override
        public int compare(@NonNull Family s1, @NonNull Family s2) {
            return s1.getTitleIdList().size() - s2.getTitleIdList().size();
        }
    };
}
