package com.ralvavan.dp.kioskkit.service.restore;

import android.content.Context;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.service.restore.interfaces.RestoreServiceInterface;

/**
 * Restore service of the factory, bound to the process-wide KioskKitController.
 */
public class RestoreServiceImpl implements RestoreServiceInterface {

    private KioskKitController _kkController;

    public RestoreServiceImpl(Context context) {
        _kkController = KioskKitController.getInstance(context);
    }
}
