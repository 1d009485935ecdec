/*
 * Fetches one store model by key, optionally for a given locale, or all localized versions of one
 * store model. Both calls pass the caller's flags and tag to the inherited send. Both parse the
 * answer into StoreModelInfo objects built with the context held since construction.
 */
package com.ralvavan.dp.connection.request.manager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Store models (store pages): "storeModel/get" and "storeModel/getLocalizations".
 */
public class StoreModelRequestManager extends ServiceRequestManager
{
    /**
     * This context is handed to every StoreModelInfo that the parsers build, and it is stored as
     * given.
     */
    private final Context _context;

    public StoreModelRequestManager(@NonNull ConnectionManager connectionManager, Context context)
    {
        super(connectionManager);
        _context = context;
    }

    /**
     * @param locale null for the store model's default locale
     */
    public void getStoreModel(int flags, @Nullable Object tag, @NonNull String key, @Nullable Locale locale,
                              @NonNull Callback<StoreModelInfo> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("key", key);
        if (locale != null)
        {
            // Sent as Locale.toString, so a locale for English in the United States becomes
            // "en_US".
            fields.put("locale", locale.toString());
        }
        send(CCService.STORE_MODEL_GET, fields, flags, tag, new Parser<StoreModelInfo>()
        {
            @Override
            public StoreModelInfo parse(Map<String, Object> response)
            {
                // A missing "storeModel" map gives a null result rather than an empty model.
                HashMap<String, Object> storeModel = CollectionsUtils.optHashMapFromMap(response, "storeModel", null);
                return storeModel != null ? new StoreModelInfo(_context, storeModel) : null;
            }
        }, callback);
    }

    public void getLocalizedStoreModels(int flags, @Nullable Object tag, @NonNull String key, @NonNull Callback<List<StoreModelInfo>> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("key", key);
        send(CCService.STORE_MODEL_LOCALES, fields, flags, tag, new Parser<List<StoreModelInfo>>()
        {
            @Override
            public List<StoreModelInfo> parse(Map<String, Object> response)
            {
                List<StoreModelInfo> storeModels = new ArrayList<>();
                // Each map under "storeModels" becomes one model; if there are none, the result is
                // an empty list.
                for (HashMap<String, Object> info : list(response, "storeModels"))
                {
                    storeModels.add(new StoreModelInfo(_context, info));
                }
                return storeModels;
            }
        }, callback);
    }
}
