package com.ralvavan.afdptemplatemodule.settings;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Popups of the settings sections
 */
public class SettingPopupUtils {

    /**
     * Shows the view in a popup over the current activity
     *
     * @param rootView the content of the popup, inflated with the activity as context
     * @param width    width of the popup (a layout size such as MATCH_PARENT)
     * @param height   height of the popup
     * @return the popup shown
     */
    public static Dialog createDialogFragment(View rootView, int width, int height) {
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        Dialog dialog = new Dialog(rootView.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(width, height);
        }
        return dialog;
    }
}
