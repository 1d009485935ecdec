package com.ralvavan.afdptemplatenextgen.controller.interfaces;

import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;

/**
 * Tells a screen of issues when the rights of the user change (log in, log out, voucher used) while it is shown
 */
public interface RefreshIssueFragmentControllerInterface {

    interface RefreshIssueFragmentListener extends KioskKitVoucherListener {
        void onAccountStateChanged(UserData userData);
    }

    void setRefreshIssueFragmentListener(RefreshIssueFragmentListener listener);

    /**
     * Starts listening, when the screen is resumed
     */
    void onResumeController();

    /**
     * Stops listening, when the screen is paused
     */
    void onDestroyController();
}
