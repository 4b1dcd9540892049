package uk.org.galrivio.media;

import android.net.Uri;
import android.widget.FrameLayout;

import java.io.File;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;

/**
 * File based Video Media
 * ----------------------
 * This is the file version of the BaseVideoMedia class
 */
public class FileVideoMedia extends BaseVideoMedia {

    public final String typeName = "Video";


    public FileVideoMedia(Player player, FrameLayout mainLayout) {
        super(player, mainLayout);
    }

    @Override
    public void markReady() {
        super.markReady();

        // The "uri" option is resolved to a local file through FileManager. The media is ready
        // only when it exists as a regular file; a directory of that name does not count.
        File file = FileManager.getFile(player, this.options.get("uri"));

        // check to see if the files exists.
        if (file.exists() && file.isFile()) {
            videoUri = Uri.parse("file://" + file.getAbsolutePath());
            setReady(true);
        } else {
            setReady(false);
        }
    }

    @Override
    public boolean isAvailable() {
        if (!isReady())
            return false;

        // check if the file exists
        FileManager fm = FileManager.getInstance(player);
        // Checked again on every call, so a file removed after markReady makes the media
        // unavailable.
        return fm.isFileAvailable(player, this.options.get("uri"));
    }
}
