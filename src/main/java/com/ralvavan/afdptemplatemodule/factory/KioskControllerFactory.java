/*
 * Lazily builds and caches one controller of each kind, all from the context given to the
 * constructor. Each getter creates its object on the first call and returns that same instance on
 * later calls. The account controller also gets a listener on creation: when an account is linked,
 * it asks for the user's rights to be refreshed and logs the result.
 */
package com.ralvavan.afdptemplatemodule.factory;

import android.content.Context;
import android.util.Log;

import com.ralvavan.afdptemplatemodule.ModuleSharedPrefManager;
import com.ralvavan.afdptemplatemodule.redeem.controller.RedeemControllerImpl;
import com.ralvavan.afdptemplatemodule.redeem.controller.RedeemControllerInterface;
import com.ralvavan.analyticsmanagerlibrary.AnalyticsDispatcherImpl;
import com.ralvavan.analyticsmanagerlibrary.AnalyticsDispatcherInterface;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import com.ralvavan.dp.kioskwidgets.account.AccountActionListener;
import com.ralvavan.dp.kioskwidgets.account.AccountController;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerInterface;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerListener;

/**
 * <p>
 * Factory for the controller
 * </p>
 */
public class KioskControllerFactory implements KioskControllerFactoryInterface {

    /**
     * Log tag for the rights-refresh result written after an account is linked.
     */
    private static final String TAG = "KioskControllerFactory";

    /**
     * Held for the factory's lifetime and handed to the account, analytics and shared-preference
     * constructors; the redeem controller is built without it.
     */
    protected Context _context;
    protected AccountControllerInterface _accountController;
    protected RedeemControllerInterface _redeemController;
    protected ModuleSharedPrefManager _moduleSharedPrefManager;
    protected AnalyticsDispatcherInterface _analyticsController;

    public KioskControllerFactory(Context context) {
        this._context = context;
    }

    @Override
    public AccountControllerInterface getAccountController() {
        // The listener is attached only inside this branch, so repeated calls never register it
        // twice on the cached controller.
        if (_accountController == null) {
            _accountController = new AccountController(_context);
            _accountController.addAccountControllerListener(new AccountControllerListener() {

                @Override
                public void onAccountLinked(String s, ConnectionError connectionError) {
                    // Runs on every link callback without looking at connectionError; the boolean
                    // result of the rights refresh is only logged.
                    _accountController.requestUpdateUserRights(new KioskKitUpdateUserRightsListener() {
                        @Override
                        public void onUserRightsUpdated(boolean b) {
                            Log.d(TAG, "rights updated on login: " + b);
                        }
                    });
                }

                // Left empty, so action listeners passed through this callback are not kept.
                @Override
                public void addAccountActionListener(AccountActionListener accountActionListener) {

                }

                // Unlinking triggers nothing here.
                @Override
                public void onAccountUnlinked(ConnectionError connectionError) {
                }
            });
        }

        return _accountController;
    }

    @Override
    public AnalyticsDispatcherInterface getAnalyticsController() {
        if (_analyticsController == null) {
            _analyticsController = new AnalyticsDispatcherImpl(_context);
        }

        return _analyticsController;
    }

    @Override
    public RedeemControllerInterface getRedeemController() {
        // Built with the no-argument constructor, so no voucher listener is set until a caller
        // uses setVoucherListener.
        if (_redeemController == null) {
            _redeemController = new RedeemControllerImpl();
        }

        return _redeemController;
    }

    @Override
    public ModuleSharedPrefManager getSharePreferenceController() {
        if (_moduleSharedPrefManager == null) {
            _moduleSharedPrefManager = new ModuleSharedPrefManager(_context);
        }

        return _moduleSharedPrefManager;
    }
}
