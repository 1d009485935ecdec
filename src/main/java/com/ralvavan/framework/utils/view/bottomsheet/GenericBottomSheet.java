/*
 * Inflates the layout whose resource id is stored in its arguments and, when an updater has been
 * set, hands the inflated root to it before returning it as the sheet's content.
 */
package com.ralvavan.framework.utils.view.bottomsheet;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A bottom sheet showing a layout, filled by its {@link BottomSheetUpdater} once inflated.
 */
public class GenericBottomSheet extends BottomSheetDialogFragment {

    /**
     * Key under which BottomSheetUtils.createBottomSheet stores the layout resource id;
     * onCreateView reads it back.
     */
    static final String ARG_LAYOUT_RES = "GenericBottomSheet.layoutRes";

    /**
     * Fills the sheet's views.
     */
    public interface BottomSheetUpdater {
        void initView(View rootView);
    }

    /**
     * Held only in this field and not in the arguments, so it must be set before the view is
     * created to have any effect.
     */
    private BottomSheetUpdater _bottomSheetUpdater;

    public void setBottomSheetUpdater(BottomSheetUpdater bottomSheetUpdater) {
        _bottomSheetUpdater = bottomSheetUpdater;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(getArguments().getInt(ARG_LAYOUT_RES), container, false);
        if (_bottomSheetUpdater != null) {
            _bottomSheetUpdater.initView(rootView);
        }
        return rootView;
    }
}
