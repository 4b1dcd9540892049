package uk.org.galrivio.feed;

/**
 * One item of an RSS or Atom feed. A part the feed does not give is null.
 */
public class FeedItem {
    private String title;
    private String description;
    private String link;
    private String pubDate;

    public FeedItem(String title, String description, String link, String pubDate) {
        this.title = title;
        this.description = description;
        this.link = link;
        this.pubDate = pubDate;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getPubDate() {
        return pubDate;
    }
}
