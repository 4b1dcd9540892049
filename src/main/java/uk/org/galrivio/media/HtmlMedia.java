/*
 * Web media with transparency on by default; it refreshes on markReady and is then left paused,
 * and a pause refreshes only when not already paused.
 */
package uk.org.galrivio.media;

import android.widget.FrameLayout;

import uk.org.galrivio.player.Player;

public class HtmlMedia extends WebMedia {
	public final String mediaType = "Html";
	public HtmlMedia(Player player, FrameLayout layout) { super(player,layout); }
	public void markReady() {
		super.markReady();
		transparent = options.getInt("transparency",1) == 1;
		refresh();
		paused = true;
	}
	public void pause() {
		if (!paused) {
			super.pause();
			refresh();
		}
	}
	public boolean isAvailable() { return isReady(); }
}
