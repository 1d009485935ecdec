/*
 * Builds requests for acquiring issues, listing acquired issues, looking up subscriptions and
 * products, subscribing, restoring or resetting purchases and redeeming vouchers, and passes each
 * to the inherited send. Calls that carry a store receipt start from the map made by receipt and
 * add their own ids to it. Listing calls take the caller's flags and tag and share the static
 * ISSUES or PRODUCTS parser. Every call that changes state uses flags value 2, no tag and no
 * parser, so its callback receives a null result.
 */
package com.ralvavan.dp.connection.request.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchases, subscriptions, products and vouchers. The receipts are checked by the server.
 */
public class PurchaseRequestManager extends ServiceRequestManager
{
    /**
     * It holds no state, so one instance serves every issue-list request here; it reuses the
     * parsing of IssueRequestManager.
     */
    private static final Parser<List<IssueInfo>> ISSUES = new Parser<List<IssueInfo>>()
    {
        @Override
        public List<IssueInfo> parse(Map<String, Object> response)
        {
            return IssueRequestManager.parseIssueInfoList(response);
        }
    };

    /**
     * Builds one ProductInfo for each map under "products"; an answer without that key yields an
     * empty list, not null.
     */
    private static final Parser<List<ProductInfo>> PRODUCTS = new Parser<List<ProductInfo>>()
    {
        @Override
        public List<ProductInfo> parse(Map<String, Object> response)
        {
            List<ProductInfo> products = new ArrayList<>();
            for (HashMap<String, Object> info : list(response, "products"))
            {
                products.add(new ProductInfo(info));
            }
            return products;
        }
    };

    public PurchaseRequestManager(@NonNull ConnectionManager connectionManager)
    {
        super(connectionManager);
    }

    /**
     * Puts the four receipt fields into a new mutable map that the caller then extends; receipt,
     * signature and apiVersion are stored even when they are null.
     */
    private static Map<String, Object> receipt(String receipt, String signature, String apiVersion, boolean sandbox)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("receipt", receipt);
        fields.put("signature", signature);
        fields.put("apiVersion", apiVersion);
        fields.put("sandbox", sandbox);
        return fields;
    }

    /**
     * Calls the same service as acquireIssue, but without any receipt fields.
     */
    public void acquireFreeIssue(@NonNull String issueId, @NonNull Callback<Void> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("issueId", issueId);
        send(CCService.ISSUE_ACQUIRE, fields, 2, null, null, callback);
    }

    public void acquireIssue(@NonNull String issueId, String receipt, String signature, String apiVersion, boolean sandbox,
                             @NonNull Callback<Void> callback)
    {
        Map<String, Object> fields = receipt(receipt, signature, apiVersion, sandbox);
        fields.put("issueId", issueId);
        send(CCService.ISSUE_ACQUIRE, fields, 2, null, null, callback);
    }

    public void acquireIssueWithSubscription(@NonNull String issueId, @Nullable Map<String, Object> issueFields, @NonNull Callback<Void> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("issueId", issueId);
        if (issueFields != null)
        {
            fields.put("issueFields", issueFields);
        }
        send(CCService.ISSUE_ACQUIRE_WITH_SUB, fields, 2, null, null, callback);
    }

    @Deprecated
    public void getAcquiredIssues(int flags, @Nullable Object tag, @NonNull Callback<List<IssueInfo>> callback)
    {
        // Passes -1 for limit and offset and no issue fields, filter or order, so paging is left
        // to whatever putLimitOffset does with -1.
        getAcquiredIssues(flags, tag, -1, -1, null, null, null, callback);
    }

    public void getAcquiredIssues(int flags, @Nullable Object tag, int limit, int offset, @Nullable Map<String, Object> issueFields,
                                  @Nullable PurchasedIssueFilter filter, @Nullable PurchasedIssueOrder order,
                                  @NonNull Callback<List<IssueInfo>> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        if (issueFields != null)
        {
            fields.put("issueFields", issueFields);
        }
        // Only the filter's title ids are sent.
        if (filter != null)
        {
            fields.put("titleIds", filter.getTitleIds());
        }
        // An order always sends both the column and the direction, never just one of them.
        if (order != null)
        {
            fields.put("orderBy", order.getColumnString());
            fields.put("orderAsc", order.getOrderAscBoolean());
        }
        putLimitOffset(fields, limit, offset);
        send(CCService.ISSUE_GET_ACQUIRED, fields, flags, tag, ISSUES, callback);
    }

    public void getAllUserSubscriptions(int flags, @Nullable Object tag, @NonNull Callback<List<ProductInfo>> callback)
    {
        // Has no fields of its own; the empty map only carries the defaults that send adds.
        send(CCService.PURCHASE_GET_ALL_SUBS, new HashMap<String, Object>(), flags, tag, PRODUCTS, callback);
    }

    public void getUserSubscriptionsForTitle(int flags, @Nullable Object tag, @NonNull String titleBundleId,
                                             @NonNull Callback<List<ProductInfo>> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        // The bundle id goes under "titleId" here, while subscribeToTitle sends it under
        // "titleBundleId".
        fields.put("titleId", titleBundleId);
        send(CCService.TITLE_GET_SUBS, fields, flags, tag, PRODUCTS, callback);
    }

    public void getProductsFromSku(int flags, @Nullable Object tag, @NonNull List<String> skus, @Nullable List<ProductType> types,
                                   int limit, int offset, @NonNull Callback<List<ProductInfo>> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("skus", skus);
        // Types are sent as enum constant names. Null types leave the key out, while an empty list
        // sends an empty "types" list.
        if (types != null)
        {
            List<String> typeNames = new ArrayList<>();
            for (ProductType type : types)
            {
                typeNames.add(type.name());
            }
            fields.put("types", typeNames);
        }
        putLimitOffset(fields, limit, offset);
        send(CCService.APP_PRODUCT_GET_FROM_SKU, fields, flags, tag, PRODUCTS, callback);
    }

    public void subscribeToTitle(@NonNull String productId, @NonNull String titleBundleId, String receipt, String signature,
                                 String apiVersion, boolean sandbox, @NonNull Callback<Void> callback)
    {
        // The receipt fields go in first, then the product and title ids are added to the same
        // map.
        Map<String, Object> fields = receipt(receipt, signature, apiVersion, sandbox);
        fields.put("productId", productId);
        fields.put("titleBundleId", titleBundleId);
        send(CCService.TITLE_SUBSCRIBE, fields, 2, null, null, callback);
    }

    public void restoreTransaction(String receipt, String signature, String apiVersion, boolean sandbox, @NonNull Callback<Void> callback)
    {
        send(CCService.PURCHASE_RESTORE, receipt(receipt, signature, apiVersion, sandbox), 2, null, null, callback);
    }

    public void resetPurchases(@NonNull Callback<Void> callback)
    {
        // Sends no fields beyond the defaults that send adds.
        send(CCService.ACCOUNT_RESET_PURCHASES, new HashMap<String, Object>(), 2, null, null, callback);
    }

    public void useVoucherCode(@NonNull String voucherCode, @NonNull Callback<Void> callback)
    {
        // Delegates with null issue ids, so "issueIds" is left out of the request.
        useVoucherCode(voucherCode, null, callback);
    }

    /**
     * @param issueIds the issues the voucher is used for, null for the voucher's own choice
     */
    public void useVoucherCode(@NonNull String voucherCode, @Nullable List<String> issueIds, @NonNull Callback<Void> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("voucherCode", voucherCode);
        if (issueIds != null)
        {
            fields.put("issueIds", issueIds);
        }
        send(CCService.VOUCHER_USE, fields, 2, null, null, callback);
    }
}
