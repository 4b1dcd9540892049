package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import uk.org.galrivio.workaround.CachedBitmap;
import uk.org.galrivio.workaround.SelfRecyclingImageView;
import uk.org.galrivio.workaround.TextureVideoView;

/**
 * A region of layout 1 plays its media in turn, each for its duration of 5 s. The display is
 * Robolectric's 320x470: the 160x90 layout is drawn at twice its size, 145 from the top.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Player> player;

    @After
    public void stop() {
        if (player != null) {
            player.pause().stop();
        }
    }

    @Test
    public void theRegionPlaysAnImageATextATickerAndAVideoInTurn() throws Exception {
        Library.picture("picture.png", 16, 9);
        // The ticker's feed, where a collection leaves it (layout_region_media.xml)
        Library.write("1_r_ticker.xml", "<rss version=\"2.0\"><channel><title>News</title>"
                + "<item><title>First</title><description><![CDATA[<b>One</b>]]></description></item>"
                + "<item><title>Second</title><description>Two</description></item></channel></rss>");
        File clip = Library.file("clip.mp4");
        Files.write(clip.toPath(), new byte[1]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(clip)), new ShadowMediaPlayer.MediaInfo(60000, 100));
        // The video plays in the player's own TextureVideoView, which drives a MediaPlayer
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useSurfaceVideoView", false).commit();
        play(media("image", "<uri>picture.png</uri>", "")
                + media("text", "", "<text>&lt;p&gt;Hello&lt;/p&gt;</text>")
                + media("ticker", "<uri>http%3A%2F%2F127.0.0.1%3A9%2Fnews.rss</uri>", "<template>[Title]: [Description]</template>")
                + media("video", "<uri>clip.mp4</uri>", ""));

        assertTrue(shown() instanceof SelfRecyclingImageView);

        advance();
        assertTrue(page().contains("<p>Hello</p>"));

        advance();
        assertTrue(page().contains("First: <b>One</b>") && page().contains("Second: Two"));

        advance();
        assertTrue(((TextureVideoView) shown()).isPlaying());

        // The region has played all its media: the layout starts again
        advance();
        assertTrue(shown() instanceof SelfRecyclingImageView);
    }

    @Test
    public void aTickerWithADurationPerItemLastsForTheItemsItShows() throws Exception {
        Library.picture("picture.png", 16, 9);
        Library.write("1_r_ticker.xml", "<rss version=\"2.0\"><channel><title>News</title>"
                + "<item><title>First</title></item><item><title>Second</title></item></channel></rss>");
        play(media("ticker", "<uri>http%3A%2F%2F127.0.0.1%3A9%2Fnews.rss</uri><durationIsPerItem>1</durationIsPerItem><numItems>1</numItems>",
                "<template>[Title]</template>") + media("image", "<uri>picture.png</uri>", ""));

        // The page's renderer is told so
        assertTrue(page().contains("durationIsPerItem: true"));
        // One item for 5 s, then the image
        advance();
        assertTrue(shown() instanceof SelfRecyclingImageView);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anImageIsDecodedOnceShownInItsBoxAndReleased() throws Exception {
        Library.picture("square.png", 720, 720);
        play(media("image", "<uri>square.png</uri>", ""));

        SelfRecyclingImageView view = (SelfRecyclingImageView) shown();
        CachedBitmap image = (CachedBitmap) view.getDrawable();
        // Sampled down by 2 towards the region's longest side (320), and cached
        assertEquals(360, image.getBitmapWidth());
        String key = "square.png_" + ViewIds.main_layout + "_r";
        assertSame(image, BitmapCache.getCached(key));
        // Fitted in the middle of the 320x180 region
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals("70,145 180x180", box.leftMargin + "," + box.topMargin + " " + box.width + "x" + box.height);

        // After its 5 s the layout plays again: the view gives the image back, and the cached one
        // is shown anew
        advance();
        assertNull(view.getParent());
        assertNull(view.getDrawable());
        assertSame(image, ((ImageView) shown()).getDrawable());

        // The player stops: no media or view holds the image, so once out of the cache it is freed
        player.pause().stop();
        player = null;
        Field cache = BitmapCache.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((LruCache<String, ?>) cache.get(BitmapCache.instance)).remove(key);
        image.recycle();
        assertFalse(image.isBitmapReady());
    }

    @Test
    public void anImagesAudioPlaysAgainEachTimeTheImageIsShown() throws Exception {
        Library.picture("picture.png", 16, 9);
        File music = Library.file("music.mp3");
        Files.write(music.toPath(), new byte[1]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(music)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> audio = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> audio.add(mediaPlayer));
        // A second region keeps the layout on for 30 s, so the first region plays its media again
        play(media("image", "<uri>picture.png</uri>", "").replace("</media>", "<audio><uri>music.mp3</uri></audio></media>")
                + media("text", "", "<text>Hello</text>") + "</region><region id=\"s\" width=\"160\" height=\"90\" top=\"0\" left=\"0\">"
                + media("text", "", "<text>Hi</text>").replace("\"5\"", "\"30\""));
        assertTrue(audio.get(0).isPlaying());

        // The text, then the image again
        advance();
        advance();
        assertEquals(2, audio.size());
        assertTrue(audio.get(1).isPlaying());
    }

    @Test
    public void anImagesAudioThatCannotBeDecodedIsFlaggedAsUnsupported() throws Exception {
        Library.picture("picture.png", 16, 9);
        // No media info for the file: the media player can't prepare it
        Files.write(Library.file("sound.mp3").toPath(), new byte[1]);
        play(media("image", "<uri>picture.png</uri>", "").replace("</media>", "<audio><uri>sound.mp3</uri></audio></media>"));

        assertEquals("Unsupported Audio. What=1. Extra=0.", FileManager.getInstance(app).getFlags().get("sound.mp3"));
    }

    @Test
    public void aWebPageAnswersItsServersLoginWithTheNameAndPasswordOfItsAddress() throws Exception {
        play(media("webpage", "<uri>http%3A%2F%2Fuser%3Apa%3Ass%40127.0.0.1%3A9%2F</uri>", ""));

        WebView page = (WebView) shown();
        List<String> answers = new ArrayList<>();
        shadowOf(page).getWebViewClient().onReceivedHttpAuthRequest(page, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + " " + password);
            }
        }, "127.0.0.1", "pages");
        assertEquals("[user pa:ss]", answers.toString());
    }

    private static String media(String type, String options, String raw) {
        return "<media id=\"" + type + "\" type=\"" + type + "\" duration=\"5\"><options>" + options + "</options><raw>" + raw + "</raw></media>";
    }

    /** Schedules layout 1 with the media in one region, starts the player and waits for an image's decoding. */
    private void play(String media) throws Exception {
        Library.write("1.xlf", "<layout width=\"160\" height=\"90\" bgcolor=\"#000000\">"
                + "<region id=\"r\" width=\"160\" height=\"90\" top=\"0\" left=\"0\">" + media + "</region></layout>");
        Library.schedule(1);
        player = Library.startPlayer();
        awaitImages();
    }

    /** Runs the player through one media duration. */
    private void advance() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitImages();
    }

    /** Images are decoded on their own thread, which then hands the picture to the main thread. */
    private static void awaitImages() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("PrepareImage")) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one media view in the region. */
    private View shown() {
        ViewGroup display = player.get().findViewById(ViewIds.main_layout);
        View shown = null;
        for (int i = 0; i < display.getChildCount(); i++) {
            if (!(display.getChildAt(i) instanceof ViewStub)) {
                assertNull(shown);
                shown = display.getChildAt(i);
            }
        }
        return shown;
    }

    /** The page that the web view shows. */
    private String page() throws Exception {
        String url = shadowOf((WebView) shown()).getLastLoadedUrl();
        return new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8);
    }
}
