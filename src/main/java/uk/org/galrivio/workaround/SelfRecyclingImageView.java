package uk.org.galrivio.workaround;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An ImageView that holds a reference on the CachedBitmap it shows, and gives it back (recycling
 * it when nothing else holds it) when its drawable is replaced or it is detached.
 */
public class SelfRecyclingImageView extends ImageView {

    public SelfRecyclingImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable previous = getDrawable();
        if (drawable instanceof CachedBitmap)
            ((CachedBitmap) drawable).acquire();

        super.setImageDrawable(drawable);

        if (previous instanceof CachedBitmap) {
            ((CachedBitmap) previous).release();
            ((CachedBitmap) previous).recycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }
}
