/*
 * Stand-in for the publisher's backend (part of PublisherBackend): what one owner holds in memory, an owner
 * being a linked account or, before any link, a device (its uid).
 */
package com.ralvavan.stub.backend;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Purchases, library, subscriptions, vouchers and user data of one owner.
 */
final class Owner
{
    final String id;
    /** Acquired issue ids. */
    final Set<String> issues = new LinkedHashSet<>();
    /** Issue ids in the user library. */
    final Set<String> library = new LinkedHashSet<>();
    /** Subscribed product id -> end (epoch seconds). */
    final Map<String, Long> subscriptions = new HashMap<>();
    /** Redeemed voucher codes. */
    final Set<String> vouchers = new LinkedHashSet<>();
    /** User data type -> key -> entry {type, key, value, timestamp}. */
    final Map<String, Map<String, JsonObject>> userData = new HashMap<>();

    Owner(String id)
    {
        this.id = id;
    }

    Map<String, JsonObject> userData(String type)
    {
        return userData.computeIfAbsent(type, t -> new TreeMap<>());
    }

    boolean isSubscribed(String productId, long now)
    {
        Long end = subscriptions.get(productId);
        return end != null && end > now;
    }
}
