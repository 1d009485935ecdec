/*
 * Drawer section of the clippings, which only inflates clipping_fragment; the base class tells the
 * host activity when the fragment resumes.
 */
package com.ralvavan.afdptemplatemodule.clipping;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.fragment.ModuleGenericDrawerMainFragment;

/**
 * Drawer section of the user's clippings
 */
public class ClippingFragment extends ModuleGenericDrawerMainFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.clipping_fragment, container, false);
    }
}
