package com.ralvavan.storekit.view.detailview.subscription.utils;

/**
 * The orders of the subscription offers.
 */
public enum SubscriptionComparatorType {
    /** Shortest subscription interval first */
    INTERVAL
}
