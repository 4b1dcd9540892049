package uk.org.galrivio.player;

import android.util.LruCache;

import uk.org.galrivio.workaround.CachedBitmap;

public class BitmapCache {

    public static BitmapCache instance = null;

    // Lru cache
    private LruCache<String, CachedBitmap> cache;

    static {
        // Created eagerly when the class loads, so instance is never null for the static helpers.
        instance = new BitmapCache();
    }

    private BitmapCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OOM exception.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Create the cache
        cache = new BitmapLruCache(this, cacheSize);
    }

    public static void putCache(String key, CachedBitmap value) {
        // Only the first value stored under a key is kept. A later value for the same key is not
        // cached and its inCache flag stays untouched.
        if (instance.getCached(key) == null) {
            value.setInCache(true);
            instance.cache.put(key, value);
        }
    }

    public static CachedBitmap getCached(String key) {
        return instance.cache.get(key);
    }

    public static double getHitRate() {
        // Gives NaN before any lookup (0.0 / 0). The lookup inside putCache also counts as a hit
        // or a miss.
        return instance.cache.hitCount() * 1.0 / (instance.cache.hitCount() +instance.cache.missCount());
    }

}
