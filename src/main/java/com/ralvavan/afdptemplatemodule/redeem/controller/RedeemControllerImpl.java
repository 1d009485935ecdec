package com.ralvavan.afdptemplatemodule.redeem.controller;

import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskwidgets.redeem.RedeemDialogFragment;

/**
 * <p>
 * Controller use to displayGridLayout the redeem popup
 * </p>
 */
public class RedeemControllerImpl implements RedeemControllerInterface {

    protected KioskKitVoucherListener _voucherListener;
    private String _code;


    /**
     * Instanciate the controller
     */
    public RedeemControllerImpl() {
    }

    /**
     * Instanciante the controller with a voucherlistener
     *
     * @param voucherListener a <code>KioskKitVoucherListener</code> listening redeem process.
     */
    public RedeemControllerImpl(KioskKitVoucherListener voucherListener) {
        this._voucherListener = voucherListener;
    }

    /**
     * Getter for the voucherListener
     *
     * @return the current <code>KioskKitVoucherListener</code>, or null
     */
    public KioskKitVoucherListener getVoucherListener() {
        return _voucherListener;
    }

    // PUBLIC METHOD

    /**
     * Add a voucherlistener
     *
     * @param voucherListener a <code>KioskKitVoucherListener</code> to listen the redeem process.
     */
    @Override
    public void setVoucherListener(KioskKitVoucherListener voucherListener) {
        this._voucherListener = voucherListener;
    }

    @Override
    public void showRedeemPopup(FragmentManager fragmentManager) {
        showRedeemPopup(fragmentManager, null);
    }

    /**
     * Show the redeem popup
     *
     * @param fragmentManager a <code>FragmentManager</code> to displayGridLayout the popup
     * @param listener        a <code>KioskKitVoucherListener</code> to listen the redeem process
     */
    @Override
    public void showRedeemPopup(FragmentManager fragmentManager, final KioskKitVoucherListener listener) {
        // Create and show the dialog.
        RedeemDialogFragment newFragment = new RedeemDialogFragment();
        newFragment.setKioskKitVoucherListener(new KioskKitVoucherListener() {
            @Override
            public void onUseVoucherCompleted(String s) {
                ModuleKioskApplication.getInstance().getKioskKitManagerFactory().getIssueManager().invalidateCaches();
                ModuleKioskApplication.getInstance().getKioskKitServiceFactory().getTitleService().invalidateRequestCache();
                ModuleKioskApplication.getInstance().getKioskKitServiceFactory().getTitleService().invalidateQueriesCache();
                if (listener != null) {
                    listener.onUseVoucherCompleted(s);
                }
                if (_voucherListener != null) {
                    _voucherListener.onUseVoucherCompleted(s);
                }
            }

            @Override
            public void onUseVoucherFailed(String s, ConnectionError connectionError) {
                if (listener != null) {
                    listener.onUseVoucherFailed(s, connectionError);
                }
                if (_voucherListener != null) {
                    _voucherListener.onUseVoucherFailed(s, connectionError);
                }
            }
        });

        if (_code != null && !TextUtils.isEmpty(_code)) {
            newFragment.setRedeemCode(_code);
            _code = null;
        }

        newFragment.show(fragmentManager, "redeem");
    }

    @Override
    public void showRedeemPopupWithCode(FragmentManager fragmentManager, String code) {
        _code = code;
        showRedeemPopup(fragmentManager);
    }
}
