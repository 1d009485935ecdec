/*
 * Holds one process-wide bitmap cache with two separate tiers: an LruCache in memory and PNG files
 * on disk named from a hash of the key. The tiers are not linked: put, get, remove and clear touch
 * only memory, while putDisk, getDiskCache and containsKeyDisk touch only disk, so callers move
 * bitmaps between them. Each key may have one owner listener in _owners, set by put or by a hit in
 * get, and told through the LruCache removal hook when that key's bitmap is evicted, removed or
 * replaced.
 */
package com.ralvavan.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.crypto.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bitmaps kept in memory (least recently used dropped first, within an eighth of the heap) and on disk
 * (PNG files in the app's cache directory). The listener given with a bitmap hears when it leaves memory.
 */
public class BitmapCache {

    private static final String LOG_TAG = BitmapCache.class.getSimpleName();
    private static final String DISK_DIRECTORY = "bitmaps";
    private static BitmapCache sInstance;

    private final File _diskDirectory;
    private final Map<String, OnEntryRemovedListener> _owners = new ConcurrentHashMap<>();
    private final LruCache<String, Bitmap> _memory;

    public static synchronized BitmapCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BitmapCache(context.getApplicationContext());
        }
        return sInstance;
    }

    private BitmapCache(Context context) {
        _diskDirectory = new File(context.getCacheDir(), DISK_DIRECTORY);
        // maxMemory()/8 is a long capped to int for LruCache; a 256 MB heap gives 33554432.
        int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        _memory = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Weighs each entry by its bitmap's byte count, so the limit is in bytes, not
                // entries.
                return BitmapUtils.getAllocationByteCount(value);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // A null newValue means the key left memory, so its owner is dropped and told; on
                // replacement the owner stays and hears of the new bitmap.
                OnEntryRemovedListener owner = newValue == null ? _owners.remove(key) : _owners.get(key);
                if (owner != null) {
                    owner.onEntryRemoved(evicted, key, oldValue, newValue);
                }
            }
        };
    }

    /**
     * @return the bitmap in memory, or null; the listener becomes the one told of its removal
     */
    @Nullable
    public Bitmap get(String key, OnEntryRemovedListener listener) {
        Bitmap bitmap = _memory.get(key);
        if (bitmap != null && listener != null) {
            _owners.put(key, listener);
        }
        return bitmap;
    }

    public void put(String key, Bitmap bitmap, OnEntryRemovedListener listener) {
        // Memory is filled first so a replaced bitmap's removal reaches the previous owner before
        // the new listener takes the key.
        _memory.put(key, bitmap);
        if (listener != null) {
            _owners.put(key, listener);
        }
    }

    public void remove(String key) {
        _memory.remove(key);
    }

    /** Empty the memory cache. */
    public void clear() {
        _memory.evictAll();
    }

    public boolean containsKeyDisk(String key) {
        return diskFile(key).exists();
    }

    /** @return the bitmap stored on disk, or null */
    @Nullable
    public Bitmap getDiskCache(String key) {
        File file = diskFile(key);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public void putDisk(String key, Bitmap bitmap) {
        _diskDirectory.mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(diskFile(key));
            // PNG is lossless, so 100 only fills the quality argument; failures are logged, not
            // thrown.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Cannot store " + key, e);
        } finally {
            FileUtils.closeQuietly(out);
        }
    }

    private File diskFile(String key) {
        return new File(_diskDirectory, MD5.getHashString(key) + ".png");
    }
}
