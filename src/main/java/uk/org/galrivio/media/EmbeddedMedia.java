/*
 * Web media for embedded script and HTML. With xmds version 4 or above it just refreshes.
 * Otherwise it fills an HTML template's placeholders from the options and region size, saves the
 * result as a temporary file, and points the uri option at that file before marking ready.
 */
package uk.org.galrivio.media;

import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsSettings;

public class EmbeddedMedia extends WebMedia {
	public final String mediaType = "Embedded";
	private String htmlFile;
	public EmbeddedMedia(Player player, FrameLayout layout) { super(player,layout); }
	public void markReady() {
		super.markReady();
		// Transparency defaults to on; only an explicit value other than 1 turns it off.
		transparent = options.getInt("transparency",1) == 1;
		this.useCache = XmdsSettings.shouldUseCache();
		if (AppSettings.getXmdsVersion(player.getApplicationContext(), false) >= 4) {
			refresh();
		} else {
			buildEmbeddedPage();
		}
	}
	@Override
	public void release() {
		try {
			htmlFile = null;
		}catch (Exception e) { }
		super.release();
	}
	public boolean isAvailable() { return isReady(); }
	private void buildEmbeddedPage() {
		String html = "<html></html>";
		try {
			// If the template can't be read, the fallback page has no placeholders, so the
			// replacements change nothing and an empty page is saved.
			html = readHtmlAsset();
		}catch (IOException e) {
			//silently catch
		}
		htmlFile = region.container.getId() + "_" + region.regionName + "_" + mediaId + ".html";
		html = html.replace("[[JavaScript]]", buildScriptTags())
				.replace("[[HeadContent]]", options.getOrDefault("embedScript",""))
				.replace("[[BodyContent]]", options.getOrDefault("embedHtml",""))
				.replace("[[Width]]", width + "")
				.replace("[[Height]]", height + "")
				.replace("[[ViewPortWidth]]", width + "");
		saveTempFile(htmlFile, html);
		options.put("uri", "file://" + FileManager.getRootPath(player) + File.separator + htmlFile);
		setReady(true);
	}
}
