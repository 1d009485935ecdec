package com.ralvavan.store.inapp.model;

/**
 * A purchase the store still holds for the user, as a restore gives it back: its receipt, the
 * receipt's signature and the billing API that made them.
 */
public class TransactionData {

    private final String _receipJson;
    private final String _signature;
    private final String _apiVersion;
    private final boolean _isSandboxMode;

    public TransactionData(String receipJson, String signature, String apiVersion, boolean isSandboxMode) {
        _receipJson = receipJson;
        _signature = signature;
        _apiVersion = apiVersion;
        _isSandboxMode = isSandboxMode;
    }

    public String getReceipJson() {
        return _receipJson;
    }

    public String getSignature() {
        return _signature;
    }

    public String getApiVersion() {
        return _apiVersion;
    }

    public boolean isSandboxMode() {
        return _isSandboxMode;
    }
}
