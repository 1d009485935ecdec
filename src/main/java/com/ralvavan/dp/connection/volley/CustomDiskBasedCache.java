package com.ralvavan.dp.connection.volley;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;
import java.util.List;
import java.util.Map;

import com.android.volley.Header;

/**
 * Disk cache whose entries' expiry can be read and changed without handing their data around.
 */
public class CustomDiskBasedCache extends DiskBasedCache
{
    public CustomDiskBasedCache(File rootDirectory, int maxCacheSizeInBytes)
    {
        super(rootDirectory, maxCacheSizeInBytes);
    }

    /**
     * @return the header of the entry stored under the key, null if there is none
     */
    public synchronized CacheHeader getHeader(String key)
    {
        Cache.Entry entry = get(key);
        return entry == null ? null : new CacheHeader(key, entry, entry.data.length);
    }

    /**
     * Stores the header's expiry and validators on the entry already stored under the key.
     */
    public synchronized void putHeader(String key, CacheHeader header)
    {
        Cache.Entry entry = get(key);
        if (entry != null)
        {
            put(key, header.toCacheEntry(entry.data));
        }
    }

    /**
     * The metadata of a cache entry.
     */
    public static class CacheHeader
    {
        public long size;
        public final String key;
        public final String etag;
        public final long serverDate;
        public final long lastModified;
        public final long ttl;
        public final long softTtl;
        public final Map<String, String> responseHeaders;
        public final List<Header> allResponseHeaders;

        public CacheHeader(String key, Cache.Entry entry, long size)
        {
            this.key = key;
            this.size = size;
            etag = entry.etag;
            serverDate = entry.serverDate;
            lastModified = entry.lastModified;
            ttl = entry.ttl;
            softTtl = entry.softTtl;
            responseHeaders = entry.responseHeaders;
            allResponseHeaders = entry.allResponseHeaders;
        }

        /**
         * @param data the entry's data, may be null when only the metadata is needed
         */
        public Cache.Entry toCacheEntry(byte[] data)
        {
            Cache.Entry entry = new Cache.Entry();
            entry.data = data;
            entry.etag = etag;
            entry.serverDate = serverDate;
            entry.lastModified = lastModified;
            entry.ttl = ttl;
            entry.softTtl = softTtl;
            entry.responseHeaders = responseHeaders;
            entry.allResponseHeaders = allResponseHeaders;
            return entry;
        }
    }
}
