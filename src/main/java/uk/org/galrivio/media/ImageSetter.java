package uk.org.galrivio.media;

import android.animation.AnimatorSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.player.ImageBounds;
import uk.org.galrivio.workaround.SelfRecyclingImageView;
import uk.org.galrivio.xmds.TaskExecutor;

/**
 * Sets the decoded image on a new image view and adds it to the region.
 *
 */
class ImageSetter implements Runnable {
	final ImageMedia media;

	ImageSetter(ImageMedia imageMedia) {
		media = imageMedia;
	}

	@Override
	public void run() {
		try {
			// Check if the item has been called to stop before we finished
			// preparation for showing it.
			if (!media.shown) {
				// We released the media before setting the image, so log that
				TaskExecutor.submitLog(new LogWriter(media.player.getApplicationContext(), LogWriter.TYPE_AUDIT,
						"setImage", "Reached Set Image when the Region had finished"));
				media.releaseImage();
			} else {
				// Only do anything here if the bitmap is ready
				if (media.cachedImage == null || !media.cachedImage.isBitmapReady())
					throw new IllegalArgumentException("Bitmap was not ready when we came to set it");

				// Now we have the Bitmap available in memory, we can set
				// it to the ImageView
				SelfRecyclingImageView imageView = new SelfRecyclingImageView(media.player.getApplicationContext());
				// Initialise the weak reference to this.
				media.imageRef = new WeakReference<SelfRecyclingImageView>(imageView);

				// Set inScaled properties
				ImageBounds inScaledBox = media.computeScaledBounds(media.cachedImage.getBitmapWidth(),
						media.cachedImage.getBitmapHeight());

				// Build an Animation (depending on the "transIn" property
				// supplied, and the option "transInDuration" and the
				// option "transInDirection"
				AnimatorSet transInAnimation = null;
				boolean animating = media.options.isTransition("transIn");
				if (animating && !media.isBackground) {
					try {
						transInAnimation = media.options.buildAnimator(media.player, media.region.layout.display, imageView,
								inScaledBox, "transIn", "transInDuration", "transInDirection");
					} catch (Exception e) {
						animating = false;
					}
				}
				if (!animating || media.isBackground) {
					// Create layout from the fully customised LayoutParams in
					// the in built ImageBounds
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(inScaledBox.getWidth(),
							inScaledBox.getHeight());
					// Set our virtual left and top property to the margin
					layoutParams.leftMargin = inScaledBox.left;
					layoutParams.topMargin = inScaledBox.top;

					// Set Layout Params to the new image view
					imageView.setLayoutParams(layoutParams);
				}

				ImageView.ScaleType sType = ImageView.ScaleType.FIT_CENTER;
				if (media.options.getOrDefault("scaleType", "center").equals("stretch")) {
					sType = ImageView.ScaleType.FIT_XY;
				}

				// Set the image
				imageView.setImageDrawable(media.cachedImage);
				imageView.setScaleType(sType);

				// And add the image to the region layout
				media.addViewToLayout();

				if (!media.isBackground)
					if (animating && transInAnimation != null) {
						transInAnimation.start();
					}
			}
		} catch (IllegalArgumentException e) {
			TaskExecutor.submitLog(new LogWriter(media.player.getApplicationContext(), LogWriter.TYPE_ERROR, "setImage",
					"Exception setting image: " + e.getMessage()));
		} catch (NullPointerException e) {
			Log.e("Runnable", "Unable to setImage");
		}
	}
}
