/*
 * Sends issue requests through send. Each public method starts a field map, often through fields,
 * adds its own keys, and passes a Parser that turns the response map into the callback's result.
 * Issue lists go through the shared ISSUES parser, the two issue-and-source calls share
 * ISSUE_SOURCE, and the other calls have their own parsers. Small helpers add optional inputs and
 * leave a field out when its value is null. parseIssueInfoList is public and static so other
 * managers, such as CategoryRequestManager, reuse it.
 */
package com.ralvavan.dp.connection.request.manager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.zave.ZavePart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Issues and their sources: "issue/getByIds", "getAll", "getLatest", "getWithSimpleQuery", "getIssueAndSource",
 * "getIssueAndSourceForTitle", "getSourceByZaveId" and the legacy "getSource".
 */
public class IssueRequestManager extends ServiceRequestManager
{
    /**
     * An issue with its source.
     */
    public static class IssueSource
    {
        /**
         * Never null when ISSUE_SOURCE builds the pair, because that parser returns null instead
         * when "issue" is missing.
         */
        public final IssueInfo issue;
        /**
         * Null when the response had an issue but no "source" map.
         */
        public final SourceInfo source;

        IssueSource(IssueInfo issue, SourceInfo source)
        {
            this.issue = issue;
            this.source = source;
        }
    }

    /**
     * The legacy source answer: the URL, its parts and what the user bundle hash is made of.
     */
    public static class SourceForIssueResponse
    {
        /**
         * Filled by getSourceForIssue's parser, which falls back to "" for source, applicationId
         * and issueHash, and to "DEFAULT" for kind.
         */
        public String source;
        public String kind;
        public String applicationId;
        public String issueHash;
        /**
         * Starts empty; the parser appends one ZavePart per "parts" entry.
         */
        public List<ZavePart> parts = new ArrayList<>();
    }

    /**
     * It keeps no state, so one instance is shared by getIssuesByIds, getIssuesForTitle and
     * getLatestIssuesForTitles.
     */
    private static final Parser<List<IssueInfo>> ISSUES = new Parser<List<IssueInfo>>()
    {
        @Override
        public List<IssueInfo> parse(Map<String, Object> response)
        {
            return parseIssueInfoList(response);
        }
    };

    private static final Parser<IssueSource> ISSUE_SOURCE = new Parser<IssueSource>()
    {
        @Override
        public IssueSource parse(Map<String, Object> response)
        {
            // With no issue, the whole result is null, even if the response also carried a source.
            HashMap<String, Object> issue = CollectionsUtils.optHashMapFromMap(response, "issue", null);
            if (issue == null)
            {
                return null;
            }
            IssueInfo issueInfo = new IssueInfo(issue);
            HashMap<String, Object> source = CollectionsUtils.optHashMapFromMap(response, "source", null);
            // The source gets the literal "appId" as its application id and the parsed issue's id,
            // not values read from the source map.
            return new IssueSource(issueInfo, source != null ? new SourceInfo(source, "appId", issueInfo.getId()) : null);
        }
    };

    public IssueRequestManager(@NonNull ConnectionManager connectionManager, Context context)
    {
        super(connectionManager);
    }

    /**
     * @return the issues listed under "issues"
     */
    public static List<IssueInfo> parseIssueInfoList(Map<String, Object> response)
    {
        List<IssueInfo> issues = new ArrayList<>();
        // Builds one IssueInfo per entry, in the response's order.
        for (HashMap<String, Object> info : list(response, "issues"))
        {
            issues.add(new IssueInfo(info));
        }
        return issues;
    }

    /**
     * Every map built here holds "issueFields" only when the caller passed them; otherwise the key
     * is absent.
     */
    private static Map<String, Object> fields(@Nullable Map<String, Object> issueFields)
    {
        Map<String, Object> fields = new HashMap<>();
        if (issueFields != null)
        {
            fields.put("issueFields", issueFields);
        }
        return fields;
    }

    /**
     * Without an account, no credential field is sent. With one, the mail, the password and the
     * connection type's key are added together.
     */
    private static void putAccount(Map<String, Object> fields, @Nullable Account account)
    {
        if (account != null)
        {
            fields.put("email", account.getMail());
            fields.put("password", account.getPassword());
            fields.put("connectionType", account.getConnectionType().getKey());
        }
    }

    private static void putSince(Map<String, Object> fields, @Nullable Date since)
    {
        if (since != null)
        {
            // Converts milliseconds to whole seconds by integer division and drops the fraction,
            // e.g. 1700000000999 ms becomes 1700000000.
            fields.put("since", since.getTime() / 1000L);
        }
    }

    public void getIssuesByIds(int flags, @Nullable Object tag, @NonNull List<String> issueIds, @Nullable Map<String, Object> issueFields,
                               @NonNull Callback<List<IssueInfo>> callback)
    {
        Map<String, Object> fields = fields(issueFields);
        // "ids" is added after fields, which only ever sets "issueFields", so neither key
        // overwrites the other.
        fields.put("ids", issueIds);
        send(CCService.ISSUE_GET, fields, flags, tag, ISSUES, callback);
    }

    public void getIssuesForTitle(int flags, @Nullable Object tag, @NonNull String titleId, @Nullable Date inShelfSince,
                                  @NonNull ConnectionGlobals.IssueAvailability issueAvailability, @Nullable Map<String, Object> issueFields,
                                  int limit, int offset, @NonNull Callback<List<IssueInfo>> callback)
    {
        Map<String, Object> fields = fields(issueFields);
        fields.put("titleId", titleId);
        fields.put("availability", issueAvailability.getKey());
        putSince(fields, inShelfSince);
        putLimitOffset(fields, limit, offset);
        send(CCService.ISSUE_GET_ALL, fields, flags, tag, ISSUES, callback);
    }

    public void getLatestIssueForTitle(int flags, @Nullable Object tag, @NonNull String titleId, @Nullable Date inShelfSince,
                                       @NonNull ConnectionGlobals.IssueAvailability issueAvailability, @NonNull Callback<IssueInfo> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        // Reuses the multi-title latest request with a one-element list and nbIssuesByTitle set to
        // 1. The parser then takes the first issue, or null when none came back.
        fields.put("titleIds", Collections.singletonList(titleId));
        fields.put("availability", issueAvailability.getKey());
        fields.put("nbIssuesByTitle", 1);
        putSince(fields, inShelfSince);
        send(CCService.ISSUE_GET_LATEST, fields, flags, tag, new Parser<IssueInfo>()
        {
            @Override
            public IssueInfo parse(Map<String, Object> response)
            {
                List<IssueInfo> issues = parseIssueInfoList(response);
                return issues.isEmpty() ? null : issues.get(0);
            }
        }, callback);
    }

    public void getLatestIssuesForTitles(int flags, @Nullable Object tag, @NonNull List<String> titleIds, @Nullable Date inShelfSince,
                                         int limit, int offset, int nbIssuesByTitle, boolean withNbIssuesInTitle,
                                         @NonNull Callback<List<IssueInfo>> callback)
    {
        // Unlike getLatestIssueForTitle, this request sends no availability field.
        Map<String, Object> fields = new HashMap<>();
        fields.put("titleIds", titleIds);
        fields.put("nbIssuesByTitle", nbIssuesByTitle);
        fields.put("withNbIssuesInTitle", withNbIssuesInTitle);
        putSince(fields, inShelfSince);
        putLimitOffset(fields, limit, offset);
        send(CCService.ISSUE_GET_LATEST, fields, flags, tag, ISSUES, callback);
    }

    /**
     * @param callback receives, for each queried title id, its issues ("issuesByTitle")
     */
    public void getIssuesForTitleQuery(int flags, @Nullable Object tag, @NonNull List<TitleQuery> queries, @Nullable Map<String, Object> issueFields,
                                       @NonNull Callback<Map<String, List<IssueInfo>>> callback)
    {
        List<Map<String, Object>> queryList = new ArrayList<>();
        for (TitleQuery query : queries)
        {
            Map<String, Object> queryMap = new HashMap<>();
            queryMap.put("titleId", query.getTitleId());
            // The filter goes out as its constant name, e.g. "TitleQueryIssueFilterNone", and
            // queryList keeps the order of the given queries.
            queryMap.put("issueFilter", query.getIssueFilter().name());
            queryMap.put("startIndex", query.getStartIndex());
            queryMap.put("limit", query.getLimit());
            queryList.add(queryMap);
        }
        Map<String, Object> fields = fields(issueFields);
        fields.put("queries", queryList);
        send(CCService.ISSUE_SIMPLE_QUERY, fields, flags, tag, new Parser<Map<String, List<IssueInfo>>>()
        {
            @Override
            public Map<String, List<IssueInfo>> parse(Map<String, Object> response)
            {
                Map<String, List<IssueInfo>> result = new LinkedHashMap<>();
                // A missing "issuesByTitle" falls back to an empty map, so the callback then gets
                // an empty result.
                HashMap<String, Object> byTitle = CollectionsUtils.optHashMapFromMap(response, "issuesByTitle", new HashMap<String, Object>());
                // The loop follows the HashMap's iteration order, so the LinkedHashMap keeps that
                // order, not the order of the queries.
                for (String titleId : byTitle.keySet())
                {
                    Map<String, Object> titleIssues = new HashMap<>();
                    // Each title's raw list is wrapped again under "issues" so parseIssueInfoList
                    // can read it unchanged.
                    titleIssues.put("issues", byTitle.get(titleId));
                    result.put(titleId, parseIssueInfoList(titleIssues));
                }
                return result;
            }
        }, callback);
    }

    public void getIssueAndSource(int flags, @Nullable Object tag, @NonNull String issueId, @Nullable Account account,
                                  @Nullable Map<String, Object> issueFields, @NonNull Callback<IssueSource> callback)
    {
        Map<String, Object> fields = fields(issueFields);
        fields.put("issueId", issueId);
        // When account is null, the request goes out with no credential fields.
        putAccount(fields, account);
        send(CCService.ISSUE_GET_WITH_SOURCE, fields, flags, tag, ISSUE_SOURCE, callback);
    }

    public void getLatestIssueAndSource(int flags, @Nullable Object tag, @NonNull String titleBundleId, @Nullable Account account,
                                        @Nullable Map<String, Object> issueFields, @NonNull Callback<IssueSource> callback)
    {
        Map<String, Object> fields = fields(issueFields);
        // The bundle id is sent under the key "titleId".
        fields.put("titleId", titleBundleId);
        putAccount(fields, account);
        send(CCService.ISSUE_GET_LATEST_WITH_SOURCE, fields, flags, tag, ISSUE_SOURCE, callback);
    }

    /**
     * issueId is final because the anonymous parser captures it; the parsed source takes this id
     * rather than one from the response.
     */
    public void getSource(int flags, @Nullable Object tag, @NonNull final String issueId, @NonNull String zaveId,
                          @NonNull Callback<SourceInfo> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("issueId", issueId);
        fields.put("zaveId", zaveId);
        send(CCService.ISSUE_GET_SOURCE, fields, flags, tag, new Parser<SourceInfo>()
        {
            @Override
            public SourceInfo parse(Map<String, Object> response)
            {
                HashMap<String, Object> source = CollectionsUtils.optHashMapFromMap(response, "source", null);
                // Null when the response has no "source" map; the application id is again the
                // literal "appId".
                return source != null ? new SourceInfo(source, "appId", issueId) : null;
            }
        }, callback);
    }

    @Deprecated
    public void getSourceForIssue(int flags, @Nullable Object tag, @NonNull String issueId, @Nullable String kyashuFormat,
                                  @Nullable HashMap<String, Object> alternativeMedia, @NonNull Callback<SourceForIssueResponse> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("issueId", issueId);
        // Both optional fields are left out of the request when they are null.
        if (kyashuFormat != null)
        {
            fields.put("kyashuFormat", kyashuFormat);
        }
        if (alternativeMedia != null)
        {
            fields.put("alternativeMedia", alternativeMedia);
        }
        send(CCService.ISSUE_LEGACY_GET_SOURCE, fields, flags, tag, new Parser<SourceForIssueResponse>()
        {
            @Override
            public SourceForIssueResponse parse(Map<String, Object> response)
            {
                SourceForIssueResponse result = new SourceForIssueResponse();
                result.source = CollectionsUtils.optStringFromMap(response, "source", "");
                result.kind = CollectionsUtils.optStringFromMap(response, "kind", "DEFAULT");
                result.applicationId = CollectionsUtils.optStringFromMap(response, "applicationId", "");
                result.issueHash = CollectionsUtils.optStringFromMap(response, "issueHash", "");
                for (HashMap<String, Object> part : list(response, "parts"))
                {
                    // Each part keeps its "url", which falls back to "", and its "name", which
                    // falls back to null.
                    result.parts.add(new ZavePart(CollectionsUtils.optStringFromMap(part, "url", ""),
                            CollectionsUtils.optStringFromMap(part, "name", null)));
                }
                return result;
            }
        }, callback);
    }
}
