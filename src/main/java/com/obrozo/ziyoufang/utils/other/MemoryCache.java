/*
 * Lazily creates one shared instance with double-checked locking; the volatile field makes the
 * finished object visible to other threads. The budget is fixed at construction from the VM's
 * maximum heap. Entries are weighed by their bitmap byte counts, so the budget limits memory
 * rather than the number of entries.
 */
package com.obrozo.ziyoufang.utils.other;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.obrozo.ziyoufang.utils.CommonCode;

/**
 * Process-wide in-memory bitmap cache, least recently used first out. It holds at most
 * CommonCode.maxMemoryCache of the heap, counted in bitmap bytes. FileCache is its disk
 * counterpart.
 */
public class MemoryCache {

    private static volatile MemoryCache memoryCache;

    public static MemoryCache getMemoryCache() {
        if (memoryCache == null) {
            synchronized (MemoryCache.class) {
                if (memoryCache == null) {
                    memoryCache = new MemoryCache();
                }
            }
        }
        return memoryCache;
    }

    private final LruCache<String, Bitmap> cache;

    private MemoryCache() {
        // If maxMemoryCache were 0.125, a 64 MB heap would give a budget of 8388608 bytes, and the
        // least recently used bitmaps are evicted once the summed byte counts pass it.
        int maxSize = (int) (Runtime.getRuntime().maxMemory() * CommonCode.maxMemoryCache);
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Returns null when nothing is cached under the key.
     */
    public Bitmap get(String key) {
        return cache.get(key);
    }

    /**
     * A null bitmap (e.g. a file that failed to decode) is not cached.
     */
    public void put(String key, Bitmap bitmap) {
        if (bitmap != null) cache.put(key, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
