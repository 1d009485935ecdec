/*
 * Parses deep link Uris by path segments, treating a key segment as followed by its value segment,
 * and splits off any query string. getTarget picks the screen from the lowercased host, and an
 * issue host is turned into reader or buy by a marker segment. The other key methods return fixed
 * key names, and getLocationFromUrl combines segment values into a reader location string.
 */
package com.ralvavan.storekit.util.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class DeepLinkUrlParser implements DeeplinkUrlStrategy {

    @Override
    public String getTarget(Uri uri) {
        String host = null;
        String target = null;

        if (uri != null) {
            host = uri.getHost();
        }
        // Only the issue host is rewritten; any other non-empty host comes back lowercased, and a
        // null or empty host gives null.
        if (host != null && !TextUtils.isEmpty(host)) {
            String hostKey = null;
            target = host.toLowerCase();
            switch (target) {
                case "issue":
                    // an issue link may point to the reader or to the purchase screen
                    if (hasParamFromUrl("read", uri)) {
                        hostKey = "reader";
                    } else if (hasParamFromUrl("buy", uri)) {
                        hostKey = "buy";
                    } else {
                        hostKey = target;
                    }
                    target = hostKey;
                    break;
            }
        }
        return target;
    }

    @Override
    public boolean setDetailIntentParamFromLink(Intent intentToStart, Uri uri, String deeplinkParamKey) {
        String itemID = getIntentParamFromUrl(deeplinkParamKey, uri);
        boolean intentFilled = false;

        // A missing id throws nothing: it only prints a stack trace, leaves the intent unchanged
        // and returns false, so callers drop the intent.
        if (TextUtils.isEmpty(itemID)) {
            new RuntimeException("Query parameter " + deeplinkParamKey + " not found").printStackTrace();
        } else {
            intentToStart.putExtra("EXTRA_ITEM_ID", itemID);
            intentFilled = true;
        }
        return intentFilled;
    }

    @Override
    public String getIntentParamFromUrl(String param, Uri uri) {
        String value = null;
        if (param == null || uri == null) {
            return value;
        }
        String uriString = uri.toString();
        // The whole string is split, scheme and host included, so the host segment can match a key
        // too; the first exact match wins.
        String[] segments = uriString.split("/");

        int index = -1;

        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            if (param.equals(segment)) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return value;
        }
        if (index + 1 >= segments.length) {
            return value;
        }
        // A next segment starting with "?" means the key was the last path segment, followed only
        // by a query, so there is no value.
        if (segments[index + 1].startsWith("?")) {
            return value;
        }
        value = segments[index + 1];
        if (value.contains("?")) {
            value = value.split("\\?")[0];
        }
        return value;
    }

    @Override
    public boolean hasParamFromUrl(String param, Uri uri) {
        if (param == null || uri == null) {
            return false;
        }
        String uriString = uri.toString();
        String[] segments = uriString.split("/");

        for (String segment : segments) {
            // Each segment is compared with its query part removed, so a segment like buy?x=1
            // still counts as buy.
            if (param.equals(segment.split("\\?")[0])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getStoreModelIdKey() {
        return "storemodel";
    }

    @Override
    public String getStoreModelLanguageKey() {
        return "storemodelLanguage";
    }

    @Override
    public String getCategoryIdKey() {
        return "category";
    }

    @Override
    public String getTitleIdKey() {
        return "title";
    }

    @Override
    public String getIssueIdKey() {
        return "issue";
    }

    @Override
    public String getVoucherIdKey() {
        // With a null key, getIntentParamFromUrl returns null at once, so lookups with this key
        // find no value.
        return null;
    }

    @Override
    public String getProductIdKey() {
        return null;
    }

    @Override
    public String getLocationTypeKey() {
        return "locationType";
    }

    @Override
    public String getReaderIdKey() {
        return "readerId";
    }

    @Override
    public String getLocationFromUrl(int locationType, Uri uri) {
        String location = null;

        // An unlisted location type returns null, and type 0 yields null unless all three segments
        // are present.
        switch (locationType) {
            case 0:
                // page location is built as section/spread/page
                String section = getIntentParamFromUrl("section", uri);
                String spread = getIntentParamFromUrl("spread", uri);
                String page = getIntentParamFromUrl("page", uri);
                if (section != null && spread != null && page != null) {
                    location = section + "/" + spread + "/" + page;
                }
                break;
            case 1:
                location = getIntentParamFromUrl("anchor", uri);
                break;
            case 2:
                location = getIntentParamFromUrl("scene", uri);
                break;
            case 3:
                location = getIntentParamFromUrl("element", uri);
                break;
            case 4:
                location = getIntentParamFromUrl("article", uri);
                break;
        }
        return location;
    }
}
