package com.ralvavan.afdptemplatemodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Preferences of the kiosk template: the issues read last (per user when a user key is given),
 * the analytics option and the titles subscribed to the notifications.
 */
public class ModuleSharedPrefManager {

    public static final int LAST_READING_LIMIT = 10;

    protected static final String PREFERENCES_NAME = "ModuleSharedPrefManager";
    protected static final String LAST_READING_IDS_KEY = "lastReadingIds";
    protected static final String ANALYTICS_OPTION_KEY = "analyticsOption";
    protected static final String SUBSCRIBED_TITLES_KEY = "subscribedTitlesToNotifications";

    protected SharedPreferences _sharedPreferences;

    public ModuleSharedPrefManager(Context context) {
        this(context, null);
    }

    /**
     * @param context a context
     * @param userKey key of the user whose last readings are kept apart (the crypted mail), or null
     */
    public ModuleSharedPrefManager(Context context, String userKey) {
        String name = TextUtils.isEmpty(userKey) ? PREFERENCES_NAME : PREFERENCES_NAME + "_" + userKey;
        _sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Puts the issue first in the list of the issues read last
     *
     * @param issueId id of the issue opened in the reader
     */
    public void addLastReadingId(String issueId) {
        List<String> ids = getSortedLastReadingIds();
        ids.remove(issueId);
        ids.add(0, issueId);
        _sharedPreferences.edit().putString(LAST_READING_IDS_KEY, TextUtils.join(",", ids)).apply();
    }

    private List<String> getSortedLastReadingIds() {
        String stored = _sharedPreferences.getString(LAST_READING_IDS_KEY, "");
        List<String> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(stored)) {
            ids.addAll(Arrays.asList(stored.split(",")));
        }
        return ids;
    }

    /**
     * @return the ids of the issues read last, the most recent first, at most {@link #LAST_READING_LIMIT}
     */
    public List<String> getSortedLastReadingIdsWithLimit() {
        List<String> ids = getSortedLastReadingIds();
        return ids.size() > LAST_READING_LIMIT ? new ArrayList<>(ids.subList(0, LAST_READING_LIMIT)) : ids;
    }

    /**
     * @return true once the user has been asked about the analytics (popup or settings)
     */
    public boolean isAnalyticsOptionInitialized() {
        return _sharedPreferences.contains(ANALYTICS_OPTION_KEY);
    }

    /**
     * @param defaultValue value while the user has not chosen
     * @return true if the user accepts the analytics
     */
    public boolean isAnalyticsOptionEnabled(boolean defaultValue) {
        return _sharedPreferences.getBoolean(ANALYTICS_OPTION_KEY, defaultValue);
    }

    public void setAnalyticsOptionEnabled(boolean enabled) {
        _sharedPreferences.edit().putBoolean(ANALYTICS_OPTION_KEY, enabled).apply();
    }

    public void setSubscribedTitlesToNotifications(HashSet<String> titleIds) {
        _sharedPreferences.edit().putStringSet(SUBSCRIBED_TITLES_KEY, new HashSet<>(titleIds)).apply();
    }

    /**
     * @return the ids of the titles whose notifications the user receives
     */
    public Set<String> getSubscribedTitlesToNotifications() {
        return new HashSet<>(_sharedPreferences.getStringSet(SUBSCRIBED_TITLES_KEY, new HashSet<String>()));
    }
}
