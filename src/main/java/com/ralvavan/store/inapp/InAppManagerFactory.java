package com.ralvavan.store.inapp;

import android.content.Context;

import com.ralvavan.store.inapp.standin.StandInInAppStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the {@link InAppManager} of the first store the app allows.
 */
public class InAppManagerFactory {

    /**
     * The stores an app can sell through.
     */
    public enum InAppStoreProfile {
        UNDEFINED("Undefined"),
        GOOGLE("Google Play"),
        AMAZON("Amazon Appstore");

        private final String _displayName;

        InAppStoreProfile(String displayName) {
            _displayName = displayName;
        }

        public String getDisplayName() {
            return _displayName;
        }
    }

    /**
     * Told once the manager is ready.
     */
    public interface OnInAppManagerInitializedListener {

        void onInAppManagerInitialized(InAppManager inAppManager, boolean isSandboxMode);
    }

    private final List<InAppStoreProfile> _allowedStoreProfiles = new ArrayList<>();

    public InAppManagerFactory() {
    }

    public void addAllowedStoreProfile(InAppStoreProfile storeProfile) {
        if (!_allowedStoreProfiles.contains(storeProfile)) {
            _allowedStoreProfiles.add(storeProfile);
        }
    }

    /**
     * Builds the manager of the first allowed store and hands it to the listener. With no store
     * allowed, no manager is built and the listener is not called.
     */
    public void createInAppManager(Context context, OnInAppManagerInitializedListener listener) {
        if (_allowedStoreProfiles.isEmpty()) {
            return;
        }
        InAppStoreProfile storeProfile = _allowedStoreProfiles.get(0);
        InAppStore store = new StandInInAppStore(storeProfile);
        listener.onInAppManagerInitialized(new InAppManager(storeProfile, store), store.isSandboxMode());
    }
}
