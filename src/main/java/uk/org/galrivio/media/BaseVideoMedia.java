/*
 * Plays a video from videoUri inside the region by building one view per start(). The surface-view
 * setting decides whether that view is a VideoView (or its stretching subclass) or a
 * TextureVideoView. The shared completion, error and prepared listeners are attached to the view.
 * start() creates the view, registers the listeners and adds it to the layout before setting the
 * URI, so preparation ends in PreparedListener, which sizes the view and starts playback. The
 * views are held through weak references that stop() clears and nulls, and those references also
 * decide getView() and isPlayable().
 */
package uk.org.galrivio.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.TextureVideoView;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * Base Video Media
 * ----------------
 * This is the base class for the file and url version of video media.
 */
public class BaseVideoMedia extends Media {
    /**
     * Log tag for this class; the listeners also use it for their log entries.
     */
    public final String tag = "VideoMedia";

    protected Uri videoUri;

    /**
     * Only one of these two references is set per start(), matching the surface-view setting; the
     * listeners read them to reach the view.
     */
    WeakReference<VideoView> videoViewRef;
    WeakReference<TextureVideoView> textureViewRef;

    /**
     * Posted by PreparedListener only for duration-0 items, as a fallback that forces expiry if
     * the clip has not ended five seconds after its length.
     */
    Runnable playingCheck = new PlayingCheckTask(this);
    /**
     * Created by PreparedListener and nulled in stop() after its pending check is removed.
     */
    Handler playingCheckHandler;
    MediaPlayer.OnCompletionListener completionListener = new CompletionListener(this);
    MediaPlayer.OnErrorListener errorListener = new ErrorListener(this);
    MediaPlayer.OnPreparedListener preparedListener = new PreparedListener(this);

    public BaseVideoMedia(Player player, FrameLayout mainLayout) {
        super(player, mainLayout);
    }

    @Override
    public boolean isAvailable() {
        return isReady();
    }

    @Override
    public void start() {
        if (XmdsSettings.isUseSurfaceVideoView()) {
            VideoView videoView;

            // Any scaleType other than aspect uses the stretching view; aspect fitting is done
            // later in PreparedListener by resizing the view.
            if (options.getOrDefault("scaleType", "aspect").equals("aspect")) {
                videoView = new VideoView(player.getApplicationContext());
            } else {
                videoView = new StretchVideoView(player.getApplicationContext());
            }

            videoViewRef = new WeakReference<>(videoView);

            // we should manage duration and completion with our own timer.
            if (duration == 0) {
                // With duration 0, the clip's own end decides expiry (CompletionListener runs
                // durationTask), so the base timer in super.start() is not started. Only this
                // branch also calls startChild.
                statTracker.markStart();
                this.startChild();
            } else {
                super.start();
            }

            ensureHandler();

            videoView.setOnCompletionListener(completionListener);
            videoView.setOnErrorListener(errorListener);
            videoView.setOnPreparedListener(preparedListener);

            addViewToLayout();

            // The URI is set last, after listeners and layout are in place, so onPrepared finds
            // videoViewRef already set.
            videoView.setVideoURI(videoUri);


        } else {
            TextureVideoView textureVideoView = new TextureVideoView(player.getApplicationContext(), null);


            textureViewRef = new WeakReference<>(textureVideoView);

            if (!options.getOrDefault("scaleType", "aspect").equals("aspect")) {
                // For this view type, a non-aspect scaleType switches on the view's measure
                // override instead of using a separate stretching class.
                textureVideoView.setOverrideOnMeasure(true);
            }

            // we should manage duration and completion with our own timer.
            if (duration == 0) {
                statTracker.markStart();
            } else {
                super.start();
            }

            ensureHandler();

            textureVideoView.setOnCompletionListener(completionListener);
            textureVideoView.setOnErrorListener(errorListener);
            textureVideoView.setOnPreparedListener(preparedListener);

            addViewToLayout();

            textureVideoView.setVideoURI(videoUri);
        }
    }

    @Override
    public void stop() {
        // Failures here are logged and swallowed so that super.stop() still runs.
        try {
            if (textureViewRef != null) {
                TextureVideoView textureVideoView = this.textureViewRef.get();

                if (textureVideoView.isPlaying()) {
                    textureVideoView.stopPlayback();
                }

                removeViewFromLayout();

                this.textureViewRef.clear();
                this.textureViewRef = null;
            }

            if (videoViewRef != null) {
                VideoView videoView = this.videoViewRef.get();

                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }

                removeViewFromLayout();

                videoViewRef.clear();
                videoViewRef = null;
            }

            // Removes any pending forced-expiry check so it cannot fire after the item has
            // stopped.
            if (playingCheckHandler != null && playingCheck != null) {
                playingCheckHandler.removeCallbacks(playingCheck);
                playingCheckHandler = null;
            }

        } catch (Exception e) {
            Log.e(tag, "Unknown error in stop. e = " + e.getMessage());
        }

        super.stop();
    }

    @Override
    public View getView() {
        // The texture reference is checked first; get() returns null once the referenced view has
        // been collected.
        if (textureViewRef != null)
            return textureViewRef.get();
        else if (videoViewRef != null)
            return videoViewRef.get();

        return null;
    }

    @Override
    public boolean isPlayable() {
        // True only between start() and stop().
        return textureViewRef != null || videoViewRef != null;
    }
}
