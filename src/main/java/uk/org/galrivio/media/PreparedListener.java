/*
 * Runs once the media player has prepared the clip. It finds the active view, arms the playing
 * check for duration-0 items and applies mute. It then computes the view's size and offsets for
 * aspect scaling, lays the view out directly or builds an entry transition, and starts playback.
 * Any failure, including a missing view reference, is logged and expires the item one second later
 * through durationTask.
 */
package uk.org.galrivio.media;

import android.animation.AnimatorSet;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.player.ImageBounds;
import uk.org.galrivio.workaround.TextureVideoView;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * Prepared Listener
 * -----------------
 */
class PreparedListener implements MediaPlayer.OnPreparedListener {
    private final BaseVideoMedia media;

    PreparedListener(BaseVideoMedia media) {
        this.media = media;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        View videoView;

        try {
            if (XmdsSettings.isUseSurfaceVideoView()) {
                if (media.videoViewRef == null)
                    throw new Exception("Video View is null");

                videoView = media.videoViewRef.get();
            } else {
                if (media.textureViewRef == null)
                    throw new Exception("Video View is null");

                videoView = media.textureViewRef.get();
            }

            if (media.duration == 0) {
                media.playingCheckHandler = new Handler();
                // Example: a 30,000 ms clip arms the check at 35,000 ms, five seconds after it
                // should have completed.
                media.playingCheckHandler.postDelayed(media.playingCheck, mp.getDuration() + 5000);
            }

            // Native looping is off; when loop is set, CompletionListener seeks back to 0 instead.
            mp.setLooping(false);

            if (media.options.getOrDefault("mute", "0").equals("1"))
                mp.setVolume(0.0f, 0.0f);

            int offsetTop = media.top, offsetLeft = media.left;
            int textureHeight = media.height;
            int textureWidth = media.width;

            // handle scaling
            if (media.options.getOrDefault("scaleType", "aspect").equals("aspect")) {
                // Example: a 1920x1080 video (1.78) in an 800x600 region (1.33) is wider, so its
                // height becomes 800/1.78 = 450, and with valign middle the top offset grows by
                // (600-450)/2 = 75.
                float videoProportion = (float) mp.getVideoWidth() / (float) mp.getVideoHeight();

                float screenProportion = (float) textureWidth / textureHeight;

                if (videoProportion > screenProportion) {
                    textureHeight = (int) ((float) media.width / videoProportion);

                    String valign = media.options.getOrDefault("valign", "middle");

                    if (valign.equals("middle")) {
                        offsetTop += (media.height - textureHeight) / 2;
                    } else if (valign.equals("bottom")) {
                        offsetTop += media.height - textureHeight;
                    }
                } else {
                    // Example: a 720x1280 clip (0.5625) in 800x600 gets width 600*0.5625 = 337
                    // (truncated from 337.5), and centred alignment adds (800-337)/2 = 231 to the
                    // left offset.
                    textureWidth = (int) ((float) media.height * videoProportion);

                    String align = media.options.getOrDefault("align", "center");

                    if (align.equals("center")) {
                        offsetLeft += (media.width - textureWidth) / 2;
                    } else if (align.equals("right")) {
                        offsetLeft += media.width - textureWidth;
                    }
                }
            }

            // Transitions are used only with the texture view; the surface view is always placed
            // with layout params.
            boolean shouldAnimate = media.options.isTransition("transIn") && !XmdsSettings.isUseSurfaceVideoView();
            AnimatorSet animatorSet = null;

            // position the video window
            if (shouldAnimate) {
                try {
                    ImageBounds bounds = new ImageBounds(media.top, media.left, media.width, media.height);
                    animatorSet = media.options.buildAnimator(media.player, media.region.layout.display, videoView, bounds, "transIn", "transInDuration", "transInDirection");
                } catch (Exception e) {
                    // If the animator cannot be built, the view falls back to direct placement
                    // below.
                    shouldAnimate = false;
                }
            }
            // When animating, the animator is built from the full region bounds, not the
            // aspect-scaled size, and no layout params are set here.
            if (!shouldAnimate) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(textureWidth, textureHeight);
                params.leftMargin = offsetLeft;
                params.topMargin = offsetTop;

                videoView.setLayoutParams(params);
            }

            // isInLayout exists only from API 18, so older versions request a layout
            // unconditionally.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (!videoView.isInLayout())
                    videoView.requestLayout();
            } else {
                videoView.requestLayout();
            }

            // Only one view type exists per start, so this cast matches the branch taken in
            // start().
            if (XmdsSettings.isUseSurfaceVideoView()) {
                if (!((VideoView) videoView).isPlaying())
                    ((VideoView) videoView).start();
            } else {
                if (!((TextureVideoView) videoView).isPlaying())
                    ((TextureVideoView) videoView).start();
            }

            // start the transition if it is set
            if (shouldAnimate && animatorSet != null)
                animatorSet.start();

        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(media.player.getApplicationContext(), LogWriter.TYPE_AUDIT, media.tag, "Exception in onPrepared: " + e.getMessage()));

            // The expiry is posted on the media's handler one second later, matching the error
            // path.
            if (media.player != null && media.durationTask != null) {
                media.handler.postDelayed(media.durationTask, 1000);
            }
        }
    }
}
