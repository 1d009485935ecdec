/*
 * Mutable holder that InAppManager fills through the setters once the store reports a payment,
 * then hands to the purchase listener for validation.
 */
package com.ralvavan.store.inapp.model;

/**
 * A purchase the store made, to be validated by the publisher's server: the store's receipt and
 * signature, and the issue or subscription (with its title) that the app asked for.
 */
public class PurchaseData {

    /**
     * Version of the store's billing API.
     */
    private String _apiVersion;
    /**
     * Read from the developer payload; null when the payload has no issue id.
     */
    private String _issueId;
    /**
     * The developer payload as the JSON text sent to the store.
     */
    private String _payload;
    private String _receipJson;
    /**
     * Random UUID made for each purchase request; the listener gets the same id when the purchase
     * is validated.
     */
    private String _requestId;
    private String _signature;
    private String _subscriptionId;
    private String _titleId;
    /**
     * True when the store that made the receipt takes test payments only.
     */
    private boolean _isSandboxMode;

    public PurchaseData() {
    }

    public String getApiVersion() {
        return _apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        _apiVersion = apiVersion;
    }

    public String getIssueId() {
        return _issueId;
    }

    public void setIssueId(String issueId) {
        _issueId = issueId;
    }

    public void setPayload(String payload) {
        _payload = payload;
    }

    public String getReceipJson() {
        return _receipJson;
    }

    public void setReceipJson(String receipJson) {
        _receipJson = receipJson;
    }

    public String getRequestId() {
        return _requestId;
    }

    public void setRequestId(String requestId) {
        _requestId = requestId;
    }

    public String getSignature() {
        return _signature;
    }

    public void setSignature(String signature) {
        _signature = signature;
    }

    public String getSubscriptionId() {
        return _subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        _subscriptionId = subscriptionId;
    }

    public String getTitleId() {
        return _titleId;
    }

    public void setTitleId(String titleId) {
        _titleId = titleId;
    }

    public boolean isSandboxMode() {
        return _isSandboxMode;
    }

    public void setIsSandboxMode(boolean isSandboxMode) {
        _isSandboxMode = isSandboxMode;
    }
}
