package uk.org.galrivio.media;

import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.database.StatWriter;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Region;
import uk.org.galrivio.xmds.TaskExecutor;

/**
 * Abstract class to track children of this Base Media
 *
 */
public abstract class Media {
    public String type = "Media";
    protected MediaOptions options;
    protected Region region;

    /** Layout Details */
    protected String mediaId;
    protected String kind;
    protected int width = 0;
    protected int height = 0;
    protected int left = 0;
    protected int top = 0;
    protected int layer = 0;

    /** Whether or not this media is ready to use */
    private boolean ready = false;
    protected boolean shown = true; // start off true until told otherwise by the region
    protected int duration;

    /** Handler to control timing */
    private boolean handlerCreated = false;
    protected Handler handler;
    protected boolean paused = false;

    /** child related stuff */
    protected Media parent;
    protected ArrayList<AudioMedia> children;
    protected StatWriter statTracker;
    private int currentIndex = -1;

    /** A pointer to the player object */
    protected Player player;

    /** A pointer to the enclosing layout object */
    protected FrameLayout layout;

    /** Whether the duration has expired or not */
    boolean durationExpired = false;

    /**
     * Runnable for if the duration has finished
     */
    protected Runnable durationTask = new DurationElapsedTask(this);

    public Media(Player player, FrameLayout layout) {
        this.player = player;
        this.layout = layout;
        this.children = new ArrayList<AudioMedia>();
    }

    public MediaOptions getOptions() {
        return this.options;
    }

    /**
     * Set up this media as an audio child of the given parent
     *
     * @param parent  The parent media
     * @param options The options for this media
     */
    public void setupChild(Media parent, MediaOptions options) {
        this.parent = parent;
        this.kind = "audio";
        this.region = null;
        this.width = 0;
        this.height = 0;
        this.left = 0;
        this.top = 0;
        this.layer = 0;
        this.duration = 0;
        this.options = options;
    }

    /**
     * Setup the Base Media Object
     *
     * @param region   The region this media is running on
     * @param mediaId  The Media Id
     * @param kind     The kind of media
     * @param width    The width of the view for this media
     * @param height   The height of the view for this media
     * @param top      The top position of the view for this media
     * @param left     The left position of the view for this media
     * @param layer    The layer of the view for this media
     * @param duration The duration of this media in seconds
     * @param options  The options for this media
     */
    public void setup(final Region region, String mediaId, final String kind, int width, int height, int top,
                      final int left, final int layer, final int duration, final MediaOptions options) {
        this.mediaId = mediaId;
        this.kind = kind;
        this.region = region;
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.layer = layer;
        this.duration = duration;
        this.options = options;

        this.statTracker = new StatWriter(this.player.getApplicationContext(), region.layout.getScheduleId(),
                region.layout.getLayoutId(), mediaId);
    }

    public void addChild(AudioMedia audioMedia) {
        this.children.add(audioMedia);
    }

    public String getMediaId() {
        return this.mediaId;
    }

    public String getKind() {
        return this.kind;
    }

    public void markReady() {
        this.ready = true;
    }

    public void pause() {
        this.paused = true;
    }

    public void start() {
        this.paused = false;
        ensureHandler();

        // Mark the start in the stat tracker
        if (this.statTracker != null) {
            this.statTracker.markStart();
        }

        // Default to 10 seconds if no duration is set
        if (duration == 0) {
            duration = 10;
        }

        this.handler.postDelayed(durationTask, duration * 1000);

        startChild();
    }

    public void startChild() {
        if (this.children.size() > 0) {
            try {
                currentIndex++;
                children.get(currentIndex).start();
            } catch (Exception e) {
                TaskExecutor.submitLog(new LogWriter(this.player.getApplicationContext(), "Media - Start",
                        "Unable to start child audio. E = " + e.getMessage()));
                currentIndex = -1;
            }
        }
    }

    protected void ensureHandler() {
        if (handler == null) {
            this.handler = new Handler();
            this.handlerCreated = true;
        }
    }

    protected void addViewToLayout() {
        // Get the position of the stub
        int stubPosition = layout.indexOfChild(region.getStub());

        // and insert the view there.
        layout.addView(getView(), stubPosition);
    }

    protected void removeViewFromLayout() {
        layout.removeView(getView());
    }

    public void stop() {
        // Mark an end in the stat tracker
        if (this.statTracker != null) {
            this.statTracker.markEnd();
            TaskExecutor.submitDbWrite(this.statTracker);
        }

        // Cancel any timer the player might be running
        if (this.handlerCreated) {
            this.handler.removeCallbacks(durationTask);
        }

        stopChild();
    }

    public void stopChild() {
        if (currentIndex > -1 && currentIndex < children.size()) {
            children.get(currentIndex).setShown(false);
            children.get(currentIndex).stop();
        }
        currentIndex = -1;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    /**
     * Free this object
     */
    public void release() {
        setShown(false);

        if (this.options != null) {
            this.options.clear();
        }

        if (this.children != null) {
            for (AudioMedia audioMedia : children) {
                audioMedia.release();
            }
            children.clear();
            children = null;
        }

        this.options = null;
        this.region = null;
        this.player = null;
        this.layout = null;

        handler = null;
        ready = false;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void nextChild() {
        if (children == null || children.size() == 0) {
            return;
        }

        children.get(currentIndex).stop();
        currentIndex++;

        // Start the next Audio Media if it is still in range.
        if (currentIndex < children.size()) {
            children.get(currentIndex).start();
        }
    }

    protected boolean isDurationExpired() {
        return durationExpired;
    }

    /**
     * Is this Media available at the moment - if it is not, we should not show it
     *
     * @return true if available, otherwise false
     */
    public abstract boolean isAvailable();

    /**
     * Is this Media playable - if it is not playable the region needs to start a tail timer
     *
     * @return true if playable, otherwise false
     */
    public abstract boolean isPlayable();

    public abstract View getView();
}
