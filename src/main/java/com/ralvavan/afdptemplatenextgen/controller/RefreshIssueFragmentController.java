/*
 * Passes account and voucher events on to one screen listener. onResumeController registers this
 * object with the account controller and hands the current listener to the redeem controller as
 * its voucher listener; onDestroyController undoes both. Login and logout results are forwarded as
 * a fresh user data snapshot, and only when they succeed.
 */
package com.ralvavan.afdptemplatenextgen.controller;

import com.ralvavan.afdptemplatenextgen.NextGenApplication;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.RefreshIssueFragmentControllerInterface;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.account.AccountActionListener;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerInterface;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerListener;

/**
 * Tells its listener when the user logs in or out, and when a voucher is used from the redeem popup
 */
public class RefreshIssueFragmentController implements RefreshIssueFragmentControllerInterface, AccountControllerListener {

    protected RefreshIssueFragmentListener _listener;

    /**
     * Call this before onResumeController: the redeem controller gets the value held at that
     * moment, and a later call does not update it.
     */
    @Override
    public void setRefreshIssueFragmentListener(RefreshIssueFragmentListener listener) {
        _listener = listener;
    }

    private AccountControllerInterface getAccountController() {
        return NextGenApplication.getInstance().getKioskControllerFactory().getAccountController();
    }

    @Override
    public void onResumeController() {
        getAccountController().addAccountControllerListener(this);
        NextGenApplication.getInstance().getKioskControllerFactory().getRedeemController().setVoucherListener(_listener);
    }

    @Override
    public void onDestroyController() {
        getAccountController().removeAccountControllerListener(this);
        // Clearing the voucher listener stops the redeem controller from calling a screen that is
        // going away.
        NextGenApplication.getInstance().getKioskControllerFactory().getRedeemController().setVoucherListener(null);
    }

    @Override
    public void addAccountActionListener(AccountActionListener accountActionListener) {
    }

    @Override
    public void onAccountLinked(String accountName, ConnectionError connectionError) {
        // Failed links are ignored; on success the listener gets the user data read after the
        // change.
        if (_listener != null && ConnectionError.isSuccess(connectionError)) {
            _listener.onAccountStateChanged(getAccountController().getUserData());
        }
    }

    @Override
    public void onAccountUnlinked(ConnectionError connectionError) {
        if (_listener != null && ConnectionError.isSuccess(connectionError)) {
            _listener.onAccountStateChanged(getAccountController().getUserData());
        }
    }
}
