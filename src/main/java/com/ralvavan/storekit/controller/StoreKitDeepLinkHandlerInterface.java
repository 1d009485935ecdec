package com.ralvavan.storekit.controller;

import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;

/**
 * Deep link handler of StoreKit: a {@link DeepLinkHandlerInterface} that can show its dialogs through a listener.
 */
public interface StoreKitDeepLinkHandlerInterface extends DeepLinkHandlerInterface {

    void setDialogListener(KioskDialogListener dialogListener);
}
