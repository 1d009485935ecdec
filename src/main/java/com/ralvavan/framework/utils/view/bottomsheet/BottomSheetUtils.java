package com.ralvavan.framework.utils.view.bottomsheet;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

/**
 * Creates and shows {@link GenericBottomSheet}s.
 */
public class BottomSheetUtils {

    /**
     * @param layoutRes the layout the sheet shows
     * @param arguments more arguments of the sheet fragment, may be null
     */
    public static GenericBottomSheet createBottomSheet(int layoutRes, @Nullable Bundle arguments) {
        Bundle args = arguments != null ? new Bundle(arguments) : new Bundle();
        args.putInt(GenericBottomSheet.ARG_LAYOUT_RES, layoutRes);
        GenericBottomSheet bottomSheet = new GenericBottomSheet();
        bottomSheet.setArguments(args);
        return bottomSheet;
    }

    public static void displayBottomSheet(FragmentActivity activity, String tag, GenericBottomSheet bottomSheet) {
        bottomSheet.show(activity.getSupportFragmentManager(), tag);
    }
}
