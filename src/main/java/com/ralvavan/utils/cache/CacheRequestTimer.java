package com.ralvavan.utils.cache;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class CacheRequestTimer<K> {

    public static final long KIOSK_KIT_CACHE_REQUEST_DEFAULT_TTL = 1000l * 60l * 10l; // set ttl to 10 minutes

    private long _ttl;
    private final CopyOnWriteArraySet<CacheRequestObject> _cacheRequestTimer;

    /**
     * Constructor.
     *
     * @param timeToLive time to live of an entry, in milliseconds
     */
    public CacheRequestTimer(long timeToLive) {
        _ttl = timeToLive;
        _cacheRequestTimer = new CopyOnWriteArraySet<CacheRequestObject>();
    }

    /**
     * Default Constructor.
     *
     */
    public CacheRequestTimer() {
        _ttl = KIOSK_KIT_CACHE_REQUEST_DEFAULT_TTL;
        _cacheRequestTimer = new CopyOnWriteArraySet<CacheRequestObject>();
    }

    /**
     * Add a K object to the timer list. If the key already exists, the timer is reastablished.
     *
     * @param key
     */
    public void add(K key) {
        synchronized (_cacheRequestTimer) {
            Iterator<CacheRequestObject> iterator = _cacheRequestTimer.iterator();
            CacheRequestObject kkcroFound = null;

            // check if the key is already in the map and get it
            while (iterator.hasNext()) {
                CacheRequestObject kkcro = iterator.next();
                if (kkcro.equals(key)) {
                    kkcroFound = kkcro;
                    break;
                }
            }

            if (kkcroFound != null) {
                // the key is already in the map, since the timer of get method is directly reastablished setting the current date.
                kkcroFound._lastAccessed = System.currentTimeMillis();
            } else {
                // the key is not already in the map, create and add an object
                _cacheRequestTimer.add(new CacheRequestObject(key));
            }
        }
    }

    /**
     * Tell whether the timer associated to the K object exists and has not expired.
     *
     * @param key
     * @return true if the timer of the key is still valid
     */
    public boolean isUpToDate(K key) {
        synchronized (_cacheRequestTimer) {
            Iterator<CacheRequestObject> iterator = _cacheRequestTimer.iterator();
            CacheRequestObject kkcroFound = null;

            // check if the key is already in the map and get it
            while (iterator.hasNext()) {
                CacheRequestObject kkcro = iterator.next();
                if (kkcro.equals(key)) {
                    kkcroFound = kkcro;
                    break;
                }
            }

            if (kkcroFound != null) {
                long now = System.currentTimeMillis();
                if (now < kkcroFound._lastAccessed + _ttl) {
                    // timer still ok
                    return true;
                } else {
                    // timer has expire
                    return false;
                }
            } else {
                // there is no entry of this key, return false
                return false;
            }
        }
    }


    /**
     * Remove the cachedRequestObject associated to the K object.
     *
     * @param key
     */
    public void remove(K key) {
        synchronized (_cacheRequestTimer) {
            // the set holds wrapper objects, so look up the wrapper of the key first
            for (CacheRequestObject kkcro : _cacheRequestTimer) {
                if (kkcro.equals(key)) {
                    _cacheRequestTimer.remove(kkcro);
                }
            }
        }
    }

    /**
     * Clear all cachedRequestObject.
     */
    public void clear() {
        synchronized (_cacheRequestTimer) {
            _cacheRequestTimer.clear();
        }
    }

    /***
     * Protected class used to encapsulate a Kiosk API cached object
     *
     */
    protected class CacheRequestObject {

        // Date of the last accessed to the cached object
        protected long _lastAccessed = System.currentTimeMillis();
        protected K _value;

        protected CacheRequestObject(K value) {
            this._value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o == this || _value.equals(o);
        }
    }
}
