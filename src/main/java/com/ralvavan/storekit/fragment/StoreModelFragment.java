/*
 * Shows one store model as a vertical list of store elements with sticky headers, loaded through a
 * controller from the application's factories and keyed by a store model key and a locale.
 * Arguments or XML attributes supply the key, the title flag and an optional language.
 * onCreateView builds or reuses the adapter and layout manager and restores saved state, and each
 * onResume reloads the model through updateFragment. When a resource flag allows it, a second load
 * fetches the model's available locales, which drive a language menu item and a popup that reloads
 * the model in the chosen locale. displayStoreModel and displayOnError share the current locale,
 * language list, switch flag and title, and they use _context, which exists only after
 * onCreateView has run.
 */
package com.ralvavan.storekit.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;
import com.ralvavan.framework.utils.graphics.drawable.DrawableUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.adapter.storemodel.StoreModelLocaleArrayAdapter;
import com.ralvavan.storekit.controller.interfaces.StoreModelControllerInterface;
import com.ralvavan.storekit.controller.interfaces.parallax.StoreKitItemParallaxed;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.AbsStoreElementView;
import com.ralvavan.storekit.view.StoreElementAdapter;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.itemdecoration.sticky.StickyHeaderContainer;
import com.ralvavan.storekit.view.itemdecoration.sticky.StickyHeaderDecoration;
import com.ralvavan.storekit.view.recyclerview.RecyclerViewVertical;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Implements the listener and consumer sides of both the subscription and restore presentations,
 * but it is registered as a listener only between onResume and onPause.
 */
public class StoreModelFragment
        extends Fragment
        implements SubscriptionPresentationInterface.SubscriptionPresentationListener, SubscriptionPresentationInterface.SubscriptionConsumer,
        RestorePresentationInterface.RestorePresentationListener, RestorePresentationInterface.RestoreConsumer
{
    /**
     * These keys are shared by the argument bundle and the saved-state bundle, so the key and
     * title flag are read from whichever bundle is present.
     */
    private static final String ARG_STOREMODEL_KEY = "ARG_STOREMODEL_KEY";
    private static final String ARG_STOREMODEL_CHANGE_TITLE = "ARG_STOREMODEL_CHANGE_TITLE";
    private static final String ARG_STOREMODEL_FROM_DEEPLINK = "ARG_STOREMODEL_FROM_DEEPLINK";
    private static final String ARG_STOREMODEL_LOCALE = "ARG_STOREMODEL_LOCALE";
    private static final String ARG_STOREMODEL_AVAILABLE_LOCALE_LIST = "ARG_STOREMODEL_AVAILABLE_LOCALE_LIST";
    private static final String ARG_STOREMODEL_HAS_LANGUAGE_SWITCH = "ARG_STOREMODEL_HAS_LANGUAGE_SWITCH";
    private static final String ARG_LAYOUT_MANAGER = "ARG_LAYOUT_MANAGER";
    private static final String ARG_STOREMODEL_NAME = "ARG_STOREMODEL_NAME";
    /**
     * Read from the arguments only when onCreate has no saved state, so a deep-link language is
     * applied once and is not reapplied after recreation.
     */
    public static final String ARG_STORE_MODEL_LANG = "argStoreModelLang";
    /**
     * Called by displayStoreModel with the model's display name, and by displayOnError with a null
     * name plus the error.
     */
    public interface StoreModelNameListener {

        public void onStoreModelNameGot(@NonNull String storeModelKey, @Nullable String storeModelName, @Nullable ConnectionError error);
    }

    protected StoreModelControllerInterface _controller;

    protected ViewGroup _containerView;

    /**
     * Taken from the inflated view and cast to AppCompatActivity wherever the action bar is
     * needed, so the host must be an AppCompatActivity or those casts throw ClassCastException.
     */
    private Context _context;

    protected RecyclerViewVertical _storeElementRecyclerView;

    /**
     * Created only while null, so it outlives view recreation for as long as the fragment instance
     * lives. onDestroyView detaches it from the old RecyclerView.
     */
    protected StoreElementAdapter _storeElementAdapter;

    /**
     * Also created only while null. Saved scroll state is restored only at that first creation.
     */
    protected LinearLayoutManager _layoutManager;

    private StoreModelNameListener _storeModelNameListener;

    /**
     * Copied from the last displayed model, cleared on load error, and saved across recreation. It
     * gates adding the language menu item.
     */
    protected boolean _hasLocalisationsSwitch;

    protected BaseListNoContentItemView _listNoContentItemView;

    /**
     * Kept sorted by display language. updateFragment replaces it with the loaded list, while
     * parseLocaleList and displayOnError clear it in place.
     */
    protected List<Locale> _availableLanguageList = new ArrayList<>();

    /**
     * Starts as the device locale. It is then replaced by a deep-link language, a saved language
     * code, or the locale reported by the last displayed model.
     */
    protected Locale _currentLocale = Locale.getDefault();

    protected boolean _autoChangeActionBarTitleEnable = true;

    protected StoreModel _storeModel;

    protected String _storeModelKey;

    protected String _storeModelName;

    /**
     * updateFragment consumes it once and then nulls it, so later resumes load in _currentLocale.
     */
    protected String _localeFromDeepLink;

    /**
     * Only selects which wrong-id message displayNoContentView shows for a BadParameterError.
     */
    protected boolean _fromDeeplink;

    protected SubscriptionPresentationInterface _subscriptionPresentation;

    protected RestorePresentationInterface _restorePresentation;

    /**
     * Kept so onDestroyView can unregister it from the adapter, which outlives the view.
     */
    private RecyclerView.AdapterDataObserver _stickyHeaderObserver;

    public void setStoreModelNameListener(StoreModelNameListener storeModelNameListener) {
        _storeModelNameListener = storeModelNameListener;
    }

    public static StoreModelFragment newInstance(final String storeModelKey)
    {
        // Delegates with automatic title change on and no deep-link flag.
        return newInstance(storeModelKey, true, false);
    }

    public static StoreModelFragment newInstance(final String storeModelKey, boolean fromDeeplink)
    {
        return newInstance(storeModelKey, true, fromDeeplink);
    }


    /**
     * @param enableChangeTitleAutomaticaly : If parameter is true, change automaticaly the titlebar of actionbar
     */
    public static StoreModelFragment newInstance(final String storeModelKey, boolean enableChangeTitleAutomaticaly, boolean fromDeeplink)
    {
        // No language argument is stored here, so the model loads in the device locale unless
        // saved state supplies one.
        StoreModelFragment fragment = new StoreModelFragment();

        Bundle args = new Bundle();
        args.putString(ARG_STOREMODEL_KEY, storeModelKey);
        args.putBoolean(ARG_STOREMODEL_CHANGE_TITLE, enableChangeTitleAutomaticaly);
        args.putBoolean(ARG_STOREMODEL_FROM_DEEPLINK, fromDeeplink);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Always enables title change. updateFragment later turns the language string into a Locale,
     * for example "de" into new Locale("de").
     */
    public static StoreModelFragment newInstance(final String storeModelKey, String storeModelLanguage, boolean fromDeeplink)
    {
        StoreModelFragment fragment = new StoreModelFragment();

        Bundle args = new Bundle();
        args.putString(ARG_STOREMODEL_KEY, storeModelKey);
        args.putString(ARG_STORE_MODEL_LANG, storeModelLanguage);
        args.putBoolean(ARG_STOREMODEL_CHANGE_TITLE, true);
        args.putBoolean(ARG_STOREMODEL_FROM_DEEPLINK, fromDeeplink);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both presentations are fetched before any listener registration, which happens in
        // onResume.
        _subscriptionPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getSubscriptionPresentation();
        _restorePresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getRestorePresentation();

        if (getArguments() != null)
        {
            _fromDeeplink = getArguments().getBoolean(ARG_STOREMODEL_FROM_DEEPLINK);
            _storeModelKey = getArguments().getString(ARG_STOREMODEL_KEY);
            _autoChangeActionBarTitleEnable = getArguments().getBoolean(ARG_STOREMODEL_CHANGE_TITLE);
            // After recreation the saved locale, applied by initFromInstanceState, takes
            // precedence over the deep-link language.
            if (savedInstanceState == null) {
                _localeFromDeepLink = getArguments().getString(ARG_STORE_MODEL_LANG);
            }
        }
    }


    /**
     * Used when the fragment is declared in XML. It requires a non-empty storeModelKey attribute,
     * and the title flag defaults to true. onCreate runs afterwards and overwrites both values if
     * arguments are set.
     */
    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState)
    {
        super.onInflate(context, attrs, savedInstanceState);

        TypedArray arr = null;

        try
        {
            arr = context.obtainStyledAttributes(attrs, R.styleable.StoreModelFragment);
            CharSequence storeModelKeySequence = arr.getText(R.styleable.StoreModelFragment_storeModelKey);

            if (TextUtils.isEmpty(storeModelKeySequence))
            {
                throw new IllegalArgumentException("missing storeModelKey attribute");
            }

            _storeModelKey = storeModelKeySequence.toString();
            _autoChangeActionBarTitleEnable = arr.getBoolean(R.styleable.StoreModelFragment_enableChangeTitleAutomaticaly, true);

        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
        finally {
            if (arr != null)
                arr.recycle(); // should always be called or one could not create such View twice
                   // => the EXACT NUMBER of obtainStyledAttributes(…) and recycle() calls must match
        }
    }


    /**
     * Reapplies the saved values that onCreateView already read. With a null bundle nothing
     * changes.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        initFromInstanceState(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The controller is fetched again on every view creation.
        _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getStoreModelController();

        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        _containerView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_storemodel, container, false);

        setHasOptionsMenu(true);

        _context = _containerView.getContext();
        _listNoContentItemView = (BaseListNoContentItemView) _containerView.findViewById(R.id.store_element_no_content_view);

        if (_layoutManager == null)
        {
            _layoutManager = new LinearLayoutManager(getActivity());
            // Lets the LinearLayoutManager return its children to the recycled view pool when the
            // RecyclerView is detached from the window.
            _layoutManager.setRecycleChildrenOnDetach(true);

            // Only a newly created manager takes the saved scroll state. A manager kept by a
            // retained instance keeps its own position, which is why onSaveInstanceState skips it
            // when the instance is retained.
            if (savedInstanceState != null && savedInstanceState.containsKey(ARG_LAYOUT_MANAGER))
            {
                _layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable(ARG_LAYOUT_MANAGER));
            }
        }

        if (_storeElementAdapter == null)
        {
            _storeElementAdapter = new StoreElementAdapter(getActivity());
        }

        RecyclerViewVertical recycler = (RecyclerViewVertical) _containerView.findViewById(R.id.store_element_recycler_view);

        recycler.setLayoutManager(_layoutManager);
        // Tells the RecyclerView that adapter content changes never change its own size.
        recycler.setHasFixedSize(true);
        recycler.setAdapter(_storeElementAdapter);

        _storeElementRecyclerView = recycler;

        final StickyHeaderDecoration stickyHeaderDecoration = new StickyHeaderDecoration(_storeElementAdapter);
        final StickyHeaderContainer stickyHeaderContainer = (StickyHeaderContainer) _containerView.findViewById(R.id.store_element_header_sticky);
        stickyHeaderDecoration.setOnHeaderViewDisplayer(stickyHeaderContainer);

        // Inserted at decoration index 0, so it comes before any other decoration.
        _storeElementRecyclerView.addItemDecoration(stickyHeaderDecoration, 0);

        // onChanged fires only for whole-data notifications such as notifyDataSetChanged, which
        // every subscription and restore callback here uses, so headers are rebuilt after each of
        // those.
        _stickyHeaderObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                stickyHeaderDecoration.invalidateHeaders();
            }
        };
        _storeElementAdapter.registerAdapterDataObserver(_stickyHeaderObserver);

        // Restores key, name, locale and language list before the title and progress bar are set
        // below.
        initFromInstanceState(savedInstanceState);

        // Shows the saved name as title right away, before the reload started in onResume
        // completes.
        if (_autoChangeActionBarTitleEnable && _storeModelName != null && ((AppCompatActivity) _context).getSupportActionBar() != null) {
            ((AppCompatActivity) _context).getSupportActionBar().setTitle(_storeModelName);
        }

        _storeElementRecyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
            }
        });

        // The progress bar shows only while the adapter is empty. A reused adapter that already
        // holds items shows its content without it.
        if (_storeElementAdapter.getItemCount() == 0)
        {
            StoreKitViewUtil.setProgressBar(_containerView, true);
        }
        else
        {
            StoreKitViewUtil.setProgressBar(_containerView, false);
        }

        _storeElementRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Headers are laid out before the parallax pass on every scroll step.
                stickyHeaderDecoration.onLayoutHeaders(recyclerView, null);
                animateStoreElementsInRecyclerView(recyclerView, dx, dy);
            }
        });

        return _containerView;
    }

    /**
     * Walks the visible positions inclusively, for example 3 to 7 gives five lookups. Only views
     * implementing StoreKitItemParallaxed receive the list height and the scroll deltas, and the
     * instanceof test also skips null views.
     */
    private void animateStoreElementsInRecyclerView(RecyclerView recyclerView, int dx, int dy) {
        int firstItemVisiblePosition = _layoutManager.findFirstVisibleItemPosition();
        int lastItemVisiblePosition = _layoutManager.findLastVisibleItemPosition();
        for (int i = firstItemVisiblePosition; i <= lastItemVisiblePosition; i++) {
            View viewSelected = _layoutManager.findViewByPosition(i);

            if (viewSelected != null && viewSelected instanceof StoreKitItemParallaxed) {
                ((StoreKitItemParallaxed) viewSelected).animateItemInRecyclerView(recyclerView.getHeight(), dx, dy);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added here and removed in onPause, so live callbacks arrive only while the
        // fragment is resumed.
        _restorePresentation.addListener(this);
        _subscriptionPresentation.addListener(this);

        // Passes this fragment as a consumer, identified by getUniqueConsumerID, so that the
        // onNotify…Occurred callbacks can refresh the adapter.
        _restorePresentation.beNotifiedFromPreviousRestoration(this);
        _subscriptionPresentation.beNotifiedFromPreviousSubscription(this);

        // The model is reloaded on every resume, not only the first one.
        updateFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        _restorePresentation.removeListener(this);
        _subscriptionPresentation.removeListener(this);
    }


    private void updateFragment() {
        // If a localeFromDeepLink exist use it to load store model, else load the default locale
        if (!TextUtils.isEmpty(_localeFromDeepLink)) {
            // For example a deep-link value "fr" becomes new Locale("fr"). Clearing the field
            // afterwards makes later resumes use the locale that displayStoreModel stored.
            _currentLocale = new Locale(_localeFromDeepLink);
            _localeFromDeepLink = null;
        }

        _controller.loadStoreModel(_storeModelKey, _currentLocale, new StoreModelControllerInterface.StoreModelListener() {
            @Override
            public void storeModelLoaded(StoreModel storeModel, boolean isFromCache, ConnectionError connectionError) {
                displayStoreModel(storeModel, isFromCache, connectionError);
                // The locale list is fetched only after a successful model load, only when the
                // resource flag is on, and only for the key the loaded model reports.
                if (storeModel == null || !_context.getResources().getBoolean(R.bool.afsmt_storemodel_language_selection_enable)) {
                    return;
                }

                _controller.loadStoreModelList(storeModel.getKey(), new StoreModelControllerInterface.LocalizationListener() {
                    @Override
                    public void storeModelListWithKeyLoaded(List<Locale> localeList, ConnectionError error) {
                        _availableLanguageList = localeList;
                        // Sorts the received list in place by language name in the device's
                        // language. On an English device de, en and fr become English, French,
                        // German (en, fr, de).
                        Collections.sort(_availableLanguageList, (new Comparator<Locale>() {
                            @Override
                            public int compare(Locale lhs, Locale rhs) {
                                return lhs.getDisplayLanguage().compareTo(rhs.getDisplayLanguage());
                            }
                        }));
                        // Rebuilds the menu so onPrepareOptionsMenu can show the language item
                        // once more than one locale is known.
                        invalidateMenu();
                    }

                    @Override
                    public void onError(ConnectionError error) {
                    }

                });
            }

            @Override
            public void onError(ConnectionError connectionError) {
                displayOnError(connectionError);
            }
        });
    }

    @Override
    public void onSubscribe(@Nullable Product subscription, @Nullable String titleID, @NonNull PurchaseCallbackType type) {
        // Only a SUCCESS result refreshes the list. The null check covers callbacks that arrive
        // before onCreateView has created the adapter.
        if (_storeElementAdapter != null && PurchaseCallbackType.SUCCESS.equals(type)) {
            _storeElementAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onNotifySubscriptionOccurred()
    {
        if (_storeElementAdapter != null)
        {
            _storeElementAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onNotifyRestoreOccurred()
    {
        if (_storeElementAdapter != null)
        {
            _storeElementAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPurchasesRestored(ConnectionError error)
    {
        if (_storeElementAdapter != null)
        {
            _storeElementAdapter.notifyDataSetChanged();
        }
    }



    @Override
    public String getUniqueConsumerID()
    {
        // Combines the class's simple name with the key, for example StoreModelFragment and key
        // home give StoreModelFragmenthome. Two fragments with the same key therefore share one
        // id.
        return getClass().getSimpleName().concat(_storeModelKey);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // With language selection disabled by resource, no menu item is ever added.
        if (!_context.getResources().getBoolean(R.bool.afsmt_storemodel_language_selection_enable))
            return;

        // The item is added only when the model offers a language switch and the menu does not
        // already contain it, so repeated menu creation does not duplicate it.
        if (_hasLocalisationsSwitch && null == menu.findItem(R.id.actionbar_language_menu_item_id)) {
            final Drawable searchIconDrawable;
            // The two-argument getDrawable with a theme exists only from Lollipop onward.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                searchIconDrawable = _context.getResources().getDrawable(R.drawable.ic_language_white_24dp);
            } else {
                searchIconDrawable = _context.getResources().getDrawable(R.drawable.ic_language_white_24dp, _context.getTheme());
            }

            if (null != searchIconDrawable) {

                boolean isPaletteEnable = _context.getResources().getBoolean(R.bool.app_is_palette_enable);

                MenuItem languageMenuItem = menu.add(Menu.NONE, R.id.actionbar_language_menu_item_id, Menu.CATEGORY_CONTAINER, R.string.afdpkw_clipping_menu_longclick_create_directory);
                // When palette mode is off, the icon is tinted with the kiosk theme's opposite
                // primary color. The item is always shown as an action.
                languageMenuItem.setIcon(isPaletteEnable ? searchIconDrawable : DrawableUtils.changeTint(searchIconDrawable, StoreKitApplication.getInstance().getKioskTheme().getPrimaryOppositeColor()))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        if (!_context.getResources().getBoolean(R.bool.afsmt_storemodel_language_selection_enable))
            return;

        if (_hasLocalisationsSwitch) {
            MenuItem menuItem = menu.findItem(R.id.actionbar_language_menu_item_id);
            // The item needs at least two languages to be shown. For example a single locale hides
            // it, because there is nothing to switch to.
            boolean isVisible = _availableLanguageList != null
                    && _availableLanguageList.size() > 1;
            menuItem.setVisible(isVisible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean res = false;
        int i = item.getItemId();

        // The language item is always reported as handled, even when the list is empty and no
        // popup opens. The popup anchors to the action view that carries the item's id.
        if (i == R.id.actionbar_language_menu_item_id) {
            if ((_availableLanguageList != null) && (!_availableLanguageList.isEmpty())) {
                showLanguageListPopupWindow(((AppCompatActivity) _context).findViewById(R.id.actionbar_language_menu_item_id));
            }
            res = true;
        } else
        {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    /**
     * Skipped once the fragment is detached or being removed. The list is made INVISIBLE, so it
     * keeps its layout space, and the no-content view is shown.
     */
    private void displayNoContentView(ConnectionError error)
    {
        if (isDetached() || isRemoving())
        {
            return;
        }

        if (_storeElementRecyclerView != null) {
            _storeElementRecyclerView.setVisibility(View.INVISIBLE);
        }

        _listNoContentItemView.setVisibility(View.VISIBLE);
        Pair<ConnectionError.ConnectionErrorType, String> content;
        // Chooses the message: NoSessionError gives the network message, BadParameterError gives a
        // wrong-id message that depends on _fromDeeplink, and other errors use their own text. A
        // null or success error gives a null type with the empty-store message.
        if (error != null && !ConnectionError.isSuccess(error)) {

            if (ConnectionError.ConnectionErrorType.NoSessionError == error.getType())
                content = new Pair<>(error.getType(), _context.getResources().getString(R.string.no_network__please_try_again));
            else if (ConnectionError.ConnectionErrorType.BadParameterError == error.getType()) {
                if (_fromDeeplink)
                    content = new Pair<>(error.getType(), _context.getResources().getString(R.string.afsmt_wrong_store_model_id_from_deeplink));
                else content =  new Pair<>(error.getType(), _context.getResources().getString(R.string.afsmt_wrong_store_model_id));
            } else
                content = new Pair<>(error.getType(), error.getMessage());
        } else {
            content = new Pair<>(null, _context.getResources().getString(R.string.afsmt_empty_store_content));
        }

        _listNoContentItemView.updateModel(content);

        // Any no-content display also replaces the title with the error title when automatic
        // titles are on.
        if (_autoChangeActionBarTitleEnable && ((AppCompatActivity) _context).getSupportActionBar() != null) {
            ((AppCompatActivity) _context).getSupportActionBar().setTitle(getContext().getString(R.string.detail_activity_error_title));
        }

    }

    /**
     * Unlike displayNoContentView, this checks only isDetached and not isRemoving.
     */
    private void hideNoContentView()
    {
        if (isDetached())
        {
            return;
        }

        if (_storeElementRecyclerView != null) {
            _storeElementRecyclerView.setVisibility(View.VISIBLE);
        }

        _listNoContentItemView.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARG_STOREMODEL_KEY, _storeModelKey);
        // Only the language code is saved, so a country is lost. For example Locale("pt","BR") is
        // saved as "pt" and restored as Locale("pt","").
        outState.putString(ARG_STOREMODEL_LOCALE, _currentLocale.getLanguage());
        outState.putBoolean(ARG_STOREMODEL_CHANGE_TITLE, _autoChangeActionBarTitleEnable);
        outState.putBoolean(ARG_STOREMODEL_HAS_LANGUAGE_SWITCH, _hasLocalisationsSwitch);

        outState.putStringArrayList(ARG_STOREMODEL_AVAILABLE_LOCALE_LIST, getLocaleList());

        outState.putString(ARG_STOREMODEL_NAME, _storeModelName);

        // A retained instance keeps its layout manager object, so its state is saved only when the
        // instance is not retained.
        if (!getRetainInstance()) {
            outState.putParcelable(ARG_LAYOUT_MANAGER, _layoutManager.onSaveInstanceState());
        }
    }

    public void initFromInstanceState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A key already set from arguments or XML wins over the saved key. The other saved
            // fields overwrite the current values.
            if (savedInstanceState.containsKey(ARG_STOREMODEL_KEY) && TextUtils.isEmpty(_storeModelKey)) {
                _storeModelKey = savedInstanceState.getString(ARG_STOREMODEL_KEY);
            }

            _hasLocalisationsSwitch = savedInstanceState.getBoolean(ARG_STOREMODEL_HAS_LANGUAGE_SWITCH);

            _storeModelName = savedInstanceState.getString(ARG_STOREMODEL_NAME, null);

            String localecode = savedInstanceState.getString(ARG_STOREMODEL_LOCALE, null);
            if (!TextUtils.isEmpty(localecode)) {
                _currentLocale = new Locale(localecode, "");
            }

            parseLocaleList(savedInstanceState.getStringArrayList(ARG_STOREMODEL_AVAILABLE_LOCALE_LIST));

            // The title flag is overwritten only when the bundle contains it.
            if (savedInstanceState.containsKey(ARG_STOREMODEL_CHANGE_TITLE)) {
                _autoChangeActionBarTitleEnable = savedInstanceState.getBoolean(ARG_STOREMODEL_CHANGE_TITLE);
            }
        }
    }

    /**
     * Converts the locales to language codes in list order, matching what parseLocaleList reads
     * back.
     */
    private ArrayList<String> getLocaleList()
    {
        ArrayList<String> res = new ArrayList<>();
        for (Locale locale : _availableLanguageList)
        {
            res.add(locale.getLanguage());
        }

        return res;
    }

    /**
     * Rebuilds the existing list object in place from the language codes and sorts it with the
     * same display-language order used in updateFragment.
     */
    private void parseLocaleList(ArrayList<String> listToParse)
    {
        Log.v("parseLocaleList", "parseLocaleList" + listToParse.size()+ "   /   " + this);
        _availableLanguageList.clear();

        for (String code :listToParse)
        {
            _availableLanguageList.add(new Locale(code, ""));
        }

        Collections.sort(_availableLanguageList, (new Comparator<Locale>() {
            @Override
            public int compare(Locale lhs, Locale rhs) {
                return lhs.getDisplayLanguage().compareTo(rhs.getDisplayLanguage());
            }
        }));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering is needed because the adapter outlives this view. Without it the observer
        // would keep invalidating a decoration belonging to a destroyed view.
        if (_stickyHeaderObserver != null && _storeElementAdapter != null) {
            _storeElementAdapter.unregisterAdapterDataObserver(_stickyHeaderObserver);
            _stickyHeaderObserver = null;
        }

        if (_storeElementRecyclerView != null) {
            int firstItemVisiblePosition = _layoutManager.findFirstVisibleItemPosition();
            int lastItemVisiblePosition = _layoutManager.findLastVisibleItemPosition();

            for (int i = firstItemVisiblePosition; i <= lastItemVisiblePosition; i++) {
                AbsStoreElementView viewSelected = (AbsStoreElementView) _layoutManager.findViewByPosition(i);
            }
            // Detaches the manager and adapter, which this fragment keeps, so the next
            // onCreateView can attach them to a new RecyclerView.
            _storeElementRecyclerView.setLayoutManager(null);
            _storeElementRecyclerView.setAdapter(null);
            _storeElementRecyclerView = null;
        }
    }

    /**
     * Each click shows the progress bar and reloads the model in the clicked locale, then displays
     * it and records a tracking event, or shows the error. The popup is dismissed right after the
     * request starts, not when the load finishes.
     */
    public void showLanguageListPopupWindow(View view) {

        StoreModelLocaleArrayAdapter storeModelLocaleArrayAdapter = new StoreModelLocaleArrayAdapter(_context);
        storeModelLocaleArrayAdapter.setData(_availableLanguageList);

        final ListPopupWindow popup = new ListPopupWindow(_context);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StoreKitViewUtil.setProgressBar(_containerView, true);
                _controller.loadStoreModel(_storeModelKey, _availableLanguageList.get(position), new StoreModelControllerInterface.StoreModelListener() {
                    @Override
                    public void storeModelLoaded(StoreModel storeModel, boolean isFromCache, ConnectionError connectionError) {
                        displayStoreModel(storeModel, isFromCache, connectionError);
                        trackLanguageSwitchEvent();
                    }

                    @Override
                    public void onError(ConnectionError connectionError) {
                        displayOnError(connectionError);
                    }
                });

                popup.dismiss();
            }
        });
        popup.setModal(true);

        popup.setAdapter(storeModelLocaleArrayAdapter);

        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setAnchorView(view);
        // The popup is 150 dp wide, converted to pixels, and its height wraps the list.
        popup.setWidth(Pixels.convertDipsToPixels(150));
        popup.show();

        // ListPopupWindow creates its list view in show(), so choice mode and selection can only
        // be set after that call.
        popup.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        popup.setSelection(getSelectedPosition());
    }

    public int getSelectedPosition()
    {
        // Locale.equals compares language and country. For example Locale("fr","") is found in a
        // list built from codes, but a device default such as Locale("fr","FR") returns -1.
        return _availableLanguageList.indexOf(_currentLocale);
    }

    public String getStoreModelName()
    {
        return _storeModelName;
    }

    public void invalidateMenu() {
        // Does nothing when the host has no support action bar.
        if (((AppCompatActivity) _context).getSupportActionBar() != null) {
            ( ((AppCompatActivity) _context).getSupportActionBar()).invalidateOptionsMenu();
        }
    }

    /**
     * With a model, it stores it, notifies the name listener, updates the switch flag, shows or
     * hides the no-content view by whether the element list is empty, and loads the elements into
     * the adapter. In every case it finishes by hiding the progress bar and rebuilding the menu.
     */
    protected void displayStoreModel(StoreModel storeModel, boolean isFromCache, ConnectionError connectionError) {
        if (storeModel != null) {

            _storeModel = storeModel;

            if (_storeModelNameListener != null) {
                _storeModelNameListener.onStoreModelNameGot(_storeModelKey, storeModel.getDisplayName(), connectionError);
            }

            _hasLocalisationsSwitch = storeModel.hasLocalisationsSwitch();
            List<StoreElementInterface> storeElementInterfaceList = storeModel.getStoreElementsInterface();

            if (storeElementInterfaceList == null || storeElementInterfaceList.isEmpty()) {
                displayNoContentView(connectionError);
            } else {
                hideNoContentView();
            }

            _storeElementAdapter.loadData(storeElementInterfaceList);

            _storeModelName = storeModel.getDisplayName();
            // Taking the locale from the loaded model means later reloads and saved state use the
            // language the model reports, not the one requested.
            _currentLocale = new Locale(storeModel.getLocal(),"");

            ActionBar actionBar = ((AppCompatActivity) _context).getSupportActionBar();
            if (_autoChangeActionBarTitleEnable && actionBar != null) {
                actionBar.setTitle(_storeModelName);
            }
        } else {
            // A null model replaces content only when the adapter is empty and the error is
            // no-connection, no-session or bad-parameter. For example, if cached elements are
            // already shown, a NoConnectionError leaves them visible.
            if (_storeElementAdapter.getDataItemList().size() == 0 && connectionError != null && (
                    connectionError.getType() == ConnectionError.ConnectionErrorType.NoConnectionError
                            || connectionError.getType() == ConnectionError.ConnectionErrorType.NoSessionError
                            || connectionError.getType() == ConnectionError.ConnectionErrorType.BadParameterError
                    )) {
                displayNoContentView(connectionError);
            }

        }

        StoreKitViewUtil.setProgressBar(_containerView, false);
        invalidateMenu();
    }

    private void displayOnError(ConnectionError connectionError) {
        if (_storeModelNameListener != null) {
            _storeModelNameListener.onStoreModelNameGot(_storeModelKey, null, connectionError);
        }

        // Clearing the switch flag and the language list, then invalidating the menu, hides the
        // language option after a failed load.
        _hasLocalisationsSwitch = false;
        _availableLanguageList.clear();

        displayNoContentView(connectionError);
        invalidateMenu();
        StoreKitViewUtil.setProgressBar(_containerView, false);
    }

    public void trackLanguageSwitchEvent() {
        ISKTracking sKTrackingInterface = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
        // References whatever _storeModel holds after displayStoreModel, which is the newly loaded
        // model when one arrived and the previous model otherwise.
        ISKTracking.StoreEvent languageSwitchEvent = sKTrackingInterface.createStoreModelEvent().setStoreModelRef(_storeModel).setType(9);
        sKTrackingInterface.onTrackEvent(languageSwitchEvent);
    }
}
