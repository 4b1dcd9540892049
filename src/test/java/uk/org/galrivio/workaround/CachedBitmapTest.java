/*
 * Checks when a CachedBitmap's bitmap is freed, using a real SelfRecyclingImageView inside a
 * FrameLayout of a Robolectric activity. Three images go through in turn: one registered in
 * BitmapCache, one not, and one still attached to a view when recycle is called; isBitmapReady
 * tells whether each bitmap survived. A null bitmap passed to the constructor must throw
 * NullPointerException.
 */
package uk.org.galrivio.workaround;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.org.galrivio.player.BitmapCache;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CachedBitmapTest {

    /**
     * Wraps a new 40 by 20 ARGB_8888 bitmap under the given key, with the second constructor
     * argument left null.
     */
    private static CachedBitmap decoded(String key) {
        return new CachedBitmap(key, null, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
    }

    /** Shown, then released the way ImageMedia does: view removed, drawable cleared, release, recycle. */
    private static void showAndRelease(FrameLayout region, CachedBitmap image) {
        image.acquire();
        SelfRecyclingImageView view = new SelfRecyclingImageView(region.getContext());
        view.setImageDrawable(image);
        region.addView(view);
        region.removeView(view);
        view.setImageDrawable(null);
        image.release();
        image.recycle();
    }

    @Test
    public void bitmapIsFreedOnlyWhenNeitherShownNorCached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout region = new FrameLayout(activity);
        activity.setContentView(region);

        CachedBitmap cached = decoded("cached.png");
        // Putting the image in BitmapCache is the only difference from the uncached case below,
        // and its bitmap must survive showAndRelease.
        BitmapCache.putCache("cached.png", cached);
        showAndRelease(region, cached);
        assertTrue(cached.isBitmapReady());

        CachedBitmap uncached = decoded("uncached.png");
        showAndRelease(region, uncached);
        assertFalse(uncached.isBitmapReady());

        // Still shown in a view after the media let go: kept until the view gives it back.
        CachedBitmap shown = decoded("shown.png");
        // Unlike showAndRelease, the view is attached before the drawable is set and acquire is
        // never called.
        SelfRecyclingImageView view = new SelfRecyclingImageView(region.getContext());
        region.addView(view);
        view.setImageDrawable(shown);
        shown.recycle();
        assertTrue(shown.isBitmapReady());
        region.removeView(view);
        assertFalse(shown.isBitmapReady());

        // An image that could not be decoded.
        assertThrows(NullPointerException.class, () -> new CachedBitmap("bad.png", null, null));
    }
}
