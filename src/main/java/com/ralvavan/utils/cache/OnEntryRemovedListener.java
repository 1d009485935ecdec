package com.ralvavan.utils.cache;

import android.graphics.Bitmap;

/**
 * Told when a bitmap leaves a {@link BitmapCache}.
 */
public interface OnEntryRemovedListener {
    /**
     * @param evicted true when the entry was dropped to make room, false when it was removed or replaced
     * @param newValue the replacing bitmap, or null
     */
    void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue);
}
