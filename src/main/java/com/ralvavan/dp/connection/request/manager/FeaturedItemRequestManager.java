/*
 * Fetches featured items with one request, whose fields come from fields and whose answer is read
 * from the "featuredItems" entries. The two public methods send the identical request. They differ
 * only in what each entry becomes: FeaturedItemInfo for the current method, FeaturedItem for the
 * deprecated one.
 */
package com.ralvavan.dp.connection.request.manager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Featured items of a pager: "featuredItems/get" (key and locale).
 */
public class FeaturedItemRequestManager extends ServiceRequestManager
{
    public FeaturedItemRequestManager(@NonNull ConnectionManager connectionManager, Context context)
    {
        super(connectionManager);
    }

    /**
     * The key is always sent. The locale is sent only when it is non-null; a null locale leaves
     * the field out.
     */
    private static Map<String, Object> fields(String key, String locale)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("key", key);
        if (locale != null)
        {
            fields.put("locale", locale);
        }
        return fields;
    }

    private static List<FeaturedItemInfo> parse(Map<String, Object> response)
    {
        // Builds one FeaturedItemInfo per entry, in the response's order.
        List<FeaturedItemInfo> items = new ArrayList<>();
        for (HashMap<String, Object> info : list(response, "featuredItems"))
        {
            items.add(new FeaturedItemInfo(info));
        }
        return items;
    }

    public void getFeaturedItems(int flags, @Nullable Object tag, @NonNull String key, @Nullable String locale,
                                 @NonNull Callback<List<FeaturedItemInfo>> callback)
    {
        send(CCService.FEATURED_ITEM_GET, fields(key, locale), flags, tag, new Parser<List<FeaturedItemInfo>>()
        {
            @Override
            public List<FeaturedItemInfo> parse(Map<String, Object> response)
            {
                // The class name is needed here: inside the anonymous Parser, a bare
                // parse(response) would resolve to the Parser's own parse method and call itself
                // forever.
                return FeaturedItemRequestManager.parse(response);
            }
        }, callback);
    }

    @Deprecated
    public void legacyGetFeaturedItems(int flags, @Nullable Object tag, @NonNull String key, @Nullable String locale,
                                       @NonNull Callback<List<FeaturedItem>> callback)
    {
        // Uses the same service and fields as getFeaturedItems; only the parsing into FeaturedItem
        // differs.
        send(CCService.FEATURED_ITEM_GET, fields(key, locale), flags, tag, new Parser<List<FeaturedItem>>()
        {
            @Override
            public List<FeaturedItem> parse(Map<String, Object> response)
            {
                List<FeaturedItem> items = new ArrayList<>();
                for (HashMap<String, Object> info : list(response, "featuredItems"))
                {
                    items.add(new FeaturedItem(info));
                }
                return items;
            }
        }, callback);
    }
}
