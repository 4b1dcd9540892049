package uk.org.galrivio.media;

import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;

import uk.org.galrivio.error.ConnectionException;
import uk.org.galrivio.feed.FeedFetcher;
import uk.org.galrivio.feed.FeedItem;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsGetResource;

/**
 * Ticker media rendered as HTML from a feed.
 */
public class TickerMedia extends WebMedia {
    private String xmlFile;
    private String feedUrl;
    private String htmlFile;
    public final String typeName = "Ticker";

    public TickerMedia(Player player, FrameLayout layout) {
        super(player, layout);
    }

    @Override
    public void markReady() {
        super.markReady();

        // Configure the media depending upon the options supplied
        if (this.options.getOrDefault("xmds", "0").equals("1") ||
                AppSettings.getXmdsVersion(this.player.getApplicationContext(), false) >= 4) {
            this.refresh();
            this.paused = true; // prevent this from refreshing on pause
        } else {
            this.buildTicker();
        }
    }

    @Override
    public void pause() {
        if (!this.paused) {
            super.pause();
            if (this.options.getOrDefault("xmds", "0").equals("1") ||
                    AppSettings.getXmdsVersion(this.player.getApplicationContext(), false) >= 4) {
                this.refresh();
            }
        }
    }


    private void buildTicker() {
        String html = "<html></html>";

        try {
            html = readHtmlAsset();
        } catch (IOException e) {
            // Not worried
        }

        // Save the html to a file
        this.xmlFile = this.region.layout.getLayoutId() + "_" + this.region.regionName + "_" + this.mediaId + ".xml";
        this.htmlFile = this.region.layout.getLayoutId() + "_" + this.region.regionName + "_" + this.mediaId + ".html";
        Boolean updateXml = false;
        String itemsHtml;

        try {
            // Get the feed URL
            feedUrl = URLDecoder.decode(this.options.get("uri"), "UTF-8");

            // Get the update interval out of the options (with a default of 5 minutes)
            File file = FileManager.getFile(this.player, this.xmlFile);
            int updateInterval = Integer.parseInt(this.options.getOrDefault("updateInterval", "5"));
            Date nowDate = new Date();
            if (!file.exists() || updateInterval == 0) {
                try {
                    XmdsGetResource xmdsRequest = new XmdsGetResource(this.player.getApplicationContext(), feedUrl, this.xmlFile);
                    TaskExecutor.submitXmdsRequest(xmdsRequest);
                } catch (ConnectionException e) {
                    TaskExecutor.submitLog(new LogWriter(this.player.getApplicationContext(), LogWriter.TYPE_AUDIT, "Ticker", e.getMessage()));
                }

                if (!file.exists()) {
                    throw new Exception("File does not exist");
                }
                updateXml = false;
            } else {
                Date dueDate = new Date(file.lastModified() + (updateInterval * 60 * 1000L));

                updateXml = (dueDate.getTime() < nowDate.getTime());
            }

            itemsHtml = this.buildItems();
        } catch (Exception e) {
            this.setReady(false);
            return;
        }

        // Insert the JavaScript and text content into the HTML
        String javaScript = this.buildScriptTags();
        String outputHtml = html
                .replace("[[JavaScript]]", javaScript)
                .replace("[[HeadContent]]", this.buildRenderScript("ticker"))
                .replace("[[BodyContent]]", itemsHtml)
                .replace("[[Width]]", this.width + "")
                .replace("[[Height]]", this.height + "")
                .replace("[[ViewPortWidth]]", this.width + "");

        // Save the file
        this.saveTempFile(this.htmlFile, outputHtml);

        this.options.put("uri", "file://" + FileManager.getRootPath(this.player) + File.separator + this.htmlFile);

        if (updateXml) {
            try {
                XmdsGetResource xmdsRequest = new XmdsGetResource(this.player.getApplicationContext(), feedUrl, this.xmlFile);
                TaskExecutor.submitXmdsRequest(xmdsRequest);
            } catch (ConnectionException e) {
                TaskExecutor.submitLog(new LogWriter(this.player.getApplicationContext(), LogWriter.TYPE_AUDIT, "Ticker", e.getMessage()));
            }
        }

        this.setReady(true);
    }

    private String buildItems() throws Exception {
        StringBuilder feeds = new StringBuilder();

        // Get the template to use for each feedItems
        final String template = this.options.get("template");

        if (template.isEmpty()) {
            throw new Exception("Empty template in Options for " + this.mediaId);
        }

        // What sort of ticker is this
        String direction = this.options.getOrDefault("direction", "none");
        String takeItemsFrom = this.options.getOrDefault("takeItemsFrom", "start");
        boolean durationPerItem = this.options.getInt("durationIsPerItem", 0) != 0;
        int currentItem = 0;
        int amountToTake = this.options.getInt("numItems", 0);

        FeedFetcher feedFetcher = new FeedFetcher(this.player, xmlFile);

        // Fetch all the feeds from the current xml
        List<FeedItem> feedItems = feedFetcher.fetch();

        if (feedItems.size() == 0) {
            // Set 10 seconds as the duration because we have nothing to show here.
            this.duration = 10;
            return feeds.toString();
        }

        if (amountToTake == 0) {
            amountToTake = feedItems.size();
        }

        if (durationPerItem) {
            // Multiply the duration by the number of feed items shown
            this.duration = this.duration * Math.min(amountToTake, feedItems.size());
        }

        for (FeedItem feedItem : feedItems) {
            currentItem++;

            if (takeItemsFrom.equals("end") && currentItem <= (feedItems.size() - amountToTake)) {
                continue;
            } else if (takeItemsFrom.equals("start") && currentItem > amountToTake) {
                break;
            }

            // Build up the template
            String item = template;

            try {
                item = item.replace("[Title]", feedItem.getTitle());
                item = item.replace("[Description]", feedItem.getDescription());
                item = item.replace("[Link]", feedItem.getLink());
                item = item.replace("[Date]", feedItem.getPubDate());
            } catch (Exception e) {
                // We likely have a feed that doesn't conform to the standard rss item.
                // We'll keep the template as far as it was filled in and move on from here.
            }

            if (direction.equals("left") || direction.equals("right")) {
                feeds.append("<span class=\"article\">" + item + "</span>");
            } else {
                feeds.append("<div class=\"XiboRssItem\">" + item + "</div>");
            }
        }

        return feeds.toString();
    }

    @Override
    public void release() {
        try {
            // clear the file and feed fields
            this.xmlFile = null;
            this.htmlFile = null;
            this.feedUrl = null;
        } catch (Exception e) {
            // Not worried about a failure at this point
        }

        super.release();
    }

    @Override
    public boolean isAvailable() {
        // We are available once we are ready.
        return isReady();
    }
}
