package com.ralvavan.afdptemplatenextgen.store;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter of fragments kept by tag: a page reuses the fragment already added under its tag
 * (given to {@link #getItem(Fragment, int)}), so the fragments survive the recreation of the pager.
 */
public abstract class StorePagerFragmentAdapter extends PagerAdapter {

    protected final FragmentManager _fragmentManager;
    protected FragmentTransaction _currentTransaction;
    protected Fragment _currentPrimaryItem;

    public StorePagerFragmentAdapter(FragmentManager fragmentManager) {
        _fragmentManager = fragmentManager;
    }

    /**
     * @param fragment the fragment already added for this page, or null
     * @param position the page
     * @return the fragment of the page
     */
    public abstract Fragment getItem(Fragment fragment, int position);

    /**
     * @param position the page
     * @return the tag of the fragment of the page
     */
    public abstract String getItemTag(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (_currentTransaction == null) {
            _currentTransaction = _fragmentManager.beginTransaction();
        }

        String tag = getItemTag(position);
        Fragment existing = _fragmentManager.findFragmentByTag(tag);
        Fragment fragment = getItem(existing, position);

        if (fragment == existing && existing != null) {
            _currentTransaction.attach(fragment);
        } else {
            if (existing != null) {
                _currentTransaction.remove(existing);
            }
            _currentTransaction.add(container.getId(), fragment, tag);
        }

        if (fragment != _currentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (_currentTransaction == null) {
            _currentTransaction = _fragmentManager.beginTransaction();
        }
        _currentTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != _currentPrimaryItem) {
            if (_currentPrimaryItem != null) {
                _currentPrimaryItem.setMenuVisibility(false);
                _currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            _currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (_currentTransaction != null) {
            _currentTransaction.commitNowAllowingStateLoss();
            _currentTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
