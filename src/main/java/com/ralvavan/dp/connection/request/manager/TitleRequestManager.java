/*
 * Fetches one title by bundle id, or a list of titles, through the inherited send with the
 * caller's flags and tag. Both calls parse the answer with parseTitleInfoList, which other classes
 * can also call because it is public and static.
 */
package com.ralvavan.dp.connection.request.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Titles: "title/get" and "title/getAll".
 */
public class TitleRequestManager extends ServiceRequestManager
{
    public TitleRequestManager(@NonNull ConnectionManager connectionManager)
    {
        super(connectionManager);
    }

    /**
     * @return the titles listed under "titles"
     */
    public static List<TitleInfo> parseTitleInfoList(Map<String, Object> response)
    {
        // A missing "titles" key gives an empty list.
        List<TitleInfo> titles = new ArrayList<>();
        for (HashMap<String, Object> info : list(response, "titles"))
        {
            titles.add(new TitleInfo(info));
        }
        return titles;
    }

    public void getTitleByID(int flags, @Nullable Object tag, @NonNull String bundleId, @NonNull Callback<TitleInfo> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", bundleId);
        send(CCService.TITLE_GET, fields, flags, tag, new Parser<TitleInfo>()
        {
            @Override
            public TitleInfo parse(Map<String, Object> response)
            {
                HashMap<String, Object> title = CollectionsUtils.optHashMapFromMap(response, "title", null);
                List<TitleInfo> titles = parseTitleInfoList(response);
                // A "title" map takes priority; otherwise the first entry of "titles" is used, and
                // if neither is present the result is null. For example, an answer with only
                // "titles" holding two maps yields the first of them.
                return title != null ? new TitleInfo(title) : titles.isEmpty() ? null : titles.get(0);
            }
        }, callback);
    }

    /**
     * @param bundleIds null for all the titles
     */
    public void getTitlesByIds(int flags, @Nullable Object tag, @Nullable List<String> bundleIds, boolean titlesWithPurchasesOnly,
                               int limit, int offset, @NonNull Callback<List<TitleInfo>> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        // Null bundle ids leave out "ids", while titlesWithPurchasesOnly is always sent.
        if (bundleIds != null)
        {
            fields.put("ids", bundleIds);
        }
        fields.put("titlesWithPurchasesOnly", titlesWithPurchasesOnly);
        putLimitOffset(fields, limit, offset);
        send(CCService.TITLE_GET_ALL, fields, flags, tag, new Parser<List<TitleInfo>>()
        {
            @Override
            public List<TitleInfo> parse(Map<String, Object> response)
            {
                return parseTitleInfoList(response);
            }
        }, callback);
    }
}
