/*
 * Writes an Atom document into the app's files directory and parses it with FeedFetcher, which is
 * given only the file name. The @Config uses the plain Application class, so the app's own
 * Application isn't created for this test.
 */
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
        // The file is written directly in getFilesDir() under the same name the fetcher receives.
        Files.asCharSink(new File(context.getFilesDir(), "12_r1_m3.xml"), StandardCharsets.UTF_8).write(xml);
        return new FeedFetcher(context, "12_r1_m3.xml").fetch();
    }

    // An RSS feed is read through the ticker that shows it: player/RegionTest.

    @Test
    public void readsAtomEntriesWithTheirPageLink() throws Exception {
        List<FeedItem> items = fetch("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>News</title>"
                + "<entry><title>Only</title><summary>Sum</summary>"
                + "<link rel=\"enclosure\" href=\"http://example.org/a.mp3\"/><link href=\"http://example.org/a\"/>"
                + "<updated>2024-01-01T10:00:00Z</updated></entry></feed>");

        assertEquals(1, items.size());
        // The entry's summary becomes its description.
        assertEquals("Sum", items.get(0).getDescription());
        // Of the two links, the one marked rel="enclosure" is not taken; the link with no rel
        // becomes the page link.
        assertEquals("http://example.org/a", items.get(0).getLink());
        // The updated text is returned unchanged as the publication date.
        assertEquals("2024-01-01T10:00:00Z", items.get(0).getPubDate());
    }
}
