package com.ralvavan.afdptemplatemodule.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the fragments shown in the main area of the drawer activity: tells the activity when it is attached
 */
public class ModuleGenericDrawerMainFragment extends Fragment {

    protected OnFragmentChangedListener _onFragmentChangedListener;

    /**
     * Listener of the activity that hosts the fragment
     */
    public interface OnFragmentChangedListener {
        void onFragmentAttached();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentChangedListener) {
            _onFragmentChangedListener = (OnFragmentChangedListener) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_onFragmentChangedListener != null) {
            _onFragmentChangedListener.onFragmentAttached();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _onFragmentChangedListener = null;
    }
}
