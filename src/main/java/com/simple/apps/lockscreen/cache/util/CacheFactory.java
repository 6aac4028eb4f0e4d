package com.simple.apps.lockscreen.cache.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * An in-memory bitmap cache of one eighth of the heap. The views recycle the bitmaps themselves,
 * so eviction only forgets them.
 */
public class CacheFactory {
    public enum CacheType {
        OBJECT
    }

    private final LruCache<String, Bitmap> cache;

    private CacheFactory() {
        int size = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Each caller gets its own cache, so clearing one view's frames leaves the other's.
     */
    public static CacheFactory getInstance(Context context, CacheType type) {
        return new CacheFactory();
    }

    public void clearCache() {
        cache.evictAll();
    }

    public Bitmap getBitmapFromCache(String key) {
        return cache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    public void removeBitmapToCache(String key) {
        cache.remove(key);
    }
}
