/*
 * Shows a drill-down list of categories in a RecyclerView, with a header that names the current
 * category and steps back to its parent. onViewStateRestored picks the starting category id and
 * asks the controller for both its subcategories and the category itself. The answers come back
 * through onSubcategoriesGot, which fills the adapter, restores a saved scroll position and fades
 * the list in, and through onCategoryGot, which updates the header. Tapping a category that has
 * children, or tapping the header, first fades the list out and then sends the same two requests
 * for the new id, while tapping a leaf opens the detail screen.
 */
package com.ralvavan.storekit.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitCategoryNavigationControllerInterface;
import com.ralvavan.storekit.controller.listener.StoreKitCategoriesNavigationControllerListener;
import com.ralvavan.storekit.view.navigation.category.CategoryNavigationAdapter;
import com.ralvavan.storekit.view.navigation.category.CategoryNavigationItemView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreKitCategoryNavigationFragment extends Fragment implements StoreKitCategoriesNavigationControllerListener {
    /**
     * Key for the category id, used both in the fragment arguments and in the saved instance
     * state.
     */
    public static final String BUNDLE_CATEGORY_ID = "currentCatId";
    public static final int ALPHA_ANIMATION_DURATION = 300;
    public static final String ALPHA_KEY = "alpha";
    /**
     * Scroll-map key for the top level, used when the listed category id is null or the clicked
     * item has no parent.
     */
    private final static String ROOT_CATEGORY_KEY = "root";
    protected RecyclerView _categoryNavigationRecyclerView;

    protected LinearLayoutManager _linearLayoutManager;
    protected ImageView _backToParentControl;
    protected TextView _parentCategoryTitle;
    protected StoreKitCategoryNavigationControllerInterface _controller;
    protected CategoryNavigationAdapter.CategoryNavigationViewHolder.OnSeeSubCategoriesClickListener _onItemClickListener;
    protected CategoryNavigationAdapter _categoryNavigationAdapter;
    protected Category _currentCategory;
    protected ProgressBar _loadingIndicator;
    protected ObjectAnimator _fadeOut;
    protected ObjectAnimator _fadeIn;
    protected LinearLayout _headerContainer;

    /**
     * Maps the id of a listed level (or ROOT_CATEGORY_KEY) to the first visible adapter position
     * saved when the user drilled down from it; each entry is removed once that level is listed
     * again.
     */
    protected Map<String, Integer> _categoryScrollMap;
    protected boolean _isFromBack;

    /**
     * A null id is stored as is and later leads to the top-level listing.
     */
    public static StoreKitCategoryNavigationFragment newInstance(@Nullable String categoryId) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_CATEGORY_ID, categoryId);

        StoreKitCategoryNavigationFragment storeKitCategoryNavigationFragment = new StoreKitCategoryNavigationFragment();
        storeKitCategoryNavigationFragment.setArguments(bundle);

        return storeKitCategoryNavigationFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Controller, click listener, adapter, layout manager and scroll map are created here,
        // before onCreateView and onViewStateRestored use them.
        _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getStoreKitCategoriesNavigationController();
        _onItemClickListener = new CategoryNavigationAdapter.CategoryNavigationViewHolder.OnSeeSubCategoriesClickListener() {
            @Override
            public void onCategoryClick(View clickedView) {
                CategoryNavigationItemView categoryNavigationItemView = (CategoryNavigationItemView) clickedView;
                Category next = categoryNavigationItemView.getCategory();

                // A category with no subcategories is a leaf: it opens the detail screen instead
                // of drilling down.
                if (next.getSubcategoriesCount() == 0) {
                    startDetailCategoryActivity(next, clickedView);
                    return;
                }

                // The scroll is saved under the parent's id because that is the level currently
                // listed; when that level is listed again, onSubcategoriesGot receives the same id
                // and restores the position.
                if (next.getCategoryParent() != null)
                    addCurrentScroll(next.getCategoryParent().getId());
                else addCurrentScroll(ROOT_CATEGORY_KEY);

                navigateDownToSubCategories(next);
            }
        };

        _isFromBack = false;
        _categoryNavigationAdapter = new CategoryNavigationAdapter(getActivity(), _onItemClickListener);
        _linearLayoutManager = new LinearLayoutManager(getActivity());

        //build map
        _categoryScrollMap = new HashMap<>();
    }

    /**
     * Installs the header click listener on every resume; setOnClickListener replaces the previous
     * listener, so they do not pile up. The header view must already exist from onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();

        //add UI listener here
        setUIListener();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // At the top level this stores null.
        outState.putString(BUNDLE_CATEGORY_ID, getCurrentCategoryId());
        if (getArguments() != null) {
            // Writing into the arguments as well lets a later recreation that gets no saved state
            // still reopen the category last shown.
            getArguments().putString(BUNDLE_CATEGORY_ID, getCurrentCategoryId());
        }
    }

    public String getCurrentCategoryId() {
        return _currentCategory != null ? _currentCategory.getId() : null;
    }

    /**
     * The current category id will be fetched here
     *
     * @param savedInstanceState
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        String categoryId = null;
        // Saved state holding the key wins over the arguments; with neither, categoryId stays null
        // and the top level is requested.
        if (savedInstanceState == null && getArguments() != null) {
            categoryId = getArguments().getString(BUNDLE_CATEGORY_ID, null);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_CATEGORY_ID)) {
            categoryId = savedInstanceState.getString(BUNDLE_CATEGORY_ID);
        }

        // Both requests go out together, and their answers arrive separately through
        // onSubcategoriesGot and onCategoryGot.
        _controller.getSubcategoriesForCategoryId(categoryId, this);
        _controller.getCategoryById(categoryId, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category_navigation, container, false /*attach after initialization*/);

        rootView.setBackgroundColor(getContext().getResources().getColor(R.color.app_solid_background));

        //build UI from loading the view
        buildUI(rootView);

        // The adapter is given the progress bar found by buildUI, so buildUI must run first.
        _categoryNavigationAdapter.setLoadingIndicator(_loadingIndicator);

        // initialize the recyclerview
        if (_categoryNavigationRecyclerView.getLayoutManager() == null)
            _categoryNavigationRecyclerView.setLayoutManager(_linearLayoutManager);

        _categoryNavigationRecyclerView.setHasFixedSize(true);

        _categoryNavigationRecyclerView.setAdapter(_categoryNavigationAdapter);

        //changes on RV.
        _fadeOut = ObjectAnimator.ofFloat(_categoryNavigationRecyclerView, ALPHA_KEY, 1f, 0f);
        // _fadeOut is shared with displayParentCategory and _fadeIn with onSubcategoriesGot; each
        // attaches a listener that removes itself when the animation ends, so repeated use does
        // not stack callbacks.
        _fadeOut.setDuration(ALPHA_ANIMATION_DURATION);

        _fadeIn = ObjectAnimator.ofFloat(_categoryNavigationRecyclerView, ALPHA_KEY, 0f, 1f);
        _fadeIn.setDuration(ALPHA_ANIMATION_DURATION);

        ObjectAnimator animSubCategoriesOut = ObjectAnimator.ofFloat(_headerContainer, ALPHA_KEY, 1f, 0f);
        animSubCategoriesOut.setDuration(ALPHA_ANIMATION_DURATION);

        ObjectAnimator animSubCategoriesIn = ObjectAnimator.ofFloat(_headerContainer, ALPHA_KEY, 0f, 1f);
        animSubCategoriesIn.setDuration(ALPHA_ANIMATION_DURATION);

        return rootView;
    }

    private void setUIListener() {
        _headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayParentCategory();
            }
        });
    }

    /**
     * Sends the leaf category to the detail screen as the "EXTRA_ITEM" extra on the intent built
     * by the application's intent factory.
     */
    protected void startDetailCategoryActivity(Category next, View clickedView) {
        Intent linkingIntent = StoreKitApplication.getInstance().getIntentFactory().getDetailActivityIntent(getContext());
        linkingIntent.putExtra("EXTRA_ITEM", next);
        getContext().startActivity(linkingIntent);
    }

    /**
     * A fresh animator is built per call, so its listener needs no removal. The two requests are
     * sent only after the list has faded to alpha 0, which is what makes onSubcategoriesGot fade
     * it back in.
     */
    protected void navigateDownToSubCategories(final Category next) {
        //transition for sub-category navigation
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(_categoryNavigationRecyclerView, ALPHA_KEY, 1f, 0f);
        fadeOut.setDuration(ALPHA_ANIMATION_DURATION);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                _controller.getSubcategoriesForCategoryId(next.getId(), StoreKitCategoryNavigationFragment.this);
                _controller.getCategoryById(next.getId(), StoreKitCategoryNavigationFragment.this);
            }
        });

        fadeOut.start();
    }

    /**
     * Does nothing at the top level, where _currentCategory is null. Otherwise the list fades out,
     * then the parent's children and the parent itself are requested; a category without a parent
     * yields a null id, which loads the top level.
     */
    private void displayParentCategory() {
        if (_currentCategory != null) {
            _isFromBack = true;

            _fadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // The listener detaches itself because _fadeOut is reused on every header tap.
                    _fadeOut.removeListener(this);

                    String parentId = _currentCategory.getCategoryParent() != null ? _currentCategory.getCategoryParent().getId() : null;
                    _controller.getSubcategoriesForCategoryId(parentId, StoreKitCategoryNavigationFragment.this);
                    _controller.getCategoryById(parentId, StoreKitCategoryNavigationFragment.this);
                }
            });

            _fadeOut.start();
        }
    }

    private void buildUI(View rootView) {
        _categoryNavigationRecyclerView = (RecyclerView) rootView.findViewById(R.id.category_navigation_recyclerview);
        _backToParentControl = (ImageView) rootView.findViewById(R.id.back_to_parent_category_control);
        _headerContainer = (LinearLayout) rootView.findViewById(R.id.category_navigation_header_container);

        _parentCategoryTitle = (TextView) rootView.findViewById(R.id.parent_category_text);
        _loadingIndicator = (ProgressBar) rootView.findViewById(R.id.loading_indicator);
    }

    /**
     * Hook for subclasses to reorder the list; here it returns it unchanged. It is applied only
     * when the adapter was empty.
     */
    protected List<Category> orderCategories(List<Category> categoriesToFilter) {
        return categoriesToFilter;
    }

    @Override
    public void onSubcategoriesGot(List<Category> subCategories, String requestedCategoryId, ConnectionError connectionError) {
        boolean isSuccess = ConnectionError.isSuccess(connectionError);

        // Returns early only when the request failed and no list came back; a failed request that
        // still carries a list is shown.
        if (!isSuccess && subCategories == null) {
            //error occured
            return;
        }

        // Don't do anything if the list is same
        List<Category> prevData = _categoryNavigationAdapter.getDataset();
        // An empty adapter means a first load, so the data is set without comparison.
        if (prevData.size() == 0) {
            _categoryNavigationAdapter.setdata(orderCategories(subCategories));

            setPreviousScroll(requestedCategoryId);

            // The fade-in runs only when the list is at alpha 0, as it is after the fade-outs in
            // navigateDownToSubCategories and displayParentCategory; its listener hides the
            // loading indicator and removes itself so _fadeIn does not gather listeners.
            if (_categoryNavigationRecyclerView.getAlpha() == 0.f) {
                _fadeIn.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        _fadeIn.removeListener(this);
                        _loadingIndicator.setVisibility(View.GONE);
                    }
                });

                _fadeIn.start();
            }

        } else {

            // An empty result keeps the current list and skips the fade-in.
            if (subCategories.size() <= 0) return;
            // The data is replaced as soon as any new category is missing from the current list.
            // Example: moving from [A, B] to children [C, D], C is not in the old list, so [C, D]
            // is set and the scroll for the requested id is restored; a result whose every item is
            // already listed leaves the adapter untouched.
            for (Category newCat : subCategories) {
                if (!prevData.contains(newCat)) {
                    _categoryNavigationAdapter.setdata(subCategories);
                    setPreviousScroll(requestedCategoryId);
                    break;
                }
            }

            // Same fade-in as above, run even when the data was left unchanged.
            if (_categoryNavigationRecyclerView.getAlpha() == 0.f) {
                _fadeIn.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        _fadeIn.removeListener(this);
                        _loadingIndicator.setVisibility(View.GONE);
                    }
                });

                _fadeIn.start();
            }
        }
    }

    @Override
    public void onCategoryGot(Category category, ConnectionError connectionError) {
        boolean isSuccess = ConnectionError.isSuccess(connectionError);
        // On error nothing changes, including _currentCategory.
        if (!isSuccess) {
            //error occured
            return;
        }

        // A null category on success means the top level is shown.
        _currentCategory = category;

        if (category != null) {

            //set the title of the category and allow navigating to parent
            _parentCategoryTitle.setText(category.getName());
            _backToParentControl.setVisibility(View.VISIBLE);

        } else {

            //we are at root level
            setRootTitleBar();
        }
    }

    /**
     * Records the first visible position only if none is stored yet for this key, so an earlier
     * saved value is kept.
     */
    public void addCurrentScroll(String currentCategory) {
        if (!_categoryScrollMap.containsKey(currentCategory)) {
            _categoryScrollMap.put(currentCategory, _linearLayoutManager.findFirstVisibleItemPosition());
        }
    }

    /**
     * Restores and then forgets the saved position for a level. Example: with 7 saved for "root"
     * and position 0 first visible, the list jumps to 7 with no offset and the entry is dropped;
     * if 7 is already first visible, no scroll happens but the entry is still dropped.
     */
    private void setPreviousScroll(String catId) {
        if (catId == null) catId = ROOT_CATEGORY_KEY;
        Integer previousScroll = _categoryScrollMap.get(catId);
        if (previousScroll != null && previousScroll - _linearLayoutManager.findFirstVisibleItemPosition() != 0) {
            _linearLayoutManager.scrollToPositionWithOffset(previousScroll, 0);
        }
        _categoryScrollMap.remove(catId);
    }

    private void setRootTitleBar() {
        // Uses the plural form for a quantity of 2 and capitalizes only its first character.
        String catStr = getContext().getResources().getQuantityString(R.plurals.category, 2);
        _parentCategoryTitle.setText(catStr.substring(0, 1).toUpperCase() + catStr.substring(1));

        // INVISIBLE rather than GONE keeps the space of the back control in the header at the top
        // level.
        _backToParentControl.setVisibility(View.INVISIBLE);
    }
}
