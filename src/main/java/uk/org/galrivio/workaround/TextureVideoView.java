/*
 * Plays one video at a time on a TextureView. setVideoURI builds and prepares a MediaPlayer, the
 * surface callbacks give it a Surface whenever the view's texture exists, and onMeasure sizes the
 * view from the prepared video. The prepared and startWhenPrepared flags let start() be called
 * before preparation ends, and releasePlayer clears both whenever the player goes. The completion
 * and error listeners are copied into each new player inside setVideoURI, so they must be set
 * before it is called.
 */
package uk.org.galrivio.workaround;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * A video player drawn on a TextureView (so it can be moved and faded like any view), driven like
 * a VideoView. It keeps the video's aspect ratio unless setOverrideOnMeasure(true) makes it fill
 * its box.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Null until setVideoURI and again after stopPlayback. prepared is true only while this holds
     * a prepared player, so code guarded by prepared may use it.
     */
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private boolean prepared;
    /**
     * Set when start() comes before preparation ends, so that onPrepared starts playback once it
     * can.
     */
    private boolean startWhenPrepared;
    private boolean overrideOnMeasure;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setOverrideOnMeasure(boolean overrideOnMeasure) {
        this.overrideOnMeasure = overrideOnMeasure;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    /**
     * Starts preparing the video at once; its picture goes to the surface as soon as there is one.
     * A source that cannot be opened is reported to the error listener.
     */
    public void setVideoURI(Uri uri) {
        // Any earlier player is released first, so each call starts from the unprepared state with
        // no pending start.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before requestLayout and start(). This lets onMeasure see the video size,
                // and lets start() play at once instead of only recording the wish again.
                prepared = true;
                requestLayout();
                if (onPreparedListener != null)
                    onPreparedListener.onPrepared(mp);
                if (startWhenPrepared)
                    start();
            }
        });
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        mediaPlayer.setOnErrorListener(onErrorListener);
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            // The texture may not exist yet; in that case onSurfaceTextureAvailable attaches the
            // surface later.
            if (surface != null)
                mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A failed setDataSource or prepareAsync leaves the player unprepared, so a later
            // start() only records the wish.
            if (onErrorListener != null)
                onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void start() {
        if (prepared) {
            startWhenPrepared = false;
            mediaPlayer.start();
        } else {
            startWhenPrepared = true;
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        if (mediaPlayer != null)
            mediaPlayer.stop();
        releasePlayer();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        startWhenPrepared = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        // Fits the video inside the box by shortening whichever side is too long, comparing cross
        // products to avoid dividing. For a 1280x720 box and a 640x480 video, 640*720=460800 is
        // not more than 1280*480=614400. Width therefore becomes 720*640/480=960, giving 960x720.
        if (!overrideOnMeasure && prepared && mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0) {
            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();
            if (videoWidth * height > width * videoHeight)
                height = width * videoHeight / videoWidth;
            else
                width = height * videoWidth / videoHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Wraps the new texture and hands it to any player that was made before the texture
        // existed.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null)
            mediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null)
            mediaPlayer.setSurface(null);
        surface.release();
        surface = null;
        // Returning true tells TextureView to release the texture, now that the player no longer
        // draws on it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
