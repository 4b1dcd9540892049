package uk.org.galrivio.feed;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.google.common.io.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedFetcherTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Writes a feed into the library under the name a ticker gives it (layout_region_media.xml). */
    private List<FeedItem> fetch(String xml) throws Exception {
        Files.asCharSink(new File(context.getFilesDir(), "12_r1_m3.xml"), StandardCharsets.UTF_8).write(xml);
        return new FeedFetcher(context, "12_r1_m3.xml").fetch();
    }

    @Test
    public void readsEachItemOfAnRssFeed() throws Exception {
        List<FeedItem> items = fetch("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
                + "<link>http://example.org/</link>"
                + "<item><title>First</title><description><![CDATA[<b>One</b>]]></description>"
                + "<link>http://example.org/1</link><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate></item>"
                + "<item><title>Second &amp; last</title><description>Two</description>"
                + "<link>http://example.org/2</link></item>"
                + "</channel></rss>");

        assertEquals(2, items.size());
        assertEquals("First", items.get(0).getTitle());
        assertEquals("<b>One</b>", items.get(0).getDescription());
        assertEquals("http://example.org/1", items.get(0).getLink());
        assertEquals("Mon, 01 Jan 2024 10:00:00 GMT", items.get(0).getPubDate());
        assertEquals("Second & last", items.get(1).getTitle());
        assertEquals(null, items.get(1).getPubDate());
    }

    @Test
    public void readsAtomEntriesWithTheirPageLink() throws Exception {
        List<FeedItem> items = fetch("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>News</title>"
                + "<entry><title>Only</title><summary>Sum</summary>"
                + "<link rel=\"enclosure\" href=\"http://example.org/a.mp3\"/><link href=\"http://example.org/a\"/>"
                + "<updated>2024-01-01T10:00:00Z</updated></entry></feed>");

        assertEquals(1, items.size());
        assertEquals("Sum", items.get(0).getDescription());
        assertEquals("http://example.org/a", items.get(0).getLink());
        assertEquals("2024-01-01T10:00:00Z", items.get(0).getPubDate());
    }
}
