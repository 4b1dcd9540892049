/*
 * Shows an image from a bitmap cache keyed by uri, container and region. pause looks up the cache
 * and, on a miss, decodes on a background ImagePreparer thread. start either posts the ImageSetter
 * task to the UI thread for a cached bitmap or asks the preparer to show the image once done.
 * preparing and pendingShow are shared with that thread, and stop releases both view and bitmap.
 */
package uk.org.galrivio.media;

import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import uk.org.galrivio.player.BitmapCache;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.ImageBounds;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.workaround.CachedBitmap;
import uk.org.galrivio.workaround.SelfRecyclingImageView;

public class ImageMedia extends Media {
	public final String mediaType = "Image";
	boolean isBackground;
	String cacheKey;
	CachedBitmap cachedImage;
	WeakReference<SelfRecyclingImageView> imageRef;
	Runnable showTask;
	boolean preparing, pendingShow;
	private Thread prepareThread = null;
	private Runnable prepareTask = new ImagePreparer(this);
	public ImageMedia(Player player, FrameLayout layout) {
		super(player,layout);
		showTask = new ImageSetter(this);
		pendingShow = preparing = false;
		cacheKey = null;
		cachedImage = null;
	}

	public void markReady() {
		super.markReady();
		// The key includes container and region ids, so the same file used by different items is
		// cached separately.
		cacheKey = options.get("uri") + "_" + region.container.getId() + "_" + region.regionName;
		setReady(true);
	}
	public void pause() {
		cachedImage = BitmapCache.getCached(cacheKey);
		if (cachedImage == null) {
			pendingShow = false;
			// preparing is set before the thread starts, so a start that follows does not launch a
			// second decode.
			preparing = true;
			prepareThread = new Thread(prepareTask,"PrepareImage" + mediaId);
			prepareThread.setName("PrepareImage" + mediaId);
			prepareThread.start();
		} else {
			// A cache hit takes a reference that releaseImage gives back on stop.
			cachedImage.acquire();
		}
		super.pause();
	}
	@Override
	public void start() {
		isBackground = mediaId.equals("background");
		// With no bitmap yet, pendingShow makes the preparer show the image when done. A new
		// thread starts only if none is already preparing. The preparer ends under the same lock,
		// so it either sees pendingShow or has left its bitmap here.
		synchronized (this) {
			if (cachedImage == null) {
				pendingShow = true;
				if (!preparing) {
					preparing = true;
					prepareThread = new Thread(prepareTask,"PrepareImage" +mediaId);
					prepareThread.setName("PrepareImage");
					prepareThread.start();
				}
			} else {
				player.runOnUiThread(showTask);
			}
		}
		super.start();
	}
	public void stop() {
		releaseImage();
		super.stop();
	}
	final void releaseImage() {
		// With no view attached, only the bitmap is released.
		if (imageRef != null) {
			SelfRecyclingImageView imageView = imageRef.get();
			imageView.setVisibility(View.GONE);
			removeViewFromLayout();
			imageView.setImageDrawable(null);
			imageRef.clear();
			imageRef = null;
		}
		if (cachedImage != null) {
			cachedImage.release();
			cachedImage.recycle();
			cachedImage = null;
		}
	}
	/**
	 * When scaleType is center (the default), the image is fitted inside the region keeping its
	 * aspect ratio; any other scaleType fills the whole region. Example: a 2000x1000 image in an
	 * 800x600 region has ratio 2.0, which is above 1.33, so the height becomes 400 and, with
	 * valign middle, top moves down by 100.
	 */
	ImageBounds computeScaledBounds(int imgWidth, int imgHeight) {
		int calculatedWidth = this.width;
		int calculatedHeight = this.height;
		int calculatedLeft = this.left;
		int calculatedTop = this.top;
		if (options.getOrDefault("scaleType","center").equals("center")) {
			float ratioImage = (float)imgWidth / (float)imgHeight;
			float ratioRegion = (float)this.width / (float)this.height;
			// An image wider than the region is fitted to the width and aligned vertically;
			// otherwise it is fitted to the height and aligned horizontally. Top or left alignment
			// leaves the offset unchanged.
			if (ratioImage > ratioRegion) {
				calculatedHeight = (int)((float)this.width / ratioImage);
				String valignment = options.getOrDefault("valign","middle");
				if (valignment.equals("middle")) {
					calculatedTop += (this.height - calculatedHeight) / 2;
				} else if (valignment.equals("bottom")) {
					calculatedTop += (this.height - calculatedHeight);
				}
			} else {
				calculatedWidth = (int)((float)this.height * ratioImage);
				String alignment = options.getOrDefault("align","center");
				if (alignment.equals("center")) {
					calculatedLeft += (this.width - calculatedWidth) / 2;
				} else if (alignment.equals("right")) {
					calculatedLeft += (this.width - calculatedWidth);
				}
			}
		}
		return new ImageBounds(calculatedTop,calculatedLeft,calculatedWidth,calculatedHeight);
	}
	/**
	 * Availability comes from the file manager and not from readiness, unlike the web media.
	 */
	public boolean isAvailable() { return FileManager.getInstance(this.player).isFileAvailable(player,options.get("uri")); }
	public View getView() {
		return imageRef != null ? imageRef.get() : null;
	}
	@Override
	public boolean isPlayable() { return imageRef != null; }
}
