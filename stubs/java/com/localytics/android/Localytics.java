/*
 * Stand-in for the Localytics SDK (com.localytics.android), which no registry serves: records the tagged events,
 * screens, customer and push data of the session in memory (the service itself is not rebuilt).
 */
package com.localytics.android;

import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nothing is sent anywhere, unlike the real SDK, which uploads sessions and events to the
 * Localytics service. This stub only appends to static in-memory lists and fields, which last for
 * the life of the process and are never cleared.
 */
public final class Localytics {

    /**
     * A tagged event: its name and attributes
     */
    public static final class TaggedEvent {
        public final String name;
        public final Map<String, String> attributes;

        TaggedEvent(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes == null ? new HashMap<String, String>() : new HashMap<>(attributes);
        }
    }

    private static final List<TaggedEvent> sEvents = Collections.synchronizedList(new ArrayList<TaggedEvent>());
    private static final List<String> sScreens = Collections.synchronizedList(new ArrayList<String>());
    private static String sAppKey;
    private static String sCustomerId;
    private static String sPushRegistrationId;
    private static boolean sLoggingEnabled;

    private Localytics() {
    }

    /**
     * Only the key is stored and the application is ignored, so no sessions are opened or closed
     * automatically, as the real autoIntegrate does through activity lifecycle callbacks.
     */
    public static void autoIntegrate(Application application, String appKey) {
        sAppKey = appKey;
    }

    public static void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    public static void setPushRegistrationId(String registrationId) {
        sPushRegistrationId = registrationId;
    }

    public static void handlePushNotificationReceived(Bundle data) {
        Map<String, String> attributes = new HashMap<>();
        for (String key : data.keySet()) {
            attributes.put(key, String.valueOf(data.get(key)));
        }
        record("Localytics Push Received", attributes);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        record(eventName, attributes);
    }

    public static void tagScreen(String screen) {
        sScreens.add(screen);
    }

    public static void tagCustomerLoggedIn(Customer customer, String methodName, Map<String, String> attributes) {
        sCustomerId = customer == null ? null : customer.getCustomerId();
        Map<String, String> all = copy(attributes);
        all.put("Method Name", methodName);
        record("Localytics Customer Logged In", all);
    }

    public static void tagCustomerLoggedOut(Map<String, String> attributes) {
        sCustomerId = null;
        record("Localytics Customer Logged Out", attributes);
    }

    public static void tagPurchased(String itemName, String itemId, String itemType, long itemPrice, Map<String, String> attributes) {
        Map<String, String> all = copy(attributes);
        all.put("Item Name", itemName);
        all.put("Item ID", itemId);
        all.put("Item Type", itemType);
        all.put("Item Price", String.valueOf(itemPrice));
        record("Localytics Purchased", all);
    }

    public static void tagCompletedCheckout(long totalPrice, long itemCount, Map<String, String> attributes) {
        Map<String, String> all = copy(attributes);
        all.put("Total Price", String.valueOf(totalPrice));
        all.put("Item Count", String.valueOf(itemCount));
        record("Localytics Completed Checkout", all);
    }

    public static void tagSearched(String queryText, String contentType, Long resultCount, Map<String, String> attributes) {
        Map<String, String> all = copy(attributes);
        all.put("Query Text", queryText);
        all.put("Content Type", contentType);
        if (resultCount != null) {
            all.put("Result Count", String.valueOf(resultCount));
        }
        record("Localytics Searched", all);
    }

    public static void tagShared(String contentName, String contentId, String contentType, String methodName, Map<String, String> attributes) {
        Map<String, String> all = copy(attributes);
        all.put("Content Name", contentName);
        all.put("Content ID", contentId);
        all.put("Content Type", contentType);
        all.put("Method Name", methodName);
        record("Localytics Content Shared", all);
    }

    public static void tagContentViewed(String contentName, String contentId, String contentType, Map<String, String> attributes) {
        Map<String, String> all = copy(attributes);
        all.put("Content Name", contentName);
        all.put("Content ID", contentId);
        all.put("Content Type", contentType);
        record("Localytics Content Viewed", all);
    }

    private static Map<String, String> copy(Map<String, String> attributes) {
        return attributes == null ? new HashMap<String, String>() : new HashMap<>(attributes);
    }

    private static void record(String name, Map<String, String> attributes) {
        sEvents.add(new TaggedEvent(name, attributes));
    }

    /**
     * @return the events tagged since the start, oldest first
     */
    public static List<TaggedEvent> getTaggedEvents() {
        // Copying iterates over the list, so it must hold the list's own lock, as
        // Collections.synchronizedList requires.
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }

    public static List<String> getTaggedScreens() {
        synchronized (sScreens) {
            return new ArrayList<>(sScreens);
        }
    }

    public static String getCustomerId() {
        return sCustomerId;
    }

    public static String getPushRegistrationId() {
        return sPushRegistrationId;
    }

    public static String getAppKey() {
        return sAppKey;
    }
}
