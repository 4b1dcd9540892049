/*
 * Wraps the media file in a generated HTML page whose object and embed elements are sized to the
 * region. The page is saved as a temporary file, and the uri option is swapped for that file's
 * path before the item is marked ready.
 */
package uk.org.galrivio.media;

import android.widget.FrameLayout;

import java.io.File;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;

public class FlashMedia extends WebMedia {
	public final String mediaType = "Flash";
	private String htmlFile;
	public FlashMedia(Player player, FrameLayout layout) { super(player,layout); }
	public void markReady() {
		super.markReady();
		// This media is always opaque, unlike the other web media, which read a transparency
		// option.
		transparent = false;
		// The name is unique per container, region and media, so wrappers don't overwrite each
		// other.
		htmlFile = region.container.getId() + "_" + region.regionName + "_" + mediaId + ".html";
		// This is built before the uri option is replaced, so it points at the media file itself
		// and not at the wrapper.
		String fileUri = "file://" + FileManager.getRootPath(player) + File.separator + options.get("uri");
		String html = "<html><head><meta name=\"viewport\" content=\"width=" + width + ", user-scalable=no, initial-scale=1.0\" /></head>";
		// The background colour defaults to #000 when the option is absent.
		html += "	<body style='margin:0; border:0; background-color: " + options.getOrDefault("background-color","#000") + "'>";
		html += "<object width='" + width + "' height='" + height + "'>";
		html += "	<param name='movie' value='" + fileUri + "' />";
		html += "	<param name='WMODE' value='transparent' />";
		html += "	<embed src='" + fileUri + "' wmode='transparent' width='" + width + "' height='" + height + "' type='application/x-shockwave-flash' pluginspage='http://www.macromedia.com/go/getflashplayer' />";
		html += "</object></body></html>";
		saveTempFile(htmlFile, html);
		options.put("uri", "file://" + FileManager.getRootPath(player) + File.separator + htmlFile);
		setReady(true);
	}
	@Override
	public void release() {
		try {
			htmlFile = null;
		}catch (Exception e) {
			//silently catch
		}
		super.release();
	}
	public boolean isAvailable() { return isReady(); }

}
