package uk.org.galrivio.media;

import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppSettings;

/**
 * Text Media type in Xibo
 */
public class TextMedia extends WebMedia {
    private String htmlFile;
    public final String typeName = "Text";

    public TextMedia(Player player, FrameLayout layout) {
        super(player, layout);
    }

    @Override
    public void markReady() {
        super.markReady();

        // Configure the media depending upon the options supplied
        if (this.options.getOrDefault("xmds", "0").equals("1") ||
                AppSettings.getXmdsVersion(this.player.getApplicationContext(), false) >= 4) {
            this.loadContent(120);
        } else {
            this.buildHtml();
        }
    }

    @Override
    public void release() {
        try {
            this.htmlFile = null;
        } catch (Exception e) {
            // Not worried about a failure at this point
        }
        super.release();
    }

    @Override
    public boolean isAvailable() {
        // We are available once we are ready.
        // Text is its own thing.
        return isReady();
    }

    private void buildHtml() {
        String html = "<html></html>";

        try {
            html = readHtmlAsset();
        } catch (IOException e) {
            // Not worried
        }

        // Save the html to a file
        this.htmlFile = this.region.layout.getLayoutId() + "_" + this.region.regionName + "_" + this.mediaId + ".html";

        // Insert the JavaScript and text content into the HTML
        String javaScript = this.buildScriptTags();
        String outputHtml = html
                .replace("[[JavaScript]]", javaScript)
                .replace("[[HeadContent]]", this.buildRenderScript("text"))
                .replace("[[BodyContent]]", this.options.get("text"))
                .replace("[[Width]]", this.width + "")
                .replace("[[Height]]", this.height + "")
                .replace("[[ViewPortWidth]]", this.width + "");

        // Save the file
        this.saveTempFile(this.htmlFile, outputHtml);

        this.options.put("uri", "file://" + FileManager.getRootPath(player) + File.separator + this.htmlFile);

        this.setReady(true);
    }
}
