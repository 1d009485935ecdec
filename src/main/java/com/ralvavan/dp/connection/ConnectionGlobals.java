package com.ralvavan.dp.connection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants shared by the connection layer and its users.
 */
public final class ConnectionGlobals
{
    /**
     * The store the app is built for, sent as "deviceId": "2" = Google Play, "4" = Amazon.
     */
    public static final String MARKET_TYPE_ID = "2";

    /**
     * Set by the in-app store once it knows whether it runs in sandbox mode.
     */
    public static boolean MARKET_INN_APP_SANDBOX_MODE = false;

    /**
     * The licence SKUs that let the app run outside demo mode; the certificate's licences are checked against them.
     */
    public static final List<String> APPLICATION_LICENCE_TYPE = Collections.unmodifiableList(Arrays.asList(
            "com.ralvavan.licence.kiosk.nextgen", "com.ralvavan.licence.kiosk.enterprise"));

    private ConnectionGlobals()
    {
    }

    /**
     * Sale state of an issue: its int is stored in the database, its key is sent and received.
     */
    public enum IssueAvailability
    {
        All(0, "all"), ReadyForSale(1, "readyForSale"), SoldOut(2, "soldOut"), RemoveFromSale(3, "removeFromSale");

        private final int _availability;
        private final String _key;

        IssueAvailability(int availability, String key)
        {
            _availability = availability;
            _key = key;
        }

        public int getIssueAvailability()
        {
            return _availability;
        }

        public String getKey()
        {
            return _key;
        }

        public static IssueAvailability getIssueAvailability(int availability)
        {
            for (IssueAvailability value : values())
            {
                if (value._availability == availability)
                {
                    return value;
                }
            }
            return ReadyForSale;
        }

        /**
         * @param key the server's key; an empty or unknown key means the issue is for sale
         */
        public static IssueAvailability getIssueAvailability(String key)
        {
            for (IssueAvailability value : values())
            {
                if (value._key.equalsIgnoreCase(key))
                {
                    return value;
                }
            }
            return ReadyForSale;
        }
    }

    /**
     * Which kind of items of a category the caller wants.
     */
    public enum CategoryItemsType
    {
        ALL, ISSUE, TITLE, SUBCATEGORY
    }

    /**
     * Kind of a product, as stored with it.
     */
    public enum ProductKind
    {
        Subscription("subscription");

        private final String _productKind;

        ProductKind(String productKind)
        {
            _productKind = productKind;
        }

        public String getProductKind()
        {
            return _productKind;
        }
    }
}
