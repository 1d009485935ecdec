/*
 * Hosts a ViewPager with sliding tabs. An optional category navigation page sits at position 0
 * when the afsmt_category_list_enable resource is true, followed by one store model page per ID in
 * a string array resource. Because of that optional page, getPositionInTermsOfCategory maps a
 * pager position back to an index in _storeModelIdArray. The adapter registers each store model
 * fragment it hands out as a pager-change listener, and every page selection tells those listeners
 * which model ID is current. The fragments report their display names through onStoreModelNameGot,
 * which renames the matching tab.
 */
package com.ralvavan.afdptemplatenextgen.store;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatemodule.fragment.ModuleGenericDrawerMainFragment;
import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.afdptemplatenextgen.categoriesnavigation.NextGenCatNavigationFragment;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.storekit.fragment.StoreModelFragment;
import com.ralvavan.storekit.util.slidingtab.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoreFragment extends ModuleGenericDrawerMainFragment implements StoreModelFragment.StoreModelNameListener {

    private View _inflatedView;
    private List<String> _storeModelIdArray;
    private SlidingTabLayout _slidingTabLayout;
    private ViewPager _viewPager;
    private NextGenCatNavigationFragment _storeKitCategoryNavigationFragment;
    /**
     * Created in onCreate and again in onCreateView, filled in getItem, then cleared and set to
     * null in onDestroyView. The null checks elsewhere cover the time after that.
     */
    private List<OnStoreModelPagerChangeListener> _storeModelPagerChangeListenerList;
    private TabsAdapter _adapter;
    private FragmentManager _fragmentManager;
    private Context _context;
    /**
     * Restored from saved state under "currentCatId" and passed to a newly created category page.
     */
    private String _currentCategoryID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _storeModelPagerChangeListenerList = new ArrayList<>();

        if (savedInstanceState == null) {
            _currentCategoryID = null;
        } else {
            _currentCategoryID = savedInstanceState.getString("currentCatId", null);
        }

        // The child fragment manager keeps the pager's pages nested inside this fragment.
        _fragmentManager = getChildFragmentManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the listeners the current page again so their video state matches it. Relies on
        // _viewPager being set in onViewCreated.
        notifyStoreModelPagerChanged(_viewPager.getCurrentItem());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _inflatedView = inflater.inflate(R.layout.store_layout, container, false);
        // A fresh list drops listeners from an earlier view. getItem adds them again as the
        // adapter supplies fragments.
        _storeModelPagerChangeListenerList = new ArrayList<>();
        _context = container.getContext();
        _storeModelIdArray = new ArrayList<>(Arrays.asList(_context.getResources().getStringArray(R.array.afsmt_store_model_id_array)));
        // An empty array gets a single "" ID, so there is always at least one store model page.
        if (_storeModelIdArray.isEmpty()) {
            _storeModelIdArray.add("");
        }
        return _inflatedView;
    }

    public void updatePagePosition() {
        if (_viewPager != null) {
            // With the category page enabled, page 1 is the first store model. Without it, page 1
            // is the second store model.
            _viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setUpPager();
        setUpTabColor();
    }

    protected void setUpPager() {
        // Starting on page 1 skips the category page, so the first store model is shown first.
        int initialPage = isCategoryViewEnable(getActivity())? 1:0;
        _viewPager = (ViewPager) _inflatedView.findViewById(R.id.viewpager);
        // The adapter reads _context and _storeModelIdArray, which onCreateView fills, so the
        // pager must be set up after the view is inflated.
        _adapter = new TabsAdapter(_fragmentManager);
        _viewPager.setAdapter(_adapter);

        _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                notifyStoreModelPagerChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        _slidingTabLayout = (SlidingTabLayout) _inflatedView.findViewById(R.id.sliding_tabs);
        _slidingTabLayout.setCustomTabTextColor(ModuleKioskApplication.getInstance().getKioskTheme().getPrimaryOppositeColor());
        // Called after the adapter is set so the tab strip can read the page titles.
        _slidingTabLayout.setViewPager(_viewPager);
        _viewPager.setCurrentItem(initialPage);
    }

    public String getCurrentCategoryID() {
        return _currentCategoryID;
    }

    private void notifyStoreModelPagerChanged(int position) {
        // When the category page is enabled, position 0 is skipped because it is not a store
        // model. Example: with the category page, position 2 maps to ID index 1.
        if ((null != _storeModelPagerChangeListenerList) && ((0 != position) || !isCategoryViewEnable(getActivity()))) {
            for (OnStoreModelPagerChangeListener listener : _storeModelPagerChangeListenerList) {
                // Every listener gets the same ID and compares it with its own key.
                listener.onStoreModelPagerChanged(_storeModelIdArray.get(getPositionInTermsOfCategory(position)));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when a category page exists and has a current category.
        if (_storeKitCategoryNavigationFragment != null && _storeKitCategoryNavigationFragment.getCurrentCategoryId() != null) {
                outState.putString("currentCatId", _storeKitCategoryNavigationFragment.getCurrentCategoryId());
            }
    }

    protected void setUpTabColor() {
        // Indicator and divider use the theme's primary opposite colour for every tab.
        _slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return ModuleKioskApplication.getInstance().getKioskTheme().getPrimaryOppositeColor();
            }

            @Override
            public int getDividerColor(int position) {
                return ModuleKioskApplication.getInstance().getKioskTheme().getPrimaryOppositeColor();
            }
        });
    }

    @Override
    public void onStoreModelNameGot(String storeModelKey, String newStoreModelName, ConnectionError connectionError) {
        // Ignored when the fragment is detached or the name request failed.
        if(getActivity() != null && (connectionError == null || ConnectionError.isSuccess(connectionError))){
            int position = _viewPager.getCurrentItem();
            int storeModelPosition = indexOfStoreModel(storeModelKey);
            // Adds one for the category page. A not-found -1 stays -1. Example: a key at index 0
            // with the category page enabled becomes tab 1.
            storeModelPosition += storeModelPosition >= 0 && isCategoryViewEnable(getActivity())? 1 : 0;
            // Index 0 is accepted only without a category page, so the category tab is never
            // renamed.
            if(storeModelPosition > 0 || (storeModelPosition >= 0 && !isCategoryViewEnable(getActivity()))){
                _adapter.tabNameList.remove(storeModelPosition);
                _adapter.tabNameList.add(storeModelPosition, newStoreModelName);
                _adapter.notifyDataSetChanged();
                _slidingTabLayout.setCustomTabTextColor(ModuleKioskApplication.getInstance().getKioskTheme().getPrimaryOppositeColor());
                // Rebinding the pager rebuilds the tab strip with the new names. The saved
                // position is then restored.
                _slidingTabLayout.setViewPager(_viewPager);
                _viewPager.setCurrentItem(position);
            }
        }
    }

    private int getPositionInTermsOfCategory(int position){
        return position - (isCategoryViewEnable(getActivity())? 1 : 0);
    }

    /**
     * Case-insensitive linear search. Returns -1 when the ID list is null or the key is not found.
     */
    public int indexOfStoreModel(String storeModelKey){
        int position = 0;
        if(_storeModelIdArray != null){
            for(String smKey : _storeModelIdArray){
                if(smKey.equalsIgnoreCase(storeModelKey)){
                    return position;
                }
                position++;
            }
        }else{
            return -1;
        }

        return -1;
    }

    public static boolean isCategoryViewEnable(Context context) {
        return context.getResources().getBoolean(R.bool.afsmt_category_list_enable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_storeModelPagerChangeListenerList != null) {
            _storeModelPagerChangeListenerList.clear();
            _storeModelPagerChangeListenerList = null;
        }
        // Detaches the adapter and drops view references once the view is gone.
        _viewPager.setAdapter(null);
        _viewPager = null;
        _slidingTabLayout = null;
        _inflatedView = null;
    }

    public interface OnStoreModelPagerChangeListener {
        void onStoreModelPagerChanged(String storeModelID);
    }

    /**
     * tabs holds fixed labels used in fragment tags. tabNameList starts as a copy of tabs and gets
     * display names as they arrive.
     */
    public class TabsAdapter extends StorePagerFragmentAdapter {
        private static final String TAG = "TabsAdapter";
        protected Activity activity;
        protected List<String> tabs = new ArrayList<>();
        List<String> tabNameList = new ArrayList<>();

        public TabsAdapter(FragmentManager fm) {
            super(fm);
            // Quantity 2 picks the plural form, and its first letter is upper-cased for the tab
            // label.
            String catStr = _context.getResources().getQuantityString(R.plurals.category, 2);
            if (isCategoryViewEnable(getActivity())) {
                String result = catStr.substring(0, 1).toUpperCase() + catStr.substring(1);
                tabs.add(result);
            }
            // Store model IDs serve as tab titles until onStoreModelNameGot replaces them.
            tabs.addAll(_storeModelIdArray);
            tabNameList.addAll(tabs);
        }


        @Override
        public String getItemTag(int position) {
            // Combines TAG, getId(), the tab entry and the position so each page gets a distinct
            // tag.
            return TAG + getId() + tabs.get(position) + position;
        }


        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Falls back to tabs when tabNameList is shorter than the requested position.
            return tabNameList.size() > position? tabNameList.get(position) : tabs.get(position);
        }

        @Override
        public Fragment getItem(Fragment fragment, int position) {
            Fragment result = null;
            // fragment is an existing page to reuse, or null. Reusing a store model page also
            // sends its current name back through onStoreModelNameGot, so its tab is renamed.
            if (position != 0 || !isCategoryViewEnable(getActivity())) {
                int posInTermsOfcategory = getPositionInTermsOfCategory(position);
                if (null != fragment && (fragment instanceof NextGenStoreModelFragment)) {
                    result = fragment;
                    onStoreModelNameGot(_storeModelIdArray.get(posInTermsOfcategory), ((NextGenStoreModelFragment)fragment).getStoreModelName(), null);
                } else {
                    result = NextGenStoreModelFragment.newInstance(_storeModelIdArray.get(posInTermsOfcategory), false, false);
                }
                ((NextGenStoreModelFragment) result).setStoreModelNameListener(StoreFragment.this);
                // The contains check stops a fragment from being added twice. A newly added
                // listener is told its own ID at once, so it treats itself as the visible page
                // until the next selection.
                if (null != _storeModelPagerChangeListenerList && !_storeModelPagerChangeListenerList.contains(result)) {
                    _storeModelPagerChangeListenerList.add((OnStoreModelPagerChangeListener)result);
                    ((OnStoreModelPagerChangeListener) result).onStoreModelPagerChanged(_storeModelIdArray.get(posInTermsOfcategory));
                }
            } else {
                if (null != fragment && (fragment instanceof NextGenCatNavigationFragment)) {
                    result = fragment;
                    // Kept so onSaveInstanceState can read the current category ID from it.
                    _storeKitCategoryNavigationFragment = (NextGenCatNavigationFragment) result;
                } else {
                    result = NextGenCatNavigationFragment
                            .newInstance(_currentCategoryID);
                    _storeKitCategoryNavigationFragment = (NextGenCatNavigationFragment) result;
                }
            }
            return result;
        }

        @Override
        public float getPageWidth(int position) {
            // Store model pages take the full width. The category page width is a fraction read as
            // a float from a dimen resource.
            if (position != 0 || !isCategoryViewEnable(getActivity())) {
                return 1.0f;
            } else {
                TypedValue outValue = new TypedValue();
                _context.getResources().getValue(R.dimen.storekit_category_navigation_percent_width, outValue, true);
                return outValue.getFloat();
            }
        }

    }
}
