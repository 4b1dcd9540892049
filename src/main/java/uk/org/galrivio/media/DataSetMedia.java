/*
 * Web media that refreshes when marked ready and is then left paused; a pause refreshes again only
 * when it is not already paused.
 */
package uk.org.galrivio.media;

import android.widget.FrameLayout;

import uk.org.galrivio.player.Player;

public class DataSetMedia extends WebMedia {
	public final String mediaType = "DataSet";
	public DataSetMedia(Player player, FrameLayout layout) { super(player,layout); }
	public void markReady() {
		super.markReady();
		refresh();
		paused = true;
	}
	public void pause() {
		if (!paused) {
			super.pause();
			refresh();
		}
	}
}
