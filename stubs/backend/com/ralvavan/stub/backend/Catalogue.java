/*
 * Stand-in for the publisher's backend (part of PublisherBackend): its catalogue, read from a JSON data file
 * (stubs/backend/catalogue.json), with the lookups the services need and the JSON the app parses for each
 * object (issues, sources, titles, products, categories, store models, featured items).
 */
package com.ralvavan.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The catalogue data and the JSON views of its objects.
 */
final class Catalogue
{
    private final JsonObject _data;

    Catalogue(File file) throws IOException
    {
        _data = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    JsonObject getApplication()
    {
        return _data.getAsJsonObject("application");
    }

    String getBundleId()
    {
        return Json.str(getApplication(), "bundleId");
    }

    List<JsonObject> list(String name)
    {
        List<JsonObject> result = new ArrayList<>();
        JsonArray array = _data.has(name) ? _data.getAsJsonArray(name) : new JsonArray();
        for (JsonElement element : array)
        {
            result.add(element.getAsJsonObject());
        }
        return result;
    }

    /**
     * @return the object of the list whose one of the given keys equals the value, or null
     */
    JsonObject find(String name, String value, String... keys)
    {
        if (value == null)
        {
            return null;
        }
        for (JsonObject object : list(name))
        {
            for (String key : keys)
            {
                if (value.equals(Json.str(object, key)))
                {
                    return object;
                }
            }
        }
        return null;
    }

    JsonObject issue(String id)
    {
        return find("issues", id, "id");
    }

    /** A title by its id or its bundle id. */
    JsonObject title(String idOrBundleId)
    {
        return find("titles", idOrBundleId, "id", "bundleId");
    }

    JsonObject category(String id)
    {
        return find("categories", id, "id");
    }

    JsonObject product(String idOrSku)
    {
        return find("products", idOrSku, "productId", "sku");
    }

    /** The issues of a title, newest first. */
    List<JsonObject> issuesOfTitle(JsonObject title)
    {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject issue : list("issues"))
        {
            if (Json.str(title, "id").equals(Json.str(issue, "titleId")))
            {
                result.add(issue);
            }
        }
        result.sort((a, b) -> Long.compare(publicationDate(b), publicationDate(a)));
        return result;
    }

    /** The issue sku: the catalogue's, else bundle id + ".issue" + id. */
    String issueSku(JsonObject issue)
    {
        String sku = Json.str(issue, "sku");
        return sku != null ? sku : Json.str(title(Json.str(issue, "titleId")), "bundleId") + ".issue" + Json.str(issue, "id");
    }

    /** True when the issue can be acquired through a subscription of its title that the owner holds now. */
    boolean isCoveredBySubscription(JsonObject issue, Owner owner)
    {
        boolean subscribed = false;
        for (JsonObject product : productsOfTitle(title(Json.str(issue, "titleId"))))
        {
            subscribed |= owner.isSubscribed(Json.str(product, "productId"), BackendServices.now());
        }
        return subscribed && Json.bool(issue, "acquirableViaSubscription");
    }

    boolean isFree(JsonObject issue)
    {
        return Json.bool(issue, "free");
    }

    String availability(JsonObject issue)
    {
        String availability = Json.str(issue, "availability");
        return availability == null ? "readyForSale" : availability;
    }

    static long publicationDate(JsonObject object)
    {
        return epochSeconds(Json.str(object, "publicationDate"));
    }

    static long epochSeconds(String isoDate)
    {
        return isoDate == null ? 0L : LocalDate.parse(isoDate).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
    }

    /** The colour of the catalogue object an image id names ("cover-1001", "icon-100", "category-cat-news" ...). */
    String imageColour(String imageId)
    {
        int dash = imageId.indexOf('-');
        if (dash < 0)
        {
            return null;
        }
        String kind = imageId.substring(0, dash);
        String id = imageId.substring(dash + 1);
        JsonObject object;
        switch (kind)
        {
            case "cover":
            case "thumb":
            case "summary":
                object = issue(id);
                break;
            case "preview":
                object = issue(id.replaceAll("-\\d+$", ""));
                break;
            case "icon":
                object = title(id);
                break;
            case "category":
            case "header":
                object = category(id);
                break;
            case "featured":
                object = find("featuredItems", id, "id");
                break;
            default:
                object = null;
        }
        return object == null ? null : Json.str(object, "color");
    }

    // region JSON views

    /**
     * @param owner    whose rights decide acquired / inAppLibrary and the content source urls
     * @param baseUrl  the server's base url, for the source urls
     */
    JsonObject issueJson(JsonObject issue, Owner owner, String baseUrl, SourceUrls urls)
    {
        String id = Json.str(issue, "id");
        JsonObject title = title(Json.str(issue, "titleId"));
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", Json.str(issue, "name"));
        json.addProperty("description", Json.str(issue, "description"));
        json.addProperty("version", Json.integer(issue, 1, "version"));
        json.addProperty("typeId", "MAGAZINE");
        json.addProperty("sku", issueSku(issue));
        json.addProperty("titleBundleId", Json.str(title, "id"));
        json.addProperty("titleId", Json.str(title, "id"));
        json.addProperty("titleName", Json.str(title, "name"));
        json.addProperty("number", Json.str(issue, "number"));
        json.addProperty("test", false);
        json.addProperty("acquired", owner.issues.contains(id));
        json.addProperty("inAppLibrary", owner.library.contains(id));
        json.addProperty("acquirableViaSubsciption", isCoveredBySubscription(issue, owner));
        json.addProperty("restrictedAccess", Json.bool(issue, "requireAuthentication"));
        json.addProperty("availability", availability(issue));
        json.addProperty("publicationDate", publicationDate(issue));
        json.addProperty("endDate", epochSeconds(Json.str(issue, "endDate")));
        json.add("headlines", Json.array(Json.strings(issue, "headlines")));

        JsonObject metadata = new JsonObject();
        metadata.addProperty("periodicity", Json.str(title, "periodicity"));
        metadata.addProperty("requireAuthentication", Json.bool(issue, "requireAuthentication"));
        metadata.addProperty("free", isFree(issue));
        metadata.addProperty("price", Json.str(issue, "price"));
        metadata.addProperty("pages", Json.integer(issue, 1, "pages"));
        json.add("metadata", metadata);

        JsonObject resources = new JsonObject();
        resources.addProperty("coverId", "cover-" + id);
        resources.addProperty("thumbnailId", "thumb-" + id);
        resources.addProperty("summaryId", "summary-" + id);
        List<String> previews = new ArrayList<>();
        JsonArray sources = new JsonArray();
        for (JsonObject source : Json.objects(issue, "sources"))
        {
            if ("PREVIEW".equals(Json.str(source, "type")))
            {
                for (int page = 1; page <= 2; page++)
                {
                    previews.add("preview-" + id + "-" + page);
                }
            }
            sources.add(sourceJson(issue, source, owner, baseUrl, urls));
        }
        resources.add("previewIds", Json.array(previews));
        json.add("resources", resources);
        json.add("sources", sources);
        return json;
    }

    /** A source; a CONTENT source gets its url only when the owner holds the issue. */
    JsonObject sourceJson(JsonObject issue, JsonObject source, Owner owner, String baseUrl, SourceUrls urls)
    {
        String issueId = Json.str(issue, "id");
        String sourceId = Json.str(source, "id");
        int parts = Json.integer(source, 1, "parts");
        boolean readable = !"CONTENT".equals(Json.str(source, "type")) || owner.issues.contains(issueId);
        String url = readable ? urls.url(baseUrl, owner, issueId, sourceId, 0) : "";
        byte[] file = sourceFile(issue, source, 0);

        JsonObject json = new JsonObject();
        json.addProperty("id", sourceId);
        json.addProperty("issueId", issueId);
        json.addProperty("type", Json.str(source, "type"));
        json.addProperty("format", Json.str(source, "format"));
        json.addProperty("kind", parts > 1 ? "MULTI_PART" : "SINGLE_PART");
        json.addProperty("version", Json.integer(issue, 1, "version"));
        json.addProperty("size", file.length);
        json.addProperty("hash", Json.md5(file));
        json.addProperty("url", url);
        JsonArray partList = new JsonArray();
        for (int part = 1; parts > 1 && part <= parts; part++)
        {
            JsonObject partJson = new JsonObject();
            partJson.addProperty("index", part);
            partJson.addProperty("name", sourceId + "-" + part + ".zip");
            partJson.addProperty("url", readable ? urls.url(baseUrl, owner, issueId, sourceId, part) : "");
            partJson.addProperty("size", sourceFile(issue, source, part).length);
            partList.add(partJson);
        }
        json.add("parts", partList);
        return json;
    }

    /**
     * The file a source download answers (the reader's ZIP, see IssueArchive), computed from the catalogue;
     * part 0 is the whole source. A PREVIEW source holds 2 pages.
     */
    byte[] sourceFile(JsonObject issue, JsonObject source, int part)
    {
        int pages = "PREVIEW".equals(Json.str(source, "type")) ? 2 : Json.integer(issue, 1, "pages");
        int parts = Math.min(pages, Json.integer(source, 1, "parts"));
        return IssueArchive.build(Json.str(title(Json.str(issue, "titleId")), "name"), Json.str(issue, "name"),
                Json.strings(issue, "headlines"), pages, parts, part, PlaceholderPng.parseColour(Json.str(issue, "color")),
                publicationDate(issue) * 1000L);
    }

    JsonObject titleJson(JsonObject title, List<JsonObject> products)
    {
        List<JsonObject> issues = issuesOfTitle(title);
        JsonObject json = new JsonObject();
        json.addProperty("id", Json.str(title, "id"));
        json.addProperty("bundleId", Json.str(title, "bundleId"));
        json.addProperty("name", Json.str(title, "name"));
        json.addProperty("description", Json.str(title, "description"));
        json.addProperty("publisher", Json.str(title, "publisher"));
        json.add("categoryIds", Json.array(Json.strings(title, "categoryIds")));
        JsonObject metadata = new JsonObject();
        metadata.addProperty("periodicity", Json.str(title, "periodicity"));
        json.add("metadata", metadata);
        JsonObject resources = new JsonObject();
        resources.addProperty("iconId", "icon-" + Json.str(title, "id"));
        resources.add("headerImagesIds", Json.array(Collections.singletonList("icon-" + Json.str(title, "id"))));
        json.add("resources", resources);
        json.addProperty("issuesCount", issues.size());
        json.addProperty("latestIssueId", issues.isEmpty() ? null : Json.str(issues.get(0), "id"));
        json.addProperty("favorite", false);
        JsonArray productList = new JsonArray();
        for (JsonObject product : products)
        {
            productList.add(productJson(product));
        }
        json.add("products", productList);
        return json;
    }

    /** The subscription products of a title. */
    List<JsonObject> productsOfTitle(JsonObject title)
    {
        List<JsonObject> result = new ArrayList<>();
        for (String productId : Json.strings(title, "productIds"))
        {
            JsonObject product = product(productId);
            if (product != null)
            {
                result.add(product);
            }
        }
        return result;
    }

    JsonObject productJson(JsonObject product)
    {
        JsonObject title = title(Json.str(product, "titleId"));
        JsonObject json = new JsonObject();
        json.addProperty("productId", Json.str(product, "productId"));
        json.addProperty("sku", Json.str(product, "sku"));
        json.addProperty("type", Json.str(product, "type"));
        json.addProperty("kind", Json.str(product, "kind"));
        json.addProperty("label", Json.str(product, "label"));
        json.addProperty("subscriptionInterval", Json.str(product, "subscriptionInterval"));
        json.addProperty("titleId", Json.str(title, "id"));
        json.add("titleIds", Json.array(Collections.singletonList(Json.str(title, "id"))));
        json.addProperty("titleBundleId", Json.str(title, "bundleId"));
        json.addProperty("duration", Json.integer(product, 0, "duration"));
        json.addProperty("price", Json.str(product, "price"));
        json.add("subscriptionProducts", new JsonArray());
        return json;
    }

    /** The product an issue is sold as (type ISSUE, sku of the issue). */
    JsonObject issueProductJson(JsonObject issue)
    {
        JsonObject title = title(Json.str(issue, "titleId"));
        JsonObject json = new JsonObject();
        json.addProperty("productId", "issue-" + Json.str(issue, "id"));
        json.addProperty("sku", issueSku(issue));
        json.addProperty("type", "ISSUE");
        json.addProperty("kind", "consumable");
        json.addProperty("label", Json.str(issue, "name"));
        json.addProperty("titleId", Json.str(title, "id"));
        json.addProperty("titleBundleId", Json.str(title, "bundleId"));
        json.addProperty("issueId", Json.str(issue, "id"));
        json.addProperty("price", isFree(issue) ? "0" : Json.str(issue, "price"));
        json.add("subscriptionProducts", new JsonArray());
        return json;
    }

    /** The navigation menu's category ids: the catalogue's "navigationMenu", else the root categories. */
    List<String> menuIds()
    {
        List<String> ids = Json.strings(_data, "navigationMenu");
        for (JsonObject category : ids.isEmpty() ? list("categories") : new ArrayList<JsonObject>())
        {
            if (Json.str(category, "parentId") == null)
            {
                ids.add(Json.str(category, "id"));
            }
        }
        return ids;
    }

    List<JsonObject> subcategories(String parentId)
    {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject category : list("categories"))
        {
            if (parentId.equals(Json.str(category, "parentId")))
            {
                result.add(category);
            }
        }
        return result;
    }

    List<JsonObject> titlesInCategory(String categoryId)
    {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject title : list("titles"))
        {
            if (Json.strings(title, "categoryIds").contains(categoryId))
            {
                result.add(title);
            }
        }
        return result;
    }

    List<JsonObject> issuesInCategory(String categoryId)
    {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject issue : list("issues"))
        {
            if (Json.strings(issue, "categoryIds").contains(categoryId))
            {
                result.add(issue);
            }
        }
        result.sort((a, b) -> Long.compare(publicationDate(b), publicationDate(a)));
        return result;
    }

    JsonObject categoryJson(JsonObject category)
    {
        String id = Json.str(category, "id");
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("categoryId", id);
        json.addProperty("name", Json.str(category, "name"));
        json.addProperty("description", Json.str(category, "description"));
        json.addProperty("headerText", Json.str(category, "headerText"));
        json.addProperty("parentId", Json.str(category, "parentId"));
        json.addProperty("typeOfItems", Json.str(category, "typeOfItems"));
        json.add("headerImagesIds", Json.array(Collections.singletonList("header-" + id)));
        json.add("imagesIds", Json.array(Collections.singletonList("category-" + id)));
        int subcategories = subcategories(id).size();
        json.addProperty("subcategoriesCount", subcategories);
        json.addProperty("itemsCount", subcategories + titlesInCategory(id).size() + issuesInCategory(id).size());
        json.add("metadata", new JsonObject());
        return json;
    }

    /** A featured item: an image one shows the image "featured-&lt;id&gt;", a web one its page (a path of this server). */
    JsonObject featuredItemJson(JsonObject item, String baseUrl)
    {
        String imageId = "featured-" + Json.str(item, "id");
        String mediaSrc = Json.str(item, "mediaSrc");
        JsonObject json = new JsonObject();
        json.addProperty("id", Json.str(item, "id"));
        json.addProperty("name", Json.str(item, "name"));
        json.addProperty("mediaType", item.has("mediaType") ? Json.str(item, "mediaType") : "image");
        json.addProperty("mediaSrc", mediaSrc == null ? imageId : mediaSrc.startsWith("/") ? baseUrl + mediaSrc : mediaSrc);
        json.addProperty("linkType", Json.str(item, "linkType"));
        json.addProperty("linkSource", Json.str(item, "linkSource"));
        json.add("backgroundImages", Json.array(Collections.singletonList(imageId)));
        json.add("parallaxedElementIds", Json.array(Collections.singletonList(imageId)));
        json.add("parallaxedBackgroundIds", new JsonArray());
        json.addProperty("parallaxedElementHtml", "");
        return json;
    }

    /** A store model: an element reference that is a path of this server (a web banner's page) gets its url. */
    JsonObject storeModelJson(JsonObject model, boolean hasLocalisations, String baseUrl)
    {
        JsonObject json = new JsonObject();
        json.addProperty("id", Json.str(model, "id"));
        json.addProperty("key", Json.str(model, "key"));
        json.addProperty("displayName", Json.str(model, "displayName"));
        json.addProperty("default", Json.bool(model, "default"));
        json.addProperty("locale", Json.str(model, "locale"));
        json.addProperty("hasLocalisationsSwitch", hasLocalisations);
        json.add("elements", model.getAsJsonArray("elements").deepCopy());
        for (JsonElement element : json.getAsJsonArray("elements"))
        {
            String reference = Json.str(element.getAsJsonObject(), "reference");
            if (reference != null && reference.startsWith("/"))
            {
                element.getAsJsonObject().addProperty("reference", baseUrl + reference);
            }
        }
        return json;
    }

    // endregion

    /**
     * Builds the url of a source download (one per owner, issue and source).
     */
    interface SourceUrls
    {
        String url(String baseUrl, Owner owner, String issueId, String sourceId, int part);
    }
}
