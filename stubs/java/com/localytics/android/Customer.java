/*
 * Stand-in for the Localytics SDK (com.localytics.android), which no registry serves: a customer profile.
 */
package com.localytics.android;

public class Customer {

    private final String _customerId;

    private Customer(String customerId) {
        _customerId = customerId;
    }

    public String getCustomerId() {
        return _customerId;
    }

    public static class Builder {
        private String _customerId;

        public Builder setCustomerId(String customerId) {
            _customerId = customerId;
            return this;
        }

        public Customer build() {
            return new Customer(_customerId);
        }
    }
}
