package com.ralvavan.afdptemplatemodule.redeem.controller;

import android.support.v4.app.FragmentManager;

import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;

/**
 * <p>Controller displaying the redeem popup<p/>
 */
public interface RedeemControllerInterface {

    /**
     * Add a voucherlistener
     *
     * @param voucherListener a <code>KioskKitVoucherListener</code> to listen the redeem process.
     */
    void setVoucherListener(KioskKitVoucherListener voucherListener);
    /**
     * Show the redeem popup
     *
     * @param fragmentManager a <code>FragmentManager</code> to displayGridLayout the popup
     */
    void showRedeemPopup(FragmentManager fragmentManager);
    /**
     * Show the redeem popup
     *
     * @param fragmentManager a <code>FragmentManager</code> to displayGridLayout the popup
     * @param listener        a <code>KioskKitVoucherListener</code> to listen the redeem process
     */
    void showRedeemPopup(FragmentManager fragmentManager, KioskKitVoucherListener listener);

    /**
     * Show the redeem popup with the given code already set
     * @param fragmentManager a <code>FragmentManager</code> to display the popup
     * @param code            the redeem code to prefill
     */
    void showRedeemPopupWithCode(FragmentManager fragmentManager, String code);
}
