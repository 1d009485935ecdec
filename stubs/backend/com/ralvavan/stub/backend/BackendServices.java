/*
 * Stand-in for the publisher's backend (part of PublisherBackend): the services of applicationController.php,
 * one per pattern/service of the app's CCService, and the search engine. Every reply is computed from the
 * request, the catalogue and the in-memory state (accounts, sessions, owners' purchases, library,
 * subscriptions, vouchers, user data, notification subscriptions, used receipts).
 */
package com.ralvavan.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The services and the state they keep.
 */
final class BackendServices implements Catalogue.SourceUrls
{
    private static final long DAY = 24L * 3600L;

    private final Catalogue _catalogue;
    private String _baseUrl = "";
    /** e-mail (lower case) -> account {email, password, connectionType, metadata, tester}. */
    private final Map<String, JsonObject> _accounts = new HashMap<>();
    /** session token -> device uid. */
    private final Map<String, String> _sessions = new HashMap<>();
    /** device uid -> linked e-mail. */
    private final Map<String, String> _links = new HashMap<>();
    private final Map<String, Owner> _owners = new HashMap<>();
    /** receipt id -> owner id. */
    private final Map<String, String> _receipts = new HashMap<>();
    private final Map<String, Integer> _voucherUses = new HashMap<>();
    /** device uid -> {pushToken, channels, latitude, longitude}. */
    private final Map<String, JsonObject> _notifications = new HashMap<>();
    /** download key -> owner id. */
    private final Map<String, String> _downloadKeys = new HashMap<>();

    BackendServices(Catalogue catalogue)
    {
        _catalogue = catalogue;
        for (JsonObject account : catalogue.list("accounts"))
        {
            _accounts.put(account.get("email").getAsString().toLowerCase(Locale.ROOT), account.deepCopy());
        }
    }

    void setBaseUrl(String baseUrl)
    {
        _baseUrl = baseUrl;
    }

    static long now()
    {
        return System.currentTimeMillis() / 1000L;
    }

    // region dispatch

    /**
     * Answers one call of applicationController.php.
     *
     * @param pattern the form's pattern (null for the handshake)
     * @param service the form's service
     * @param request the decrypted data
     * @return the reply's data
     * @throws ServiceError the status of a refused call
     */
    synchronized JsonObject handle(String pattern, String service, JsonObject request) throws ServiceError
    {
        if (pattern == null || pattern.isEmpty())
        {
            pattern = Json.str(request, "pattern");
        }
        if ("hello".equals(pattern))
        {
            return hello(request);
        }
        String uid = _sessions.get(Json.str(request, "token"));
        if (uid == null)
        {
            throw new ServiceError(ServiceError.NO_SESSION, "No session open for this token");
        }
        Owner owner = owner(uid);
        JsonObject reply = new JsonObject();
        switch (pattern + "/" + (service == null ? "" : service))
        {
            case "getSetupData/":
                return setupData(uid);
            case "account/create":
                return createAccount(request);
            case "account/lookup":
            case "account/resetPassword":
                account(Json.str(request, "email"));
                return reply;
            case "account/link":
                return link(uid, request);
            case "account/unlink":
                return unlink(uid, request);
            case "account/getMetadata":
                reply.addProperty("data", account(_links.get(uid)).get("metadata").toString());
                return reply;
            case "rights/update":
                return rights(owner);
            case "account/clean":
                owner.issues.clear();
                owner.library.clear();
                owner.subscriptions.clear();
                return reply;
            case "category/getAll":
                page(reply, "categories", categories(_catalogue.list("categories")), request);
                return reply;
            case "category/get":
                return getCategories(request);
            case "category/getContent":
                return categoryContent(owner, request);
            case "navigationMenu/get":
                return navigationMenu();
            case "issue/getByIds":
                return issuesByIds(owner, request);
            case "issue/getAll":
                return issuesOfTitle(owner, request);
            case "issue/getLatest":
                return latestIssues(owner, request);
            case "issue/getWithSimpleQuery":
                return issuesByQuery(owner, request);
            case "issue/getIssueAndSource":
                return issueAndSource(owner, request, issue(request));
            case "issue/getIssueAndSourceForTitle":
                return issueAndSource(owner, request, latestIssue(title(request)));
            case "issue/getSourceByZaveId":
                return sourceByZaveId(owner, request);
            case "issue/getSource":
                return legacySource(owner, request);
            case "featuredItems/get":
                return featuredItems(request);
            case "issue/getUserLibrary":
                page(reply, "issues", issues(owner, issuesWithIds(owner.library)), request);
                return reply;
            case "issue/addInUserLibrary":
            case "issue/removeFromUserLibrary":
                return updateLibrary(owner, request, service.startsWith("add"));
            case "notification/subscribe":
            case "notification/update_location":
            case "notification/update_channel":
            case "notification/unsubscribe":
                return notification(uid, service, request);
            case "issue/add":
                return addIssue(owner, request);
            case "issue/selectIssue":
                return selectIssue(owner, request);
            case "issue/getPurchased":
                return purchasedIssues(owner, request);
            case "title/getAllCurrentSubscriptions":
                return subscriptions(owner, title(request));
            case "purchase/getUserSubscriptions":
                return subscriptions(owner, null);
            case "title/subscribe":
                return subscribe(owner, request);
            case "purchase/restore":
                return restore(owner, request);
            case "applicationProduct/get":
                return products(request);
            case "voucher/redeem":
                return redeem(owner, request);
            case "dataUserCollection/get":
            case "dataUserCollection/getAll":
            case "dataUserCollection/add":
            case "dataUserCollection/remove":
                return userData(owner, service, request);
            case "search/":
                return search(owner, request);
            case "storeModel/get":
            case "storeModel/getLocalizations":
                return storeModels(request, "get".equals(service));
            case "title/get":
                JsonObject title = title(request);
                reply.add("title", titleJson(title));
                reply.add("titles", single(titleJson(title)));
                return reply;
            case "title/getAll":
                return titles(owner, request);
            default:
                throw new ServiceError(ServiceError.BAD_PARAMETER, "Unknown service " + pattern + "/" + service);
        }
    }

    // endregion

    // region session and accounts

    private JsonObject hello(JsonObject request) throws ServiceError
    {
        String uid = required(request, "uid");
        String email = Json.str(request, "email");
        if (email != null)
        {
            login(email, Json.str(request, "password"));
            _links.put(uid, email.toLowerCase(Locale.ROOT));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        _sessions.put(token, uid);

        JsonObject account = _accounts.get(_links.get(uid));
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        reply.addProperty("tester", account != null && Json.bool(account, "tester"));
        reply.addProperty("time", now());
        JsonObject settings = new JsonObject();
        settings.addProperty("metadata", _catalogue.getApplication().get("metadata").toString());
        reply.add("applicationSettings", settings);
        if (account != null)
        {
            reply.addProperty("metadata", account.get("metadata").toString());
        }
        return reply;
    }

    private JsonObject setupData(String uid)
    {
        JsonObject account = _accounts.get(_links.get(uid));
        JsonObject user = new JsonObject();
        user.addProperty("isTester", account != null && Json.bool(account, "tester"));
        if (account != null)
        {
            user.addProperty("metadata", account.get("metadata").toString());
        }
        JsonObject application = new JsonObject();
        application.addProperty("metadata", _catalogue.getApplication().get("metadata").toString());
        JsonObject reply = new JsonObject();
        reply.add("user", user);
        reply.add("application", application);
        return reply;
    }

    private JsonObject account(String email) throws ServiceError
    {
        JsonObject account = email == null ? null : _accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null)
        {
            throw new ServiceError(ServiceError.USER_NOT_FOUND, "No account for " + email);
        }
        return account;
    }

    private JsonObject login(String email, String password) throws ServiceError
    {
        JsonObject account = account(email);
        String expected = Json.str(account, "password");
        if (expected != null && !expected.equals(password))
        {
            throw new ServiceError(ServiceError.BAD_LOGIN, "Bad login or password");
        }
        return account;
    }

    private JsonObject createAccount(JsonObject request) throws ServiceError
    {
        String email = Json.str(request, "email");
        String password = Json.str(request, "password");
        String connectionType = Json.str(request, "connectionType");
        boolean oauth = connectionType != null && !"avepublishing".equals(connectionType);
        if (email == null || email.trim().isEmpty() || (!oauth && (password == null || password.isEmpty())))
        {
            throw new ServiceError(ServiceError.BAD_PARAMETER, "An e-mail and a password are required");
        }
        String key = email.toLowerCase(Locale.ROOT);
        if (_accounts.containsKey(key))
        {
            throw new ServiceError(ServiceError.LOGIN_ALREADY_USED, "Login already used");
        }
        JsonObject account = new JsonObject();
        account.addProperty("email", email);
        account.addProperty("password", password);
        account.addProperty("connectionType", connectionType);
        account.addProperty("tester", false);
        List<JsonObject> metadata = Json.objects(request, "metadatas", "metadata");
        account.add("metadata", metadata.isEmpty() ? new JsonObject() : metadata.get(0));
        _accounts.put(key, account);
        return new JsonObject();
    }

    private JsonObject link(String uid, JsonObject request) throws ServiceError
    {
        JsonObject account = login(Json.str(request, "email"), Json.str(request, "password"));
        _links.put(uid, Json.str(account, "email").toLowerCase(Locale.ROOT));
        JsonObject reply = new JsonObject();
        reply.addProperty("metadata", account.get("metadata").toString());
        return reply;
    }

    private JsonObject unlink(String uid, JsonObject request) throws ServiceError
    {
        if (_links.remove(uid) == null)
        {
            throw new ServiceError(ServiceError.USER_NOT_FOUND, "This device is not linked");
        }
        _sessions.remove(Json.str(request, "token"));
        String token = UUID.randomUUID().toString().replace("-", "");
        _sessions.put(token, uid);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        return reply;
    }

    /** The owner of a device: its linked account, else the device itself. */
    private Owner owner(String uid)
    {
        String email = _links.get(uid);
        String id = email != null ? "account:" + email : "device:" + uid;
        return _owners.computeIfAbsent(id, Owner::new);
    }

    private JsonObject rights(Owner owner)
    {
        long now = now();
        owner.subscriptions.values().removeIf(end -> end <= now);
        JsonObject rights = new JsonObject();
        rights.add("issues", Json.array(owner.issues));
        rights.add("subscriptions", Json.array(owner.subscriptions.keySet()));
        JsonObject reply = new JsonObject();
        reply.add("rights", rights);
        return reply;
    }

    // endregion

    // region catalogue reads

    private static String required(JsonObject request, String... keys) throws ServiceError
    {
        String value = Json.str(request, keys);
        if (value == null || value.isEmpty())
        {
            throw new ServiceError(ServiceError.BAD_PARAMETER, "Missing " + keys[0]);
        }
        return value;
    }

    private JsonObject issue(JsonObject request) throws ServiceError
    {
        String id = required(request, "issueId", "id", "issue");
        JsonObject issue = _catalogue.issue(id);
        if (issue == null)
        {
            throw new ServiceError(ServiceError.ISSUE_NOT_FOUND, "No issue " + id);
        }
        return issue;
    }

    private JsonObject title(JsonObject request) throws ServiceError
    {
        String id = required(request, "titleBundleId", "bundleId", "titleId", "id");
        JsonObject title = _catalogue.title(id);
        if (title == null)
        {
            throw new ServiceError(ServiceError.NO_TITLE_FOUND, "No title " + id);
        }
        return title;
    }

    private JsonObject latestIssue(JsonObject title) throws ServiceError
    {
        List<JsonObject> issues = _catalogue.issuesOfTitle(title);
        if (issues.isEmpty())
        {
            throw new ServiceError(ServiceError.ISSUE_NOT_FOUND, "No issue in title " + Json.str(title, "id"));
        }
        return issues.get(0);
    }

    private List<JsonObject> issuesWithIds(Collection<String> ids)
    {
        List<JsonObject> result = new ArrayList<>();
        for (String id : ids)
        {
            JsonObject issue = _catalogue.issue(id);
            if (issue != null)
            {
                result.add(issue);
            }
        }
        return result;
    }

    private List<JsonObject> issues(Owner owner, List<JsonObject> issues)
    {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject issue : issues)
        {
            result.add(_catalogue.issueJson(issue, owner, _baseUrl, this));
        }
        return result;
    }

    private List<JsonObject> categories(List<JsonObject> categories)
    {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject category : categories)
        {
            result.add(_catalogue.categoryJson(category));
        }
        return result;
    }

    private JsonObject titleJson(JsonObject title)
    {
        return _catalogue.titleJson(title, _catalogue.productsOfTitle(title));
    }

    /** Keeps the issues of the requested availability ("All" or none keeps all) and shelf date. */
    private List<JsonObject> filterIssues(List<JsonObject> issues, JsonObject request)
    {
        String availability = Json.str(request, "availability", "issueAvailability");
        long since = (long) Json.number(request, 0, "inShelfSince", "since");
        if (since > 100000000000L)
        {
            since /= 1000L;
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject issue : issues)
        {
            boolean availabilityMatches = availability == null || "All".equalsIgnoreCase(availability)
                    || availability.equalsIgnoreCase(_catalogue.availability(issue));
            if (availabilityMatches && Catalogue.publicationDate(issue) >= since)
            {
                result.add(issue);
            }
        }
        return result;
    }

    private static JsonArray single(JsonObject object)
    {
        JsonArray array = new JsonArray();
        array.add(object);
        return array;
    }

    /** Puts the limit/offset page of the items under the key, with total and moreToLoad. */
    private static void page(JsonObject reply, String key, List<JsonObject> items, JsonObject request)
    {
        int limit = Json.integer(request, 0, "limit");
        int offset = Math.max(0, Json.integer(request, 0, "offset"));
        int from = Math.min(offset, items.size());
        int to = limit > 0 ? Math.min(items.size(), from + limit) : items.size();
        JsonArray array = new JsonArray();
        for (JsonObject item : items.subList(from, to))
        {
            array.add(item);
        }
        reply.add(key, array);
        reply.addProperty("total", items.size());
        reply.addProperty("moreToLoad", to < items.size());
    }

    private JsonObject getCategories(JsonObject request) throws ServiceError
    {
        List<JsonObject> found = new ArrayList<>();
        for (String id : Json.strings(request, "categoryIds", "ids", "categoryId", "id"))
        {
            JsonObject category = _catalogue.category(id);
            if (category == null)
            {
                throw new ServiceError(ServiceError.BAD_PARAMETER, "No category " + id);
            }
            found.add(category);
        }
        if (found.isEmpty())
        {
            throw new ServiceError(ServiceError.BAD_PARAMETER, "Missing categoryId");
        }
        JsonObject reply = new JsonObject();
        List<JsonObject> json = categories(found);
        reply.add("category", json.get(0));
        page(reply, "categories", json, new JsonObject());
        return reply;
    }

    /** The issues, titles and sub-categories of a category; limit/offset page the issues and the titles. */
    private JsonObject categoryContent(Owner owner, JsonObject request) throws ServiceError
    {
        String id = required(request, "categoryId", "id");
        if (_catalogue.category(id) == null)
        {
            throw new ServiceError(ServiceError.BAD_PARAMETER, "No category " + id);
        }
        List<JsonObject> titles = new ArrayList<>();
        for (JsonObject title : _catalogue.titlesInCategory(id))
        {
            titles.add(titleJson(title));
        }
        JsonObject reply = new JsonObject();
        page(reply, "titles", titles, request);
        boolean moreTitles = reply.get("moreToLoad").getAsBoolean();
        page(reply, "issues", issues(owner, filterIssues(_catalogue.issuesInCategory(id), request)), request);
        reply.addProperty("moreToLoad", moreTitles || reply.get("moreToLoad").getAsBoolean());
        reply.add("categories", new JsonArray());
        categories(_catalogue.subcategories(id)).forEach(reply.getAsJsonArray("categories")::add);
        return reply;
    }

    private JsonObject navigationMenu()
    {
        List<JsonObject> menu = new ArrayList<>();
        for (String id : _catalogue.menuIds())
        {
            JsonObject category = _catalogue.category(id);
            if (category != null)
            {
                menu.add(category);
            }
        }
        JsonObject reply = new JsonObject();
        page(reply, "categories", categories(menu), new JsonObject());
        return reply;
    }

    private JsonObject issuesByIds(Owner owner, JsonObject request) throws ServiceError
    {
        List<String> ids = Json.strings(request, "issueIds", "ids", "issueId", "id");
        List<JsonObject> found = issuesWithIds(ids);
        if (found.isEmpty())
        {
            throw new ServiceError(ServiceError.ISSUE_NOT_FOUND, "No issue " + ids);
        }
        JsonObject reply = new JsonObject();
        page(reply, "issues", issues(owner, found), new JsonObject());
        return reply;
    }

    private JsonObject issuesOfTitle(Owner owner, JsonObject request) throws ServiceError
    {
        JsonObject reply = new JsonObject();
        page(reply, "issues", issues(owner, filterIssues(_catalogue.issuesOfTitle(title(request)), request)), request);
        return reply;
    }

    private JsonObject latestIssues(Owner owner, JsonObject request) throws ServiceError
    {
        List<String> bundleIds = Json.strings(request, "titleBundleIds", "titlesBundleId", "bundleIds", "titleIds");
        if (bundleIds.isEmpty())
        {
            bundleIds.add(Json.str(title(request), "id"));
        }
        int perTitle = Math.max(1, Json.integer(request, 1, "nbIssuesByTitle", "nbIssuesToRetrieveForTitle", "nbIssues"));
        List<JsonObject> latest = new ArrayList<>();
        for (String bundleId : bundleIds)
        {
            JsonObject title = _catalogue.title(bundleId);
            if (title == null)
            {
                throw new ServiceError(ServiceError.NO_TITLE_FOUND, "No title " + bundleId);
            }
            List<JsonObject> issues = filterIssues(_catalogue.issuesOfTitle(title), request);
            latest.addAll(issues.subList(0, Math.min(perTitle, issues.size())));
        }
        JsonObject reply = new JsonObject();
        List<JsonObject> json = issues(owner, latest);
        if (!json.isEmpty())
        {
            reply.add("issue", json.get(0));
        }
        page(reply, "issues", json, request);
        return reply;
    }

    private JsonObject issuesByQuery(Owner owner, JsonObject request) throws ServiceError
    {
        JsonObject byTitle = new JsonObject();
        for (JsonObject query : Json.objects(request, "queries", "titleQueries"))
        {
            JsonObject title = title(query);
            List<JsonObject> issues = _catalogue.issuesOfTitle(title);
            int start = Math.min(issues.size(), Math.max(0, Json.integer(query, 0, "startIndex", "offset")));
            int limit = Json.integer(query, 0, "limit");
            int end = limit > 0 ? Math.min(issues.size(), start + limit) : issues.size();
            JsonArray array = new JsonArray();
            for (JsonObject issue : issues(owner, issues.subList(start, end)))
            {
                array.add(issue);
            }
            byTitle.add(Json.str(query, "titleId", "titleBundleId", "bundleId"), array);
        }
        JsonObject reply = new JsonObject();
        reply.add("issuesByTitle", byTitle);
        return reply;
    }

    // endregion

    // region sources

    private JsonObject contentSource(JsonObject issue) throws ServiceError
    {
        for (JsonObject source : Json.objects(issue, "sources"))
        {
            if ("CONTENT".equals(Json.str(source, "type")))
            {
                return source;
            }
        }
        throw new ServiceError(ServiceError.NO_SOURCE_FOUND, "No source for issue " + Json.str(issue, "id"));
    }

    /** Refuses an issue the owner does not hold. */
    private static void checkAcquired(Owner owner, JsonObject issue) throws ServiceError
    {
        if (!owner.issues.contains(Json.str(issue, "id")))
        {
            throw new ServiceError(ServiceError.ISSUE_NOT_ACQUIRED, "Issue " + Json.str(issue, "id") + " not acquired");
        }
    }

    /** The owner of the request: the account named in it (with its password), else the session's. */
    private Owner requestOwner(Owner owner, JsonObject request) throws ServiceError
    {
        String email = Json.str(request, "email", "login");
        if (email == null)
        {
            return owner;
        }
        JsonObject account = login(email, Json.str(request, "password"));
        return _owners.computeIfAbsent("account:" + Json.str(account, "email").toLowerCase(Locale.ROOT), Owner::new);
    }

    private JsonObject issueAndSource(Owner owner, JsonObject request, JsonObject issue) throws ServiceError
    {
        Owner reader = requestOwner(owner, request);
        checkAcquired(reader, issue);
        JsonObject reply = new JsonObject();
        reply.add("issue", _catalogue.issueJson(issue, reader, _baseUrl, this));
        reply.add("source", _catalogue.sourceJson(issue, contentSource(issue), reader, _baseUrl, this));
        return reply;
    }

    private JsonObject sourceByZaveId(Owner owner, JsonObject request) throws ServiceError
    {
        JsonObject issue = issue(request);
        String sourceId = required(request, "sourceId", "zaveId");
        for (JsonObject source : Json.objects(issue, "sources"))
        {
            if (sourceId.equals(Json.str(source, "id")))
            {
                if ("CONTENT".equals(Json.str(source, "type")))
                {
                    checkAcquired(owner, issue);
                }
                JsonObject reply = new JsonObject();
                reply.add("source", _catalogue.sourceJson(issue, source, owner, _baseUrl, this));
                return reply;
            }
        }
        throw new ServiceError(ServiceError.NO_SOURCE_FOUND, "No source " + sourceId);
    }

    private JsonObject legacySource(Owner owner, JsonObject request) throws ServiceError
    {
        JsonObject issue = issue(request);
        checkAcquired(owner, issue);
        JsonObject source = _catalogue.sourceJson(issue, contentSource(issue), owner, _baseUrl, this);
        JsonObject reply = new JsonObject();
        reply.addProperty("source", Json.str(source, "url"));
        reply.add("parts", source.get("parts"));
        reply.addProperty("kind", Json.str(source, "kind"));
        reply.addProperty("applicationId", _catalogue.getBundleId());
        reply.addProperty("issueHash", Json.str(source, "hash"));
        return reply;
    }

    @Override
    public String url(String baseUrl, Owner owner, String issueId, String sourceId, int part)
    {
        String key = Json.md5(Json.str(_catalogue.getApplication(), "serverKey") + "|" + owner.id + "|" + issueId + "|" + sourceId)
                .substring(0, 16);
        _downloadKeys.put(key, owner.id);
        return baseUrl + "/sources/" + issueId + "/" + sourceId + (part > 0 ? "/" + part : "") + "?key=" + key;
    }

    /**
     * The file of a source download, if the key was handed to an owner who (still) holds the issue.
     */
    synchronized byte[] download(String issueId, String sourceId, int part, String key) throws ServiceError
    {
        JsonObject issue = _catalogue.issue(issueId);
        if (issue == null)
        {
            throw new ServiceError(ServiceError.ISSUE_NOT_FOUND, "No issue " + issueId);
        }
        for (JsonObject source : Json.objects(issue, "sources"))
        {
            if (sourceId.equals(Json.str(source, "id")) && part <= Json.integer(source, 1, "parts"))
            {
                String ownerId = _downloadKeys.get(key);
                Owner owner = ownerId == null ? null : _owners.get(ownerId);
                if (owner == null || !url("", owner, issueId, sourceId, 0).endsWith("?key=" + key))
                {
                    throw new ServiceError(ServiceError.ISSUE_NOT_ACQUIRED, "Bad download key");
                }
                if ("CONTENT".equals(Json.str(source, "type")))
                {
                    checkAcquired(owner, issue);
                }
                return _catalogue.sourceFile(issue, source, part);
            }
        }
        throw new ServiceError(ServiceError.NO_SOURCE_FOUND, "No source " + sourceId);
    }

    // endregion

    // region library, featured items, store models, titles

    private JsonObject updateLibrary(Owner owner, JsonObject request, boolean add) throws ServiceError
    {
        List<String> ids = Json.strings(request, "issueIds", "ids", "issueId");
        if (ids.isEmpty())
        {
            throw new ServiceError(ServiceError.BAD_PARAMETER, "Missing issueIds");
        }
        for (String id : ids)
        {
            if (_catalogue.issue(id) == null)
            {
                throw new ServiceError(ServiceError.ISSUE_NOT_FOUND, "No issue " + id);
            }
        }
        if (add)
        {
            owner.library.addAll(ids);
        }
        else
        {
            owner.library.removeAll(ids);
        }
        JsonObject reply = new JsonObject();
        reply.add("issueIds", Json.array(owner.library));
        return reply;
    }

    private JsonObject featuredItems(JsonObject request) throws ServiceError
    {
        String key = required(request, "key", "featuredItemKey", "cacheKey");
        String locale = Json.str(request, "featuredItemLocale", "storeLocale", "locale");
        List<JsonObject> ofKey = new ArrayList<>();
        for (JsonObject item : _catalogue.list("featuredItems"))
        {
            if (key.equals(Json.str(item, "key")))
            {
                ofKey.add(item);
            }
        }
        String chosen = ofKey.isEmpty() ? null : Json.str(ofKey.get(0), "locale");
        for (JsonObject item : ofKey)
        {
            if (locale != null && locale.toLowerCase(Locale.ROOT).startsWith(Json.str(item, "locale")))
            {
                chosen = Json.str(item, "locale");
            }
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject item : ofKey)
        {
            if (Json.str(item, "locale").equals(chosen))
            {
                items.add(_catalogue.featuredItemJson(item, _baseUrl));
            }
        }
        JsonObject reply = new JsonObject();
        page(reply, "featuredItems", items, new JsonObject());
        return reply;
    }

    private JsonObject storeModels(JsonObject request, boolean one) throws ServiceError
    {
        String key = required(request, "key", "storeModelKey");
        String locale = Json.str(request, "storeModelLocale", "locale");
        List<JsonObject> models = new ArrayList<>();
        for (JsonObject model : _catalogue.list("storeModels"))
        {
            if (key.equals(Json.str(model, "key")))
            {
                models.add(model);
            }
        }
        if (models.isEmpty())
        {
            throw new ServiceError(ServiceError.BAD_PARAMETER, "No store model " + key);
        }
        List<JsonObject> json = new ArrayList<>();
        JsonObject chosen = null;
        for (JsonObject model : models)
        {
            JsonObject modelJson = _catalogue.storeModelJson(model, models.size() > 1, _baseUrl);
            json.add(modelJson);
            boolean localeMatches = locale != null && locale.toLowerCase(Locale.ROOT).replace('-', '_').startsWith(Json.str(model, "locale"));
            if (localeMatches || (chosen == null && Json.bool(model, "default")))
            {
                chosen = modelJson;
            }
        }
        JsonObject reply = new JsonObject();
        if (one)
        {
            reply.add("storeModel", chosen != null ? chosen : json.get(0));
        }
        else
        {
            page(reply, "storeModels", json, new JsonObject());
        }
        return reply;
    }

    private JsonObject titles(Owner owner, JsonObject request) throws ServiceError
    {
        List<String> ids = Json.strings(request, "titleBundleIds", "titlesBundleId", "bundleIds", "titleIds", "ids");
        boolean purchasesOnly = Json.bool(request, "titlesWithPurchasesOnly", "withPurchasesOnly");
        List<JsonObject> titles = new ArrayList<>();
        for (JsonObject title : _catalogue.list("titles"))
        {
            boolean named = ids.isEmpty() || ids.contains(Json.str(title, "bundleId")) || ids.contains(Json.str(title, "id"));
            if (named && (!purchasesOnly || hasPurchases(owner, title)))
            {
                titles.add(titleJson(title));
            }
        }
        JsonObject reply = new JsonObject();
        page(reply, "titles", titles, request);
        return reply;
    }

    private boolean hasPurchases(Owner owner, JsonObject title)
    {
        for (JsonObject issue : _catalogue.issuesOfTitle(title))
        {
            if (owner.issues.contains(Json.str(issue, "id")))
            {
                return true;
            }
        }
        for (JsonObject product : _catalogue.productsOfTitle(title))
        {
            if (owner.isSubscribed(Json.str(product, "productId"), now()))
            {
                return true;
            }
        }
        return false;
    }

    // endregion

    // region notifications

    private JsonObject notification(String uid, String service, JsonObject request) throws ServiceError
    {
        JsonObject subscription = _notifications.get(uid);
        if (!"subscribe".equals(service) && subscription == null)
        {
            throw new ServiceError(ServiceError.BAD_PARAMETER, "This device is not subscribed to notifications");
        }
        switch (service)
        {
            case "subscribe":
                subscription = new JsonObject();
                subscription.addProperty("pushToken", required(request, "pushToken", "deviceToken", "notificationToken", "registrationId", "endpoint"));
                subscription.add("channels", Json.array(Json.strings(request, "channels", "notificationChannels")));
                _notifications.put(uid, subscription);
                break;
            case "update_location":
                subscription.addProperty("latitude", Json.number(request, Double.NaN, "latitude", "lat"));
                subscription.addProperty("longitude", Json.number(request, Double.NaN, "longitude", "lon", "lng"));
                break;
            case "update_channel":
                subscription.add("channels", Json.array(Json.strings(request, "channels", "notificationChannels")));
                break;
            default:
                _notifications.remove(uid);
                return new JsonObject();
        }
        return subscription.deepCopy();
    }

    // endregion

    // region purchases

    /**
     * Checks a store receipt (the purchase JSON the store signed) against the sku and records it.
     */
    private void checkReceipt(JsonObject request, String sku, Owner owner, boolean restore) throws ServiceError
    {
        String receiptText = Json.str(request, "receipt");
        String signature = Json.str(request, "signature");
        if (receiptText == null || receiptText.isEmpty() || signature == null || signature.isEmpty())
        {
            throw new ServiceError(ServiceError.BAD_PARAMETER, "A receipt and its signature are required");
        }
        JsonObject receipt;
        try
        {
            receipt = JsonParser.parseString(receiptText).getAsJsonObject();
        }
        catch (RuntimeException e)
        {
            throw new ServiceError(ServiceError.MANIFEST_MISMATCH, "Unreadable receipt");
        }
        String packageName = Json.str(receipt, "packageName");
        if ((sku != null && !sku.equals(Json.str(receipt, "productId", "sku")))
                || (packageName != null && !packageName.equals(_catalogue.getBundleId())))
        {
            throw new ServiceError(ServiceError.MANIFEST_MISMATCH, "The receipt is for another product");
        }
        String receiptId = Json.str(receipt, "orderId", "purchaseToken");
        receiptId = receiptId != null ? receiptId : Json.md5(receiptText);
        String user = _receipts.get(receiptId);
        if (user != null && !(restore && user.equals(owner.id)))
        {
            throw new ServiceError(ServiceError.RECEIPT_ALREADY_USED, "Receipt already used");
        }
        _receipts.put(receiptId, owner.id);
    }

    private JsonObject addIssue(Owner owner, JsonObject request) throws ServiceError
    {
        JsonObject issue = issue(request);
        String id = Json.str(issue, "id");
        if (!owner.issues.contains(id))
        {
            if (!"readyForSale".equals(_catalogue.availability(issue)))
            {
                throw new ServiceError(ServiceError.ADD_ISSUE_NO_PRODUCT_FOUND, "Issue " + id + " is not for sale");
            }
            if (!_catalogue.isFree(issue))
            {
                checkReceipt(request, _catalogue.issueSku(issue), owner, false);
            }
            owner.issues.add(id);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("issueId", id);
        return reply;
    }

    private JsonObject selectIssue(Owner owner, JsonObject request) throws ServiceError
    {
        JsonObject issue = issue(request);
        if (!_catalogue.isCoveredBySubscription(issue, owner))
        {
            throw new ServiceError(ServiceError.ADD_ISSUE_NO_PRODUCT_FOUND, "No subscription covers issue " + Json.str(issue, "id"));
        }
        owner.issues.add(Json.str(issue, "id"));
        JsonObject reply = new JsonObject();
        reply.addProperty("issueId", Json.str(issue, "id"));
        reply.addProperty("acquiredFromSubscription", true);
        return reply;
    }

    private JsonObject purchasedIssues(Owner owner, JsonObject request)
    {
        List<String> titleIds = Json.strings(request, "titleIds", "titleId");
        for (JsonObject filter : Json.objects(request, "filter"))
        {
            titleIds.addAll(Json.strings(filter, "titleIds", "titleId"));
        }
        List<JsonObject> purchased = new ArrayList<>();
        for (JsonObject issue : issuesWithIds(owner.issues))
        {
            if (titleIds.isEmpty() || titleIds.contains(Json.str(issue, "titleId")))
            {
                purchased.add(issue);
            }
        }
        boolean ascending = Json.bool(request, "orderAsc");
        purchased.sort((a, b) -> (ascending ? 1 : -1) * Long.compare(Catalogue.publicationDate(a), Catalogue.publicationDate(b)));
        JsonObject reply = new JsonObject();
        page(reply, "issues", issues(owner, purchased), request);
        return reply;
    }

    /** The owner's active subscriptions, of one title or of all. */
    private JsonObject subscriptions(Owner owner, JsonObject title)
    {
        List<JsonObject> products = new ArrayList<>();
        for (JsonObject product : _catalogue.list("products"))
        {
            String productId = Json.str(product, "productId");
            boolean ofTitle = title == null || Json.str(title, "id").equals(Json.str(product, "titleId"));
            if (ofTitle && owner.isSubscribed(productId, now()))
            {
                JsonObject json = _catalogue.productJson(product);
                json.addProperty("endDate", owner.subscriptions.get(productId));
                products.add(json);
            }
        }
        JsonObject reply = new JsonObject();
        page(reply, "products", products, new JsonObject());
        return reply;
    }

    private JsonObject subscribe(Owner owner, JsonObject request) throws ServiceError
    {
        JsonObject product = _catalogue.product(required(request, "productId", "sku"));
        if (product == null || !"SUBSCRIPTION".equals(Json.str(product, "type")))
        {
            throw new ServiceError(ServiceError.ADD_ISSUE_NO_PRODUCT_FOUND, "No such subscription");
        }
        checkReceipt(request, Json.str(product, "sku"), owner, false);
        grantSubscription(owner, product);
        return subscriptions(owner, _catalogue.title(Json.str(product, "titleId")));
    }

    private void grantSubscription(Owner owner, JsonObject product)
    {
        String productId = Json.str(product, "productId");
        long start = Math.max(now(), owner.subscriptions.getOrDefault(productId, 0L));
        owner.subscriptions.put(productId, start + Json.integer(product, 30, "duration") * DAY);
    }

    private JsonObject restore(Owner owner, JsonObject request) throws ServiceError
    {
        String receiptText = Json.str(request, "receipt");
        String sku;
        try
        {
            sku = Json.str(JsonParser.parseString(receiptText).getAsJsonObject(), "productId", "sku");
        }
        catch (RuntimeException e)
        {
            throw new ServiceError(ServiceError.MANIFEST_MISMATCH, "Unreadable receipt");
        }
        checkReceipt(request, sku, owner, true);
        JsonObject reply = new JsonObject();
        JsonArray issueIds = new JsonArray();
        JsonArray productIds = new JsonArray();
        JsonObject product = _catalogue.product(sku);
        JsonObject issue = null;
        for (JsonObject candidate : _catalogue.list("issues"))
        {
            issue = _catalogue.issueSku(candidate).equals(sku) ? candidate : issue;
        }
        if (product != null)
        {
            if (!owner.isSubscribed(Json.str(product, "productId"), now()))
            {
                grantSubscription(owner, product);
            }
            productIds.add(Json.str(product, "productId"));
        }
        else if (issue != null)
        {
            owner.issues.add(Json.str(issue, "id"));
            issueIds.add(Json.str(issue, "id"));
        }
        else
        {
            throw new ServiceError(ServiceError.MANIFEST_MISMATCH, "No product for sku " + sku);
        }
        reply.add("issueIds", issueIds);
        reply.add("productIds", productIds);
        return reply;
    }

    private JsonObject products(JsonObject request)
    {
        List<String> skus = Json.strings(request, "skus", "productsSku", "sku", "productIds");
        List<String> types = Json.strings(request, "types", "productTypes", "type");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject product : _catalogue.list("products"))
        {
            all.add(_catalogue.productJson(product));
        }
        for (JsonObject issue : _catalogue.list("issues"))
        {
            all.add(_catalogue.issueProductJson(issue));
        }
        List<JsonObject> products = new ArrayList<>();
        for (JsonObject product : all)
        {
            boolean skuMatches = skus.isEmpty() || skus.contains(Json.str(product, "sku")) || skus.contains(Json.str(product, "productId"));
            boolean typeMatches = types.isEmpty() || types.contains(Json.str(product, "type"));
            if (skuMatches && typeMatches)
            {
                products.add(product);
            }
        }
        JsonObject reply = new JsonObject();
        page(reply, "products", products, request);
        return reply;
    }

    private JsonObject redeem(Owner owner, JsonObject request) throws ServiceError
    {
        String code = required(request, "voucherCode", "code", "voucher");
        JsonObject voucher = _catalogue.find("vouchers", code.trim().toUpperCase(Locale.ROOT), "code");
        String endDate = Json.str(voucher, "endDate");
        if (voucher == null || (endDate != null && Catalogue.epochSeconds(endDate) + DAY <= now()))
        {
            throw new ServiceError(ServiceError.BAD_VOUCHER_CODE, "Unknown or expired voucher code");
        }
        String key = Json.str(voucher, "code");
        if (owner.vouchers.contains(key) || _voucherUses.getOrDefault(key, 0) >= Json.integer(voucher, 1, "maxUses"))
        {
            throw new ServiceError(ServiceError.VOUCHER_ALREADY_USED, "Voucher already used");
        }
        Set<String> issueIds = new LinkedHashSet<>(Json.strings(voucher, "issueIds"));
        int choose = Json.integer(voucher, 0, "choose");
        if (choose > 0)
        {
            List<String> chosen = Json.strings(request, "issueIds", "issues");
            if (chosen.isEmpty() || chosen.size() > choose)
            {
                throw new ServiceError(ServiceError.BAD_PARAMETER, "Choose up to " + choose + " issue(s)");
            }
            for (String id : chosen)
            {
                JsonObject issue = _catalogue.issue(id);
                if (issue == null || !Json.str(voucher, "titleId").equals(Json.str(issue, "titleId")))
                {
                    throw new ServiceError(ServiceError.BAD_PARAMETER, "Issue " + id + " is not offered by this voucher");
                }
            }
            issueIds.addAll(chosen);
        }
        JsonArray productIds = new JsonArray();
        JsonObject product = _catalogue.product(Json.str(voucher, "productId"));
        if (product != null)
        {
            grantSubscription(owner, product);
            productIds.add(Json.str(product, "productId"));
        }
        owner.issues.addAll(issueIds);
        owner.vouchers.add(key);
        _voucherUses.merge(key, 1, Integer::sum);
        JsonObject reply = new JsonObject();
        reply.add("issueIds", Json.array(issueIds));
        reply.add("productIds", productIds);
        return reply;
    }

    // endregion

    // region user data

    private JsonObject userData(Owner owner, String service, JsonObject request) throws ServiceError
    {
        String type = required(request, "type", "collection");
        Map<String, JsonObject> entries = owner.userData(type);
        JsonObject reply = new JsonObject();
        switch (service)
        {
            case "add":
                List<JsonObject> added = Json.objects(request, "data", "userData", "items", "values");
                if (added.isEmpty())
                {
                    throw new ServiceError(ServiceError.BAD_PARAMETER, "Nothing to add");
                }
                for (JsonObject item : added)
                {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("type", type);
                    entry.addProperty("key", required(item, "key", "id"));
                    entry.addProperty("value", Json.str(item, "value", "metadata", "data"));
                    entry.addProperty("timestamp", (long) Json.number(item, now(), "timestamp", "date", "time"));
                    entries.put(Json.str(entry, "key"), entry);
                }
                return reply;
            case "remove":
                entries.keySet().removeAll(Json.strings(request, "keys", "key"));
                return reply;
            case "get":
                List<JsonObject> found = new ArrayList<>();
                for (String key : Json.strings(request, "keys", "key"))
                {
                    if (entries.containsKey(key))
                    {
                        found.add(entries.get(key).deepCopy());
                    }
                }
                page(reply, "userData", found, new JsonObject());
                return reply;
            default:
                long since = (long) Json.number(request, 0, "since", "timestamp");
                List<JsonObject> all = new ArrayList<>();
                for (JsonObject entry : entries.values())
                {
                    if (entry.get("timestamp").getAsLong() >= since)
                    {
                        all.add(entry.deepCopy());
                    }
                }
                page(reply, "userData", all, request);
                return reply;
        }
    }

    // endregion

    // region search

    private static String text(JsonObject object, String... keys)
    {
        StringBuilder sb = new StringBuilder();
        for (String key : keys)
        {
            sb.append(' ').append(String.join(" ", Json.strings(object, key)));
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    private String issueText(JsonObject issue)
    {
        return text(issue, "name", "description", "number", "headlines", "keywords")
                + text(_catalogue.title(Json.str(issue, "titleId")), "name");
    }

    private static boolean matchesAll(String text, List<String> tokens)
    {
        for (String token : tokens)
        {
            if (!text.contains(token.toLowerCase(Locale.ROOT)))
            {
                return false;
            }
        }
        return true;
    }

    private JsonObject search(Owner owner, JsonObject request)
    {
        List<String> tokens = Json.strings(request, "tokens");
        List<String> entities = Json.strings(request, "entities");
        List<JsonObject> issues = new ArrayList<>();
        List<JsonObject> titles = new ArrayList<>();
        List<JsonObject> categories = new ArrayList<>();
        for (JsonObject issue : _catalogue.list("issues"))
        {
            if (entities.contains("issue") && matchesAll(issueText(issue), tokens))
            {
                issues.add(issue);
            }
        }
        for (JsonObject title : _catalogue.list("titles"))
        {
            if (entities.contains("title") && matchesAll(text(title, "name", "description", "publisher"), tokens))
            {
                titles.add(titleJson(title));
            }
        }
        for (JsonObject category : _catalogue.list("categories"))
        {
            if (entities.contains("category") && matchesAll(text(category, "name", "description"), tokens))
            {
                categories.add(category);
            }
        }
        JsonObject reply = new JsonObject();
        page(reply, "issues", issues(owner, issues), new JsonObject());
        reply.add("titles", new JsonArray());
        titles.forEach(reply.getAsJsonArray("titles")::add);
        reply.add("categories", new JsonArray());
        categories(categories).forEach(reply.getAsJsonArray("categories")::add);
        return reply;
    }

    /**
     * The search engine's JSON answers (the search URL of the certificate).
     *
     * @param path  the path below the search root, e.g. "/issues/simple/_search"
     * @param token the session token of the query string
     * @param body  the posted JSON (empty for the GET of the fields)
     * @return the answer, or null for an unknown path
     * @throws ServiceError NO_SESSION without a live session
     */
    synchronized JsonElement searchEngine(String path, String token, JsonObject body) throws ServiceError
    {
        if (token == null || !_sessions.containsKey(token))
        {
            throw new ServiceError(ServiceError.NO_SESSION, "No session open for this token");
        }
        if (path.endsWith("/fields"))
        {
            List<String> fields = new ArrayList<>();
            for (String field : path.startsWith("/issues") ? new String[] { "name", "description", "series", "number", "keywords", "publisher" }
                    : new String[] { "name", "description", "publisher" })
            {
                fields.add(field);
            }
            return Json.array(fields);
        }
        long started = System.currentTimeMillis();
        List<JsonObject> documents = new ArrayList<>();
        if (path.startsWith("/titles/"))
        {
            for (JsonObject title : _catalogue.list("titles"))
            {
                documents.add(titleDocument(title));
            }
        }
        else if (path.startsWith("/issues/"))
        {
            for (JsonObject issue : _catalogue.list("issues"))
            {
                documents.add(issueDocument(issue));
            }
        }
        else
        {
            return null;
        }
        List<JsonObject> hits = new ArrayList<>();
        JsonObject position = body.has("position") ? body.getAsJsonObject("position") : null;
        for (JsonObject document : documents)
        {
            double score = fieldScore(document, body);
            String content = Json.str(body, "content");
            if (content != null)
            {
                score = matchesAll(text(document, "name", "description", "keywords", "series"), Arrays.asList(content.split("\\s+"))) ? 1 : 0;
            }
            double distance = distanceKm(position, document);
            if (path.contains("/geo/radius/"))
            {
                score = distance <= radiusKm(Json.str(body, "radius")) ? score : 0;
            }
            else if (path.contains("/geo/box/"))
            {
                score = inBox(body.getAsJsonObject("box"), document) ? score : 0;
            }
            if (score > 0 && path.contains("/geo/"))
            {
                score = Double.isNaN(distance) ? 0 : score / (1.0 + distance);
            }
            if (score > 0)
            {
                JsonObject hit = new JsonObject();
                hit.addProperty("score", score);
                hit.add("document", document);
                hits.add(hit);
            }
        }
        hits.sort((a, b) -> Double.compare(b.get("score").getAsDouble(), a.get("score").getAsDouble()));
        int from = Math.min(hits.size(), Math.max(0, Json.integer(body, 0, "from")));
        int size = Json.integer(body, 10, "size");
        JsonObject answer = new JsonObject();
        answer.addProperty("timed_out", false);
        answer.addProperty("total_hits", hits.size());
        answer.addProperty("max_score", hits.isEmpty() ? 0 : hits.get(0).get("score").getAsDouble());
        answer.addProperty("took", System.currentTimeMillis() - started);
        JsonArray page = new JsonArray();
        for (JsonObject hit : hits.subList(from, Math.min(hits.size(), from + Math.max(0, size))))
        {
            page.add(hit);
        }
        answer.add("hits", page);
        return answer;
    }

    /** The number of query fields a document matches (1 when the query names none). */
    private static double fieldScore(JsonObject document, JsonObject body)
    {
        List<JsonObject> fields = Json.objects(body, "fields");
        if (fields.isEmpty())
        {
            return 1;
        }
        double score = 0;
        for (JsonObject field : fields)
        {
            String value = Json.str(field, "value", "values", "query", "text", "term");
            String name = Json.str(field, "field", "name", "key");
            String haystack = name != null && document.has(name) ? text(document, name)
                    : text(document, "name", "description", "series", "keywords", "publisher", "authors");
            if (value != null && matchesAll(haystack, Arrays.asList(value.toLowerCase(Locale.ROOT).split("\\s+"))))
            {
                score++;
            }
        }
        return score;
    }

    private static double distanceKm(JsonObject position, JsonObject document)
    {
        JsonObject geoloc = document.has("geoloc") ? document.getAsJsonObject("geoloc") : null;
        if (position == null || geoloc == null)
        {
            return Double.NaN;
        }
        double lat1 = Math.toRadians(Json.number(position, 0, "latitude", "lat"));
        double lat2 = Math.toRadians(Json.number(geoloc, 0, "lat"));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(Json.number(geoloc, 0, "lon") - Json.number(position, 0, "longitude", "lon"));
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double radiusKm(String radius)
    {
        if (radius == null)
        {
            return 0;
        }
        boolean metres = radius.endsWith("m") && !radius.endsWith("km");
        double value = Double.parseDouble(radius.replaceAll("[a-z]", ""));
        return metres ? value / 1000.0 : value;
    }

    private static boolean inBox(JsonObject box, JsonObject document)
    {
        JsonObject geoloc = document.has("geoloc") ? document.getAsJsonObject("geoloc") : null;
        if (box == null || geoloc == null)
        {
            return false;
        }
        JsonObject topLeft = box.getAsJsonObject("topLeft");
        JsonObject bottomRight = box.getAsJsonObject("bottomRight");
        double lat = Json.number(geoloc, 0, "lat");
        double lon = Json.number(geoloc, 0, "lon");
        return lat <= Json.number(topLeft, 0, "latitude") && lat >= Json.number(bottomRight, 0, "latitude")
                && lon >= Json.number(topLeft, 0, "longitude") && lon <= Json.number(bottomRight, 0, "longitude");
    }

    private JsonObject issueDocument(JsonObject issue)
    {
        JsonObject title = _catalogue.title(Json.str(issue, "titleId"));
        JsonObject document = new JsonObject();
        document.addProperty("id", Json.str(issue, "id"));
        document.addProperty("name", Json.str(issue, "name"));
        document.addProperty("series", Json.str(title, "name"));
        document.addProperty("credits", "");
        document.addProperty("type", "issue");
        document.addProperty("kind", "MAGAZINE");
        document.addProperty("version", Json.integer(issue, 1, "version"));
        document.addProperty("publisher", Json.str(title, "publisher"));
        document.addProperty("authors", Json.str(title, "publisher"));
        document.addProperty("icon_id", Json.integer(title, -1, "id"));
        document.addProperty("description", Json.str(issue, "description"));
        document.addProperty("publication_date", Catalogue.publicationDate(issue));
        document.add("cover_id", Json.array(Collections.singletonList("cover-" + Json.str(issue, "id"))));
        if (issue.has("geoloc"))
        {
            document.add("geoloc", issue.get("geoloc").deepCopy());
        }
        document.add("keywords", Json.array(Json.strings(issue, "keywords")));
        return document;
    }

    private JsonObject titleDocument(JsonObject title)
    {
        List<JsonObject> issues = _catalogue.issuesOfTitle(title);
        JsonObject document = new JsonObject();
        document.addProperty("id", Json.str(title, "id"));
        document.addProperty("name", Json.str(title, "name"));
        document.addProperty("series", Json.str(title, "name"));
        document.addProperty("type", "title");
        document.addProperty("publisher", Json.str(title, "publisher"));
        document.addProperty("icon_id", Json.integer(title, -1, "id"));
        document.addProperty("description", Json.str(title, "description"));
        document.addProperty("publication_date", issues.isEmpty() ? 0 : Catalogue.publicationDate(issues.get(0)));
        document.add("cover_id", Json.array(Collections.singletonList("icon-" + Json.str(title, "id"))));
        document.add("keywords", Json.array(Json.strings(title, "categoryIds")));
        return document;
    }

    // endregion
}
