/*
 * Prepares a web page for display. It decodes the uri, copies any user info into username and
 * password options, and then reads the layout options. A page with mode 1, no offsets and 100%
 * scaling is ready at once. Otherwise, a non-legacy item on xmds below version 4 gets an iframe
 * wrapper page that crops and zooms the site; every other case refreshes.
 */
package uk.org.galrivio.media;

import android.widget.FrameLayout;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

public class WebPageMedia extends WebMedia {
	public final String mediaType = "WebPage";
	private String htmlFile;
	public WebPageMedia(Player player, FrameLayout layout) { super(player,layout); }
	public void markReady() {
		super.markReady();
		try {
			// The uri is decoded in place before parsing. User info is split on its first ':' into
			// username and password options; with no ':' the password is empty. Any failure here
			// logs and returns before setReady or the layout options are read.
			options.put("uri", URLDecoder.decode(options.get("uri"), "UTF-8"));
			String userInfo = new URI(options.get("uri")).getUserInfo();
			if (userInfo != null) {
				String[] creds = userInfo.split(":", 2);
				options.put("username", creds[0]); options.put("password", creds.length > 1 ? creds[1] : "");
			}
		} catch (final Exception e) {
			TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), LogWriter.TYPE_ERROR,
					"WebPage","Initialize error due to bad encoding of URI for MediaId " + this.getMediaId()));
			return;
		}
		transparent = options.getInt("transparency",1) == 1;
		useCache = XmdsSettings.shouldUseCache();
		// A non-numeric option value throws NumberFormatException here, outside the try above.
		int modeID = Integer.parseInt(options.getOrDefault("modeid","1"));
		int offsetLeft = Integer.parseInt(options.getOrDefault("offsetLeft","0"));
		int offsetTop = Integer.parseInt(options.getOrDefault("offsetTop","0"));
		double scaling = Double.parseDouble(options.getOrDefault("scaling","100"));
		boolean isLegacy = options.getOrDefault("xmds","0").equals("1");
		// When all four options keep their defaults, the page needs no wrapper.
		if (modeID == 1 && offsetLeft == 0 && offsetTop == 0 && scaling == 100) {
			setReady(true);
		} else {
			if (!isLegacy && (AppSettings.getXmdsVersion(player.getApplicationContext(), false) < 4)) {
				buildIframePage();
			} else {
				refresh();
			}
		}
	}
	@Override
	public void release() {
		try {
			htmlFile = null;
		}catch (Exception e) {
			TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(),"WebPage","Exception in predestroy: " + e.getMessage()));
		}
		super.release();
	}
	public boolean isAvailable() { return isReady(); }

	private void buildIframePage() {
		int offsetLeft = Integer.parseInt(options.getOrDefault("offsetLeft","0"));
		int offsetTop = Integer.parseInt(options.getOrDefault("offsetTop","0"));
		double scaling = Double.parseDouble(options.getOrDefault("scaling","100"));
		htmlFile = region.container.getId() + "_" + region.regionName + "_" + mediaId + ".html";
		double fixedWidth = width;
		double fixedHeight = height;
		String scale = "";
		// Zoom shrinks the page, so the frame is enlarged by the inverse. Example: an 800x600
		// region with scaling 50 gives zoom 0.5 and a 1600x1200 frame before offsets.
		if (scaling != 100) {
			scaling = scaling / 100;
			fixedWidth = width * (1.0 / scaling);
			fixedHeight = height * (1.0 / scaling);
			scale = "zoom: " + scaling + ";";
		}
		String html = "<html><head><meta name=\"viewport\" content=\"width=" + width + ", user-scalable=no, initial-scale=1.0\" /></head><body style='margin:0; border:0;'>";
		// Negative margins shift the frame up and left by the offsets, and the size grows by the
		// same amounts so the right and bottom edges still reach the region. Example: offsetLeft
		// 100 on width 800 gives margin-left -100px and width 900.0px.
		html += "<iframe style='border:0;margin-left:-" + offsetLeft + "px; margin-top:-" + offsetTop + "px;" + scale + "' scrolling=\"no\" width=\""+ (fixedWidth + offsetLeft) + "px\" height=\"" + (fixedHeight + offsetTop) + "px\" src=\"" + options.get("uri") + "\">";
		html += "</body></html>";
		saveTempFile(htmlFile, html);
		// The uri now names the local wrapper, which loads the decoded site uri in its iframe.
		options.put("uri", "file://" + FileManager.getRootPath(player) + File.separator + htmlFile);
		setReady(true);
	}
}
