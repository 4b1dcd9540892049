/*
 * Specialises LruCache for CachedBitmap values so that capacity is counted in kilobytes of bitmap
 * data rather than in entries. Any entry that leaves the cache, whether evicted, replaced or
 * removed, has its in-cache mark cleared.
 */
package uk.org.galrivio.player;

import android.util.LruCache;

import uk.org.galrivio.workaround.CachedBitmap;

class BitmapLruCache extends LruCache<String, CachedBitmap> {
    final BitmapCache owner;

    BitmapLruCache(BitmapCache owner, int cacheSize) {
        super(cacheSize);

        this.owner = owner;
    }

    @Override
    protected void entryRemoved(boolean evicted,String key,CachedBitmap oldValue,CachedBitmap newValue) {
        handleRemoval(evicted, key, oldValue, newValue);
    }

    @Override
    protected int sizeOf(String key, CachedBitmap value) {
        return sizeOfBitmap(key, value);
    }

    protected int sizeOfBitmap(String key, CachedBitmap value) {
        // Integer division truncates, so a bitmap under 1024 bytes weighs 0; the unit must match
        // the kilobyte cacheSize passed to the constructor.
        return (value.getBitmap().getByteCount()) / 1024;
    }

    protected void handleRemoval(boolean evicted, String key, CachedBitmap oldValue, CachedBitmap newValue) {
        // Call superclass implementation
        super.entryRemoved(evicted, key, oldValue, newValue);

        // Cleanup the entry (since it's no longer in the cache)
        oldValue.setInCache(false);
    }
}
