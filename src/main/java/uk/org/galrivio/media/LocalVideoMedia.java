package uk.org.galrivio.media;

import android.net.Uri;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;

/**
 * Plays a video from a local URI.
 */
public class LocalVideoMedia extends BaseVideoMedia {
    public final String typeName;

    public LocalVideoMedia(final Player player, final FrameLayout layout) {
        super(player, layout);
        this.typeName = "LocalVideo";
    }

    @Override
    public void markReady() {
        super.markReady();
        try {
            videoUri = Uri.parse(URLDecoder.decode(this.options.get("uri"), "UTF-8"));
            setReady(true);
        } catch (UnsupportedEncodingException e) {
            setReady(false);
        }
    }

    @Override
    public boolean isAvailable() {
        // return false if it isn't ready or if the file manager flags the uri.
        return isReady() && !FileManager.getInstance(player).hasFlag(options.get("uri"));
    }

}
