/*
 * Builds search requests and queues them on the shared connection manager, in two styles. The
 * category, title and issue term searches use the core URL: the search arguments are gathered in a
 * map, encoded with encodeStringWithInfo and sent under "data". The simple, geo, radius, box and
 * content searches, and the field listings, use the search URL: the session token goes in the
 * query string and paging and filters go in a JSON body. Each public method creates an anonymous
 * controller. Its buildData makes the payload, onResponse parses the reply and calls the callback
 * with NO_ERROR, and onError calls handleError and then passes null with the error. The methods
 * return once the request is added, and results arrive only through the callback.
 */
package com.ralvavan.dp.connection.request.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.exception.ParseException;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.search.GeoBox;
import com.ralvavan.dp.connection.model.search.LatLng;
import com.ralvavan.dp.connection.model.search.SearchField;
import com.ralvavan.dp.connection.model.search.SearchFieldTypeEnum;
import com.ralvavan.dp.connection.model.search.SearchResponse;
import com.ralvavan.dp.connection.model.search.SearchTypeEnum;
import com.ralvavan.dp.connection.request.CCJsonRequest;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;
import com.ralvavan.dp.connection.request.builder.CCJsonArrayRequestBuilder;
import com.ralvavan.dp.connection.request.builder.CCJsonObjectRequestBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no instance fields of its own. Every public method builds exactly one CCRequest, adds
 * it to the inherited _connectionManager and reports through its callback, so the calls are
 * independent and can be made in any order.
 */
public class SearchRequestManager extends RequestManager {

    /**
     * Log tag used only when a JSONException interrupts the building of a JSON search body.
     */
    private static final String TAG = "SearchRequestManager";

    /**
     * The connection manager supplies the base URLs, the session token, the error factory and the
     * request queue used by every method below.
     */
    public SearchRequestManager(@NonNull ConnectionManager connectionManager) {
        super(connectionManager);
    }


    /**
     * Term search for categories on the core service. The payload is assembled inside the
     * controller's buildData rather than here. The reply is turned into a list by
     * CategoryRequestManager.parseCategoryInfoList.
     */
    public void searchCategories(final int flags, final @Nullable Object tag, final @NonNull String searchTerm,
                                 final @Nullable Map<String, Object> categoryFields, final @NonNull Callback<List<CategoryInfo>> callback) {
        final CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                // Starts from the inherited default entries; the search arguments are added to
                // this same map before the whole map is encoded.
                Map<String, Object> dataToEncrypt = getDefaultDataToEncrypt();

                // Adds the tokenised term and the optional filter map under the category field
                // key, and sets "entities" to a one-element list naming the category type.
                putSearchArguments(dataToEncrypt, searchTerm, categoryFields, SearchTypeEnum.CATEGORY);

                // The whole argument map becomes one encoded string. Only that string, under
                // "data", goes into the outer map built from the SEARCH service defaults.
                String encryptedData = encodeStringWithInfo(dataToEncrypt);

                Map<String, Object> dataDict = getDefaultDataMap(CCService.SEARCH);
                dataDict.put("data", encryptedData);
                return dataDict;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> response) {
                // The parsed list is delivered with NO_ERROR; this controller has no separate
                // parse-failure path.
                List<CategoryInfo> results = CategoryRequestManager.parseCategoryInfoList(response);
                callback.callback(results, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                // handleError runs before the caller is told, so the shared error handling has
                // already happened when the callback receives a null list.
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        String baseUrl = _connectionManager.getCertificate().getCoreUrl();
        // The key is built from the method name, the term and the filter map, then passed through
        // getUserCacheKey. Two calls with an equal term and equal fields therefore share one key.
        String cacheKey = join("searchCategories", searchTerm, categoryFields);
        cacheKey = getUserCacheKey(cacheKey);

        // Every request here requires a session. Flags and tag go to the builder, and the flags
        // come back as the first argument of each controller callback.
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();

        _connectionManager.add(request);
    }

    /**
     * Same flow as searchCategories, but with SearchTypeEnum.TITLE. titleFields is stored under
     * the title field key, and TitleRequestManager.parseTitleInfoList parses the reply.
     */
    public void searchTitles(final int flags, final @Nullable Object tag, final @NonNull String searchTerm,
                             final @Nullable Map<String, Object> titleFields, final @NonNull Callback<List<TitleInfo>> callback) {

        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> dataToEncrypt = getDefaultDataToEncrypt();

                putSearchArguments(dataToEncrypt, searchTerm, titleFields, SearchTypeEnum.TITLE);

                String encryptedData = encodeStringWithInfo(dataToEncrypt);

                Map<String, Object> dataDict = getDefaultDataMap(CCService.SEARCH);
                dataDict.put("data", encryptedData);

                return dataDict;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> response) {
                List<TitleInfo> results = TitleRequestManager.parseTitleInfoList(response);
                callback.callback(results, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        String baseUrl = _connectionManager.getCertificate().getCoreUrl();
        // The method-name prefix keeps this key apart from a category or issue search with the
        // same term and fields.
        String cacheKey = join("searchTitles", searchTerm, titleFields);
        cacheKey = getUserCacheKey(cacheKey);

        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();

        _connectionManager.add(request);
    }

    /**
     * Issue variant of the term search. SearchTypeEnum.ISSUE puts issueFields under the issue
     * field key, and IssueRequestManager.parseIssueInfoList builds the result.
     */
    public void searchIssues(final int flags, final @Nullable Object tag, final @NonNull String searchTerm,
                             final @Nullable Map<String, Object> issueFields, final @NonNull Callback<List<IssueInfo>> callback) {

        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> dataToEncrypt = getDefaultDataToEncrypt();

                putSearchArguments(dataToEncrypt, searchTerm, issueFields, SearchTypeEnum.ISSUE);

                String encryptedData = encodeStringWithInfo(dataToEncrypt);

                Map<String, Object> dataDict = getDefaultDataMap(CCService.SEARCH);
                dataDict.put("data", encryptedData);
                return dataDict;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> response) {
                List<IssueInfo> results = IssueRequestManager.parseIssueInfoList(response);
                callback.callback(results, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        String baseUrl = _connectionManager.getCertificate().getCoreUrl();
        String cacheKey = join("searchIssues", searchTerm, issueFields);
        cacheKey = getUserCacheKey(cacheKey);

        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();

        _connectionManager.add(request);
    }

    /**
     * Overload for the search service. It sends the paging values and field filters as JSON to
     * /issues/simple/_search. The whole reply is handed back as one SearchResponse instead of a
     * list of issues.
     */
    public void searchIssues(final int flags, final @Nullable Object tag, final List<SearchField> fields, final int limit, final int offset,
                             final Callback<SearchResponse> callback) {
        CCJsonObjectRequestBuilder.Controller controller = new CCJsonObjectRequestBuilder.Controller() {
            @Override
            public CCJsonRequest.Params buildData() {
                // The session token is read here, when the body is built, and sent only in the
                // query string, not in the JSON body.
                String queryString = getTokenQueryString();
                JSONObject body = new JSONObject();
                try {
                    // If put throws, the error is only logged. The request still goes out with
                    // whatever keys were added before the failure.
                    setLimitOffset(body, limit, offset);
                    body.put("fields", fieldsToJSON(fields));
                } catch (JSONException e) {
                    Log.e(TAG, "Error while building params: ", e);
                }
                return new CCJsonRequest.Params(queryString, body);
            }

            @Override
            public void onResponse(int flags, JSONObject response) {
                try {
                    // The SearchResponse constructor does the parsing. A ParseException becomes a
                    // DecodedResponseError that carries the exception message, and the caller gets
                    // null.
                    SearchResponse result = new SearchResponse(response);
                    callback.callback(result, flags, ConnectionError.NO_ERROR);
                } catch (ParseException e) {
                    ConnectionError error = _connectionManager.getErrorFactory().getError(ConnectionError.ConnectionErrorType.DecodedResponseError);
                    error.setAditionalMessage(e.getMessage());
                    callback.callback(null, flags, error);
                }
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        // The key includes limit and offset, so each page is cached separately. Unlike the core
        // term searches, this key is not passed through getUserCacheKey.
        String cacheKey = join("simpleSearchIssues", limit, offset, fields);

        String baseUrl = _connectionManager.getCertificate().getSearchUrl() + "/issues/simple/_search";
        // Method code 1 is set for every JSON search body here, while the field listings use 0.
        CCRequest request = new CCJsonObjectRequestBuilder(_connectionManager)
                .setMethod(1)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();
        _connectionManager.add(request);
    }

    /**
     * Title version of the simple JSON search. It posts to /titles/simple/_search with the same
     * body layout and uses the key prefix simpleSearchTitles.
     */
    public void searchTitles(final int flags, final @Nullable Object tag, final List<SearchField> fields, final int limit, final int offset,
                             final Callback<SearchResponse> callback) {
        CCJsonObjectRequestBuilder.Controller controller = new CCJsonObjectRequestBuilder.Controller() {
            @Override
            public CCJsonRequest.Params buildData() {
                String queryString = getTokenQueryString();
                JSONObject body = new JSONObject();
                try {
                    setLimitOffset(body, limit, offset);
                    body.put("fields", fieldsToJSON(fields));
                } catch (JSONException e) {
                    Log.e(TAG, "Error while building params: ", e);
                }
                return new CCJsonRequest.Params(queryString, body);
            }

            @Override
            public void onResponse(int flags, JSONObject response) {
                try {
                    SearchResponse result = new SearchResponse(response);
                    callback.callback(result, flags, ConnectionError.NO_ERROR);
                } catch (ParseException e) {
                    ConnectionError error = _connectionManager.getErrorFactory().getError(ConnectionError.ConnectionErrorType.DecodedResponseError);
                    error.setAditionalMessage(e.getMessage());
                    callback.callback(null, flags, error);
                }
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        String cacheKey = join("simpleSearchTitles", limit, offset, fields);

        String baseUrl = _connectionManager.getCertificate().getSearchUrl() + "/titles/simple/_search";
        CCRequest request = new CCJsonObjectRequestBuilder(_connectionManager)
                .setMethod(1)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();
        _connectionManager.add(request);
    }

    /**
     * The cache key has no parameters, so every issue field listing shares one key.
     */
    public void getIssueSearchFields(final int flags, final @Nullable Object tag,
                                     final Callback<List<String>> callback) {
        String baseUrl = _connectionManager.getCertificate().getSearchUrl() + "/issues/fields";
        String cacheKey = "getIssueSearchFields";
        getSearchFields(baseUrl, cacheKey, flags, tag, callback);
    }

    /**
     * Same as getIssueSearchFields, but against /titles/fields with its own fixed key.
     */
    public void getTitleSearchFields(final int flags, final @Nullable Object tag,
                                     final Callback<List<String>> callback) {
        String baseUrl = _connectionManager.getCertificate().getSearchUrl() + "/titles/fields";
        String cacheKey = "getTitleSearchFields";
        getSearchFields(baseUrl, cacheKey, flags, tag, callback);
    }

    /**
     * Shared by both field listings. The request carries only the token query string and no body.
     * The reply must be a JSON array whose elements are read as strings.
     */
    private void getSearchFields(final String baseUrl, String cacheKey, final int flags, final @Nullable Object tag,
                                 final Callback<List<String>> callback) {
        CCJsonArrayRequestBuilder.Controller controller = new CCJsonArrayRequestBuilder.Controller() {
            @Override
            public CCJsonRequest.Params buildData() {
                String queryString = getTokenQueryString();
                // A null body, because everything the endpoint needs here is in the query string.
                return new CCJsonRequest.Params(queryString, null);
            }

            @Override
            public void onResponse(int flags, JSONArray response) {
                // Example: ["title","date"] gives a two-element list and an empty array gives an
                // empty list. If any element cannot be read, a DecodedResponseError is reported
                // and no partial list is delivered.
                List<String> result = new ArrayList<>();
                try {
                    for (int i = 0; i < response.length(); i++) {
                        result.add(response.getString(i));
                    }
                    callback.callback(result, flags, ConnectionError.NO_ERROR);
                } catch (JSONException e) {
                    ConnectionError error = _connectionManager.getErrorFactory().getError(ConnectionError.ConnectionErrorType.DecodedResponseError);
                    error.setAditionalMessage(e.getMessage());
                    callback.callback(null, flags, error);
                }
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        // Method code 0 is used here, unlike the searches that send a body, and the key is used as
        // given, without getUserCacheKey.
        CCRequest request = new CCJsonArrayRequestBuilder(_connectionManager)
                .setMethod(0)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();
        _connectionManager.add(request);
    }

    /**
     * Keyword search around a point. Paging and fields are sent as in the simple search, plus a
     * "position" object, to /issues/geo/keywords/_search.
     */
    public void searchIssuesGeo(final int flags, final @Nullable Object tag, final LatLng position, final List<SearchField> fields, final int limit, final int offset,
                                final Callback<SearchResponse> callback) {
        CCJsonObjectRequestBuilder.Controller controller = new CCJsonObjectRequestBuilder.Controller() {
            @Override
            public CCJsonRequest.Params buildData() {
                String queryString = getTokenQueryString();
                JSONObject body = new JSONObject();
                try {
                    setLimitOffset(body, limit, offset);
                    // positionToJSON reads position directly, so position must not be null. Its
                    // result nests as {"latitude":…, "longitude":…}.
                    body.put("position", positionToJSON(position));
                    body.put("fields", fieldsToJSON(fields));
                } catch (JSONException e) {
                    Log.e(TAG, "Error while building params: ", e);
                }
                return new CCJsonRequest.Params(queryString, body);
            }

            @Override
            public void onResponse(int flags, JSONObject response) {
                try {
                    SearchResponse result = new SearchResponse(response);
                    callback.callback(result, flags, ConnectionError.NO_ERROR);
                } catch (ParseException e) {
                    ConnectionError error = _connectionManager.getErrorFactory().getError(ConnectionError.ConnectionErrorType.DecodedResponseError);
                    error.setAditionalMessage(e.getMessage());
                    callback.callback(null, flags, error);
                }
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        // The position object is part of the key, so the same fields at another point get their
        // own cache entry.
        String cacheKey = join("searchIssuesGeo", limit, offset, position, fields);

        String baseUrl = _connectionManager.getCertificate().getSearchUrl() + "/issues/geo/keywords/_search";
        CCRequest request = new CCJsonObjectRequestBuilder(_connectionManager)
                .setMethod(1)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();
        _connectionManager.add(request);
    }

    /**
     * Issue search within a distance of a point. The radius and its unit travel together as one
     * string.
     */
    public void searchIssuesGeoRadius(final int flags, final @Nullable Object tag, final LatLng position, final double radius, final RadiusUnit unit,
                                      final List<SearchField> fields, final int limit, final int offset, final Callback<SearchResponse> callback) {
        CCJsonObjectRequestBuilder.Controller controller = new CCJsonObjectRequestBuilder.Controller() {
            @Override
            public CCJsonRequest.Params buildData() {
                String queryString = getTokenQueryString();
                JSONObject body = new JSONObject();
                try {
                    setLimitOffset(body, limit, offset);
                    body.put("position", positionToJSON(position));
                    // unit.toString(radius) joins the number and the unit, so 2.5 with KILOMETRE
                    // is sent as "2.5km" and 300 with METRE as "300.0m".
                    body.put("radius", unit.toString(radius));
                    body.put("fields", fieldsToJSON(fields));
                } catch (JSONException e) {
                    Log.e(TAG, "Error while building params: ", e);
                }
                return new CCJsonRequest.Params(queryString, body);

            }

            @Override
            public void onResponse(int flags, JSONObject response) {
                try {
                    SearchResponse result = new SearchResponse(response);
                    callback.callback(result, flags, ConnectionError.NO_ERROR);
                } catch (ParseException e) {
                    ConnectionError error = _connectionManager.getErrorFactory().getError(ConnectionError.ConnectionErrorType.DecodedResponseError);
                    error.setAditionalMessage(e.getMessage());
                    callback.callback(null, flags, error);
                }
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        // The same radius string goes into the key, so 1000 metres ("1000.0m") and 1 kilometre
        // ("1.0km") are cached under different keys even though they cover the same distance.
        String cacheKey = join("searchIssuesGeoRadius", limit, offset, position, unit.toString(radius), fields);

        String baseUrl = _connectionManager.getCertificate().getSearchUrl() + "/issues/geo/radius/_search";
        CCRequest request = new CCJsonObjectRequestBuilder(_connectionManager)
                .setMethod(1)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();
        _connectionManager.add(request);
    }

    /**
     * Issue search inside a rectangle. Both the position and the box are sent to
     * /issues/geo/box/_search.
     */
    public void searchIssuesGeoBox(final int flags, final @Nullable Object tag, final LatLng position, final GeoBox box,
                                   final List<SearchField> fields, final int limit, final int offset, final Callback<SearchResponse> callback) {

        CCJsonObjectRequestBuilder.Controller controller = new CCJsonObjectRequestBuilder.Controller() {
            @Override
            public CCJsonRequest.Params buildData() {
                String queryString = getTokenQueryString();
                JSONObject body = new JSONObject();
                try {
                    setLimitOffset(body, limit, offset);
                    body.put("position", positionToJSON(position));
                    // The box becomes {"topLeft":{…}, "bottomRight":{…}}, each corner encoded by
                    // positionToJSON. Both corners must be non-null.
                    body.put("box", boxToJSON(box));
                    body.put("fields", fieldsToJSON(fields));
                } catch (JSONException e) {
                    Log.e(TAG, "Error while building params: ", e);
                }
                return new CCJsonRequest.Params(queryString, body);
            }

            @Override
            public void onResponse(int flags, JSONObject response) {
                try {
                    SearchResponse result = new SearchResponse(response);
                    callback.callback(result, flags, ConnectionError.NO_ERROR);
                } catch (ParseException e) {
                    ConnectionError error = _connectionManager.getErrorFactory().getError(ConnectionError.ConnectionErrorType.DecodedResponseError);
                    error.setAditionalMessage(e.getMessage());
                    callback.callback(null, flags, error);
                }
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        // The key depends on how join renders the box, so two boxes are cached apart only if their
        // rendered forms differ.
        String cacheKey = join("searchIssuesGeoBox", limit, offset, position, box, fields);

        String baseUrl = _connectionManager.getCertificate().getSearchUrl() + "/issues/geo/box/_search";
        CCRequest request = new CCJsonObjectRequestBuilder(_connectionManager)
                .setMethod(1)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();
        _connectionManager.add(request);
    }

    /**
     * Free-text search on issue content. It sends the raw content string with paging values, and
     * no fields, to /issues/content/_search.
     */
    public void searchIssuesContent(final int flags, final @Nullable Object tag, final String content, final int limit, final int offset,
                                    final Callback<SearchResponse> callback) {
        CCJsonObjectRequestBuilder.Controller controller = new CCJsonObjectRequestBuilder.Controller() {
            @Override
            public CCJsonRequest.Params buildData() {
                String queryString = getTokenQueryString();
                JSONObject body = new JSONObject();
                try {
                    setLimitOffset(body, limit, offset);
                    // The content is passed as is. Unlike putSearchArguments, it is not split into
                    // tokens.
                    body.put("content", content);
                } catch (JSONException e) {
                    Log.e(TAG, "Error while building params: ", e);
                }
                return new CCJsonRequest.Params(queryString, body);
            }

            @Override
            public void onResponse(int flags, JSONObject response) {
                try {
                    SearchResponse result = new SearchResponse(response);
                    callback.callback(result, flags, ConnectionError.NO_ERROR);
                } catch (ParseException e) {
                    ConnectionError error = _connectionManager.getErrorFactory().getError(ConnectionError.ConnectionErrorType.DecodedResponseError);
                    error.setAditionalMessage(e.getMessage());
                    callback.callback(null, flags, error);
                }
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        // Each content string and page pair gets its own key. As with the other JSON searches,
        // getUserCacheKey is not applied.
        String cacheKey = join("searchIssuesContent", limit, offset, content);

        String baseUrl = _connectionManager.getCertificate().getSearchUrl() + "/issues/content/_search";
        CCRequest request = new CCJsonObjectRequestBuilder(_connectionManager)
                .setMethod(1)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();
        _connectionManager.add(request);
    }

    /**
     * Builds the query string that every search-URL request appends. Through string concatenation,
     * a null token would become the literal text "null".
     */
    private String getTokenQueryString() {
        String sessionToken = _connectionManager.getSessionManager().getToken();
        return "?token=" + sessionToken;
    }

    /**
     * The server names are "from" for the offset and "size" for the limit. For example, limit 20
     * and offset 40 give {"from":40,"size":20}, which is the third page of 20.
     */
    private static void setLimitOffset(JSONObject body, int limit, int offset) throws JSONException {
        body.put("from", offset);
        body.put("size", limit);
    }

    /**
     * Each SearchField serialises itself through toJson, in list order. An empty list gives [],
     * and a null list fails in the loop.
     */
    private static JSONArray fieldsToJSON(List<SearchField> fields) {
        JSONArray fieldsArray = new JSONArray();
        for (SearchField field : fields) {
            fieldsArray.put(field.toJson());
        }
        return fieldsArray;
    }

    /**
     * Writes the two coordinates as separate numeric keys; the same shape is used for a search
     * position and for each box corner.
     */
    private static JSONObject positionToJSON(@NonNull LatLng position) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("latitude", position.latitude);
        result.put("longitude", position.longitude);
        return result;
    }

    /**
     * Reuses positionToJSON for both corners, so all geo payloads share one coordinate format.
     */
    private static JSONObject boxToJSON(@NonNull GeoBox box) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("topLeft", positionToJSON(box.topLeft));
        result.put("bottomRight", positionToJSON(box.bottomRight));
        return result;
    }

    //####################################
    //# RequestManager Helpers
    //####################################
    private static void putSearchArguments(@NonNull Map<String, Object> dataMap, @NonNull String searchTerm,
                                           @Nullable Map<String, Object> entityFields, @NonNull SearchTypeEnum entitiesToFind) {
        // The term is split on single spaces. StringTokenizer skips runs of the delimiter, so "
        // red  blue " yields "red" and "blue", which are then joined as "red;blue".
        StringTokenizer rawTokens = new StringTokenizer(searchTerm, " ");

        String tokens = "";

        while (rawTokens.hasMoreElements()) {
            String resultString = rawTokens.nextElement().toString();
            if (!TextUtils.isEmpty(resultString)) {

                // The first token is taken as is, so the joined string never starts with a
                // separator.
                if (TextUtils.isEmpty(tokens)) {
                    tokens = resultString;
                } else {
                    tokens = tokens + ";" + resultString;
                }
            }
        }

        // A term that is empty or only spaces adds no "tokens" entry at all, rather than an empty
        // one.
        if (!TextUtils.isEmpty(tokens)) {
            dataMap.put("tokens", tokens);
        }
        // Filters are optional. When given, the map goes in whole under the field key for the
        // searched type: issue, title or category.
        if (entityFields != null) {

            String key = "";
            if (entitiesToFind.equals(SearchTypeEnum.ISSUE)) {
                key = SearchFieldTypeEnum.ISSUE_FIELD.getValue();
            } else if (entitiesToFind.equals(SearchTypeEnum.TITLE)) {
                key = SearchFieldTypeEnum.TITLE_FIELD.getValue();
            } else if (entitiesToFind.equals(SearchTypeEnum.CATEGORY)) {
                key = SearchFieldTypeEnum.CATEGORY_FIELD.getValue();
            }

            dataMap.put(key, entityFields);
        }

        // "entities" is always a list holding exactly one type value, the one this search looks
        // for.
        List<String> entities = new ArrayList<>();
        entities.add(entitiesToFind.getValue());
        dataMap.put("entities", entities);
    }

    /**
     * Unit for searchIssuesGeoRadius. Each constant carries the suffix that is appended to the
     * radius in both the body and the cache key.
     */
    public enum RadiusUnit {

        METRE("m"),
        KILOMETRE("km");

        private final String _text;

        RadiusUnit(String text) {
            _text = text;
        }

        /**
         * Reverse lookup of the suffix: "m" gives METRE and "km" gives KILOMETRE. Any other
         * string, including null, gives null.
         */
        public static RadiusUnit from(String str) {
            return METRE._text.equals(str) ? METRE : KILOMETRE._text.equals(str) ? KILOMETRE : null;
        }

        /**
         * Returns the bare suffix, which is what from accepts, so from(u.toString()) gives back u.
         */
        @Override
        public String toString() {
            return _text;
        }

        /**
         * String.valueOf always writes a decimal point for a double, so a radius of 5 with METRE
         * becomes "5.0m", not "5m".
         */
        public String toString(double radius) {
            return String.valueOf(radius) + this.toString();
        }
    }

}
