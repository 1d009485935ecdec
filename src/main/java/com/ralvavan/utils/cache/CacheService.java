package com.ralvavan.utils.cache;

import android.os.SystemClock;
import android.support.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-memory cache that keeps at most maxSize entries, dropping the least recently used one first,
 * and forgets each entry timeToLive milliseconds after it was put (never when timeToLive is negative).
 */
public class CacheService<K, V> {

    private final long _timeToLive;
    private final LinkedHashMap<K, CacheEntry<V>> _entries;

    public CacheService(int maxSize) {
        this(maxSize, -1L);
    }

    public CacheService(final int maxSize, long timeToLive) {
        _timeToLive = timeToLive;
        _entries = new LinkedHashMap<K, CacheEntry<V>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, CacheEntry<V>> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized void put(K key, V value) {
        _entries.put(key, new CacheEntry<>(value, _timeToLive < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + _timeToLive));
    }

    /**
     * @return the value, or null when it is missing or has expired
     */
    @Nullable
    public synchronized V get(K key) {
        CacheEntry<V> entry = _entries.get(key);
        if (entry == null) {
            return null;
        }
        if (SystemClock.elapsedRealtime() >= entry._expiry) {
            _entries.remove(key);
            return null;
        }
        return entry._value;
    }

    private static class CacheEntry<V> {
        final V _value;
        final long _expiry;

        CacheEntry(V value, long expiry) {
            _value = value;
            _expiry = expiry;
        }
    }
}
