package com.ralvavan.dp.kioskwidgets.kiosk;

import com.ralvavan.utils.DialogUtils;

/**
 * Shows the information and question dialogs that the kiosk controllers ask for.
 */
public interface KioskDialogListener {

    /**
     * Display a yes/no question dialog
     * @param resourceIconID the icon of the dialog
     * @param title the dialog title
     * @param content the dialog content
     * @param dialogListener the listener notified of the user's answer, may be null
     */
    void showInfoDialog(int resourceIconID, String title, String content, DialogUtils.SimpleQuestionListener dialogListener);
}
