package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.utils.DialogUtils;

/**
 * Base of the kiosk controllers: holds the context and the KioskKitController, follows the life cycle
 * of the screen that uses it and routes its dialogs to a {@link KioskDialogListener}.
 */
public abstract class KioskController {

    /** The context */
    protected Context _context;
    /** The central KioskKit controller */
    protected KioskKitController _kkController;
    /** Shows the dialogs of this controller */
    protected KioskDialogListener _kioskDialogListener;

    public KioskController(Context context) {
        _context = context;
        _kkController = KioskKitController.getInstance(context);
    }

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public void setKioskDialogListener(KioskDialogListener kioskDialogListener) {
        _kioskDialogListener = kioskDialogListener;
    }

    /**
     * Shows a dialog through the dialog listener if one is set, else through {@link #showInfoDialog}.
     */
    protected void performShowInfoDialog(int resourceIconID, String title, String content, DialogUtils.SimpleQuestionListener dialogListener) {
        if (_kioskDialogListener != null) {
            _kioskDialogListener.showInfoDialog(resourceIconID, title, content, dialogListener);
        } else {
            showInfoDialog(resourceIconID, title, content, dialogListener);
        }
    }

    /**
     * Shows a dialog when no dialog listener is set; nothing by default, the controller may not hold an activity.
     */
    protected void showInfoDialog(int resourceIconID, String title, String content, DialogUtils.SimpleQuestionListener dialogListener) {
    }
}
