package uk.org.galrivio.workaround;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A decoded image shared through the bitmap cache. Each media and each view showing it holds a
 * reference; the bitmap is freed by recycle() only when none is left and it is out of the cache.
 */
public class CachedBitmap extends BitmapDrawable {
    private final String cacheKey;
    private final int bitmapWidth;
    private final int bitmapHeight;
    private int sourceWidth;
    private int sourceHeight;
    private int references = 0;
    private boolean inCache = false;

    /**
     * A null bitmap (one that could not be decoded) throws NullPointerException.
     */
    public CachedBitmap(String cacheKey, Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
        this.cacheKey = cacheKey;
        this.bitmapWidth = bitmap.getWidth();
        this.bitmapHeight = bitmap.getHeight();
    }

    /**
     * The size of the image file, before it was sampled down to the bitmap.
     */
    public void setSourceSize(int width, int height) {
        sourceWidth = width;
        sourceHeight = height;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    public synchronized void acquire() {
        references++;
    }

    public synchronized void release() {
        references--;
    }

    public synchronized void setInCache(boolean inCache) {
        this.inCache = inCache;
    }

    public synchronized boolean isBitmapReady() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

    public synchronized void recycle() {
        if (references == 0 && !inCache && isBitmapReady())
            getBitmap().recycle();
    }
}
