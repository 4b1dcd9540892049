package uk.org.galrivio.media;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.player.BitmapCache;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.workaround.CachedBitmap;
import uk.org.galrivio.xmds.TaskExecutor;

class ImagePreparer implements Runnable {
	final ImageMedia owner;
	ImagePreparer(ImageMedia m) {
		super();
		owner = m;
	}
	public void run() {
		try {
			// Skips decoding if the media is no longer shown.
			if (!owner.shown) { return; }
			boolean success = false;
			InputStream stream = null;
			try {
				if (owner.cacheKey == null) { throw new Exception("Cache Identifier is Null"); }
				owner.cachedImage = BitmapCache.getCached(owner.cacheKey);
				if (owner.cachedImage == null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					String uri = owner.options.get("uri");
					stream = FileManager.getInstance(owner.player).openFile(owner.player,uri);
					// The first pass reads only the dimensions, so no pixels are loaded.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(stream, null, options);
					stream.close(); stream = null;
					// Desired target length on longest side is Max(width,height)
					int len = Math.max(owner.width, owner.height);
					// set sample size to the power of 2 nearest to maxdim/len
					// This avoids loading a large file into memory if we just want a thumbnail.
					int sampleSize = 1;
					// The sample size is the power of two nearest to source/len. Example: len
					// 1080, source 4000 gives log2(3.70) = 1.89, rounded to 2, so sampleSize = 4.
					if (options.outHeight > len || options.outWidth > len) {
						double exponent = Math.log( ((double)len)/ Math.max(options.outHeight, options.outWidth) )/Math.log(0.5);
						sampleSize = (int)Math.pow(2.0,(int)Math.round(exponent));
					}
					options.inJustDecodeBounds = false;
					options.inSampleSize = sampleSize;
					// The stream is reopened because the bounds pass consumed it.
					stream = FileManager.getInstance(owner.player).openFile(owner.player,uri);
					try {
						// A NullPointerException here is taken as an undecodable image: the file
						// is flagged and the error rethrown.
						owner.cachedImage = new CachedBitmap(owner.cacheKey, owner.player.getResources(), BitmapFactory.decodeStream(stream, null, options));
					} catch (NullPointerException e) {
						FileManager.getInstance(owner.player).setFlag(owner.options.get("uri"),"Unsupported Image. Unable to decode.");
						throw new Exception("Unsupported Image. Unable to decode.");
					}
					owner.cachedImage.setSourceSize(options.outWidth, options.outHeight);
					BitmapCache.putCache(owner.cacheKey, owner.cachedImage);
				}
				// One reference is acquired for this media, whether the bitmap was cached or newly
				// decoded.
				owner.cachedImage.acquire();
				success = true;
			} catch (final OutOfMemoryError e) {
				TaskExecutor.submitLog(new LogWriter(owner.player.getApplicationContext(), LogWriter.TYPE_ERROR, "Image", "Prepare Image - Out of Memory Error for" +  owner.options.get("uri")));
				owner.releaseImage();
			} catch (final IOException e) {
				TaskExecutor.submitLog(new LogWriter(owner.player.getApplicationContext(), LogWriter.TYPE_ERROR, "Image", "Prepare Image - I/O Exception, please check your selected storage."));
				owner.releaseImage();
			} catch (final Exception e) {
				String message = "Prepare Image - General Error, message = " + e.getMessage();
				// An empty message gets a hint about image DPI instead.
				if (Strings.isNullOrEmpty(e.getMessage())) { message = "Prepare Image - Problem decoding image, likely an issue with the image DPI."; }
				TaskExecutor.submitLog(new LogWriter(owner.player.getApplicationContext(), LogWriter.TYPE_ERROR, "Image", message));
				owner.releaseImage();
			} finally {
				try {
					if (stream != null) { stream.close(); }
				} catch (IOException e) {}
			}
			// Cleared even on failure. The image is shown only if start() asked for it, the media
			// is still shown, and decoding succeeded. Under the lock of start(), so that a start either
			// waits for this thread or finds its bitmap.
			synchronized (owner) {
				owner.preparing = false;
				if (owner.pendingShow && owner.shown && success) {
					owner.player.runOnUiThread(owner.showTask);
				}
			}
		} catch (NullPointerException e) {
			Log.e("Runnable", "Unable to prepareImage");
		}
	}
}
