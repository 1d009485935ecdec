package com.ralvavan.afdptemplatemodule.tracking;

import com.ralvavan.storekit.tracking.SKTrackingImpl;

/**
 * Tracking of the kiosk template: the StoreKit tracking plus the names of the account events
 */
public class ModuleTrackingImpl extends SKTrackingImpl {

    /**
     * Actions of the account events ("va_account_event")
     */
    public enum ModuleTrackingType {
        va_login,
        va_logout,
        va_signup,
        va_signup_success,
        va_skipLogin
    }
}
