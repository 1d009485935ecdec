/*
 * Sends the category requests. Each public method fills a field map, then calls send with the
 * service, the flags, the tag, a Parser and the callback, and the parser turns the response map
 * into the callback's result type. Category lists go through the shared CATEGORIES parser. The
 * item request instead wraps the whole response in one CategoryItemsResult, reusing the issue and
 * title parsers of the sibling managers.
 */
package com.ralvavan.dp.connection.request.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Categories: "category/getAll", "category/get", "category/getContent" and "navigationMenu/get".
 */
public class CategoryRequestManager extends ServiceRequestManager
{
    /**
     * The content of a category: its issues, titles and subcategories.
     */
    public static class CategoryItemsResult
    {
        private final List<IssueInfo> _issues;
        private final List<TitleInfo> _titles;
        private final List<CategoryInfo> _categories;

        /**
         * All three lists are read from the same response map, so one answer can carry issues,
         * titles and subcategories at once.
         */
        CategoryItemsResult(Map<String, Object> response)
        {
            _issues = IssueRequestManager.parseIssueInfoList(response);
            _titles = TitleRequestManager.parseTitleInfoList(response);
            _categories = parseCategoryInfoList(response);
        }

        public List<IssueInfo> getIssues()
        {
            return _issues;
        }

        public List<TitleInfo> getTitles()
        {
            return _titles;
        }

        public List<CategoryInfo> getCategories()
        {
            return _categories;
        }
    }

    /**
     * It keeps no state, so one instance serves getAllCategories, getCategoriesByIds and
     * getNavigationMenu.
     */
    private static final Parser<List<CategoryInfo>> CATEGORIES = new Parser<List<CategoryInfo>>()
    {
        @Override
        public List<CategoryInfo> parse(Map<String, Object> response)
        {
            return parseCategoryInfoList(response);
        }
    };

    public CategoryRequestManager(@NonNull ConnectionManager connectionManager)
    {
        super(connectionManager);
    }

    /**
     * @return the categories listed under "categories"
     */
    public static List<CategoryInfo> parseCategoryInfoList(Map<String, Object> response)
    {
        List<CategoryInfo> categories = new ArrayList<>();
        // Builds one CategoryInfo per entry, in the response's order. The method is public and
        // static so CategoryItemsResult and other callers can parse without a manager instance.
        for (HashMap<String, Object> info : list(response, "categories"))
        {
            categories.add(new CategoryInfo(info));
        }
        return categories;
    }

    public void getAllCategories(int flags, @Nullable Object tag, @NonNull Callback<List<CategoryInfo>> callback)
    {
        // Sends an empty field map, so the request carries no filter.
        send(CCService.CATEGORY_GET_ALL, new HashMap<String, Object>(), flags, tag, CATEGORIES, callback);
    }

    public void getCategoriesByIds(int flags, @Nullable Object tag, @NonNull List<String> categoryIds,
                                   @NonNull Callback<List<CategoryInfo>> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("ids", categoryIds);
        send(CCService.CATEGORY_GET, fields, flags, tag, CATEGORIES, callback);
    }

    public void getCategoryById(int flags, @Nullable Object tag, @NonNull String categoryId, @NonNull Callback<CategoryInfo> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        // Wraps the single id in a one-element list so the same "ids" field and service as
        // getCategoriesByIds can be used.
        fields.put("ids", Collections.singletonList(categoryId));
        send(CCService.CATEGORY_GET, fields, flags, tag, new Parser<CategoryInfo>()
        {
            @Override
            public CategoryInfo parse(Map<String, Object> response)
            {
                List<CategoryInfo> categories = parseCategoryInfoList(response);
                // Keeps only the first parsed category and drops any others. With an empty list
                // the parser returns null.
                return categories.isEmpty() ? null : categories.get(0);
            }
        }, callback);
    }

    public void getCategoryItems(int flags, @Nullable Object tag, @NonNull String categoryId, @Nullable Map<String, Object> groupByFields,
                                 int limit, int offset, boolean includeAll, @NonNull ConnectionGlobals.IssueAvailability issueAvailability,
                                 @NonNull Callback<List<CategoryItemsResult>> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("categoryId", categoryId);
        // When groupByFields is null it is left out of the request entirely rather than sent as
        // null.
        if (groupByFields != null)
        {
            fields.put("groupByFields", groupByFields);
        }
        fields.put("includeAll", includeAll);
        // The availability is sent as its key string, not as the enum.
        fields.put("availability", issueAvailability.getKey());
        putLimitOffset(fields, limit, offset);
        send(CCService.CATEGORY_GET_ITEMS, fields, flags, tag, new Parser<List<CategoryItemsResult>>()
        {
            @Override
            public List<CategoryItemsResult> parse(Map<String, Object> response)
            {
                // Always a one-element list: the whole response becomes a single result that holds
                // every issue, title and subcategory.
                return Collections.singletonList(new CategoryItemsResult(response));
            }
        }, callback);
    }

    public void getNavigationMenu(int flags, @Nullable Object tag, @NonNull Callback<List<CategoryInfo>> callback)
    {
        // The navigation menu answer is parsed exactly like a category list, from its "categories"
        // entries.
        send(CCService.NAVIGATION_MENU_GET, new HashMap<String, Object>(), flags, tag, CATEGORIES, callback);
    }
}
