package uk.org.galrivio.player;

import android.animation.AnimatorSet;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.event.DefaultMediaSwitchedEvent;
import uk.org.galrivio.media.AudioMedia;
import uk.org.galrivio.media.DataSetMedia;
import uk.org.galrivio.media.EmbeddedMedia;
import uk.org.galrivio.media.FileVideoMedia;
import uk.org.galrivio.media.FlashMedia;
import uk.org.galrivio.media.HtmlMedia;
import uk.org.galrivio.media.ImageMedia;
import uk.org.galrivio.media.LocalVideoMedia;
import uk.org.galrivio.media.Media;
import uk.org.galrivio.media.MediaOptions;
import uk.org.galrivio.media.ShellCommandMedia;
import uk.org.galrivio.media.TextMedia;
import uk.org.galrivio.media.TickerMedia;
import uk.org.galrivio.media.WebPageMedia;
import uk.org.galrivio.xmds.TaskExecutor;

public class Region {
    
	public String regionName;
	public final String logTag = "Region";
	
	public Layout layout;
	
	private Boolean active = false;
	private Boolean complete = false;
	
	/**
	 * Starts one before the first item so the first startNextMedia call increments it to 0;
	 * preloadMedia also reads -1 as "next is item 0".
	 */
	private int sequenceIndex = -1;
	
	private int width = 0;
	private int height = 0;
	private int top = 0;
	private int left = 0;

	private int zIndex = 1;		
    private MediaOptions options;
    private ArrayList<Media> mediaItems = new ArrayList<Media>();
    
    public ViewStub getStub() {
		return stub;
	}

    public int getZIndex() {
		return zIndex;
	}
    
	public void loadMediaFromXml(Layout layout, String id, int width, int height, int top, int left, int zindex, NodeList nodeList, NodeList optionsNodes, int originalWidth, int originalHeight) {
		this.regionName = id;
		this.layout = layout;
		this.width = width;
		this.height = height;
		this.top = top;
		this.left = left;
		this.zIndex = zindex;
		
		// We may or may not have options in this document
		if (optionsNodes.getLength() > 0)
			options = MediaOptions.fromRegionNodes(optionsNodes);
		else
			options = new MediaOptions();
		
		// Loop through elements "Media" and Add main view and linked audio to arraylist
		for (int k = 0; k < nodeList.getLength(); k++) {
			Node node = nodeList.item(k);
			if (node instanceof Element) {
				Element media = (Element) node;
				String mediaType = media.getAttribute("type");
				String mediaRender = media.getAttribute("render");
				String mediaId = media.getAttribute("id");
				// A missing or non-numeric duration throws NumberFormatException, which ends the
				// whole load loop, not just this item.
				int duration = Integer.parseInt(media.getAttribute("duration"));		

				// Items without an id get a random one so logs can still name them; nextLong can
				// be negative, giving ids like "x-123".
				if (Strings.isNullOrEmpty(mediaId))
					mediaId = "x" + new Random().nextLong();

				// Uses the first options and raw elements directly, so each media element is
				// expected to contain both.
				Node optionsNode = media.getElementsByTagName("options").item(0);
				Node rawNode = media.getElementsByTagName("raw").item(0);
				MediaOptions options = MediaOptions.fromNodes(optionsNode.getChildNodes(), rawNode.getChildNodes());
				// Layout-wide values are copied into every item's options as strings, so each
				// media can read them without a reference to the layout.
				options.put("scaleFactor", this.layout.scale + "");
				options.put("background-color", this.layout.bgColor);
				options.put("background-image", this.layout.background);
				options.put("originalWidth", originalWidth + "");
				options.put("originalHeight", originalHeight + "");

				// Audio for this media item is special.
				// Elements can be nested so find them all and create all the possible audio streams
				List<MediaOptions> a = MediaOptions.parseAudio(media.getElementsByTagName("audio"));
				
				// Setup a media object with the types we know about
				// Once we know what, we can find out if its available and if it can run
				Media m = null;
				// render="html" is checked before type, so any type with that render becomes
				// HtmlMedia.
				if (mediaRender.equals("html")) {
					m = new HtmlMedia(player, container);
				}
				else if (mediaType.equals("image")) { 
					m = new ImageMedia(player, container);
				}
				else if (mediaType.equals("video")) {
					m =  new FileVideoMedia(player, container);
				} else if (mediaType.equals("localvideo")) {
					//To use local VideoMedia
					m =  new LocalVideoMedia(player, container);
				}
				else if (mediaType.equals("text")) {
					m = new TextMedia(player, container);
				}
				else if (mediaType.equals("webpage")) {
					m = new WebPageMedia(player, container);
				}
				else if (mediaType.equals("flash")) {
					m = new FlashMedia(player, container);			
				}
				else if (mediaType.equals("ticker")) {
					m = new TickerMedia(player, container);
				}
				else if (mediaType.equals("embedded")) {
					m = new EmbeddedMedia(player, container);
				}
				else if (mediaType.equals("datasetview")) {
					m = new DataSetMedia(player,container);
				}
				else if (mediaType.equals("shellcommand")) {
					m = new ShellCommandMedia(player, container);
				}
				else if (mediaType.equals("audio")) {
					m = new AudioMedia(player,container);
				}
				else {
					// don't know how to handle this, don't process it
					continue;
				}

				m.setup(this, mediaId, mediaType, this.width, height, top, this.left, this.zIndex, duration, options);

				// An item that fails to become ready is released but still added to mediaItems, so
				// canRun can later report it by id and kind.
				m.markReady();
				if (!m.isReady()) {
					m.release();
				}

				// Each audio element becomes a child of this item; children that fail to become
				// ready are logged with the parent id and dropped.
				for (int j = 0; j < a.size(); j++) {
					
					AudioMedia mAudio = new AudioMedia(player, container);
					
					mAudio.setupChild(m, a.get(j));
					
					mAudio.markReady();
					
					if (mAudio.isReady()) {
						m.addChild(mAudio);
					}
					else {
						TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), LogWriter.TYPE_AUDIT, "Region - setRegionData", "Child Audio Media not initialised. Parent: " + mediaId));
					}
				}
				
				a.clear();
				
				mediaItems.add(m);
			}
		}

		// Forced because the region is not active yet; with sequenceIndex at -1 this pauses item 0
		// ready for show().
		if (mediaItems.size() > 0)
			preloadMedia(true);
		
	}
	
	
	/**
	 * Configure the Region for use
	 */
	public void configure(Layout layout, String id, int width, int height, int top, int left, int zindex) {
		this.regionName = id;
		this.layout = layout;
		this.width = width;
		this.height = height;
		this.top = top;
		this.left = left;
		this.zIndex = zindex;
		this.options = new MediaOptions();
	}

	/**
	 * Add the Media to this region.
	 * Will mark the Media ready meaning it will run regardless.
	 */
	public void addMedia(Media media) {
		media.markReady();
		if (!media.isReady()) {
			media.release();
		}
		mediaItems.add(media);
	}
	
	/**
	 * Call the can run for all media for this region
	 */
	public Boolean canRun() {
		// A region without any media cannot run
		if (mediaItems.size() == 0) {
			TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), LogWriter.TYPE_AUDIT, logTag, "Layout " + layout.getLayoutId() + " cannot run as it has a region without any media assigned"));
			return false;
		}

		Boolean canRun = true;

		// Checks every item instead of stopping at the first failure, so each unavailable item is
		// logged.
		for (Media media : mediaItems) {
			if (!media.isAvailable()) {
				TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), LogWriter.TYPE_AUDIT, "canRun", media.getMediaId() + " in region " + regionName + " failed its \"Can Run\" test. It is a " + media.getKind()));
				canRun = false;
			}
		}

		return canRun;
	}

	public void show(){
		// Make Region Active
		active = true;
			
		// Add Region's View by adding the stub
		container.addView(stub);
			
		// Run the first media item we have
		this.startNextMedia();
		// With a single item the next item is the current one, so there is nothing separate to
		// preload.
		if(mediaItems.size() > 1){
			this.preloadNext();
		}
		
	}

	// Call View transition, if any	
	public void transitionIn(boolean autostart) throws Exception{
				
		// The animation only runs when autostart is false, a transition is set and the current
		// view is playable; otherwise regionExit runs at once.
		if (!autostart && options.isTransition("transitionType") && mediaItems.get(sequenceIndex).isPlayable()) {
			AnimatorSet enterAnimation = options.buildAnimator(player, layout.display, mediaItems.get(sequenceIndex).getView(), null, "transitionType", "transitionDuration", "transitionDirection");
			enterAnimation.addListener(new ControllerResetTask(this));
			enterAnimation.start();
			return;
		} else {
			// No transition physically required
			regionExit();
		}
	
	}
	
	
	/**
	 * Needs options to be set by configure or loadMediaFromXml first, because options.clear() runs
	 * before it is nulled.
	 */
	public void dispose() {
		player = null;
		
		regionName = null;
		layout = null;

		mediaItems = null;

		options.clear();
		options = null;

		stub = null;
	}
	
	// Call View transition, if any	
	public void transitionOut() throws Exception{
		
		// If there is only one media then do a check on the loop property
		// if this doesn't exist then just set as complete (no transition for this media)
		if (mediaItems.size() == 1 && options.getOrDefault("loop", "0").equals("0")) {
			// A single item with loop at its default "0" is not restarted; the region counts as
			// complete instead.
			setComplete(true);
			layout.checkRegionsComplete();
		}
		else if (mediaItems.get(sequenceIndex).getOptions().isTransition("transOut") && mediaItems.get(sequenceIndex).isPlayable()) {

			AnimatorSet exitAnimation = mediaItems.get(sequenceIndex).getOptions().buildAnimator(player, layout.display, mediaItems.get(sequenceIndex).getView(),
					null, "transOut", "transOutDuration", "transOutDirection");

			exitAnimation.addListener(new ControllerStopTask(this));
			exitAnimation.start();
		} else {
			switchMedia();
		}
	
	}

	// Having completed transition out, switch media
	final void switchMedia() {
		try {
			mediaItems.get(sequenceIndex).stop();
			
			this.startNextMedia();
			
			preloadNext();
			
			// Tell the display that the default layout moved on
			if (layout.getScheduleItem().defaultLayout) {
				EventBus.getDefault().post(new DefaultMediaSwitchedEvent());
			}
			
		} catch (Exception e) {
			
			TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), LogWriter.TYPE_AUDIT, logTag, "Exception switching media at sequence: " + sequenceIndex + ". " + e.getMessage()));
			
			// A failed switch ends the region rather than leaving it on a stopped item.
			setComplete(true);
			layout.checkRegionsComplete();
		}
	}
		
	// Region Exit
	// Stops any media that's playing, releases all media and removes the stub view from the layout
	// Signals that we're no longer active (eg not playing media)
	final void regionExit() {
		
		// Only an active region has a current item to stop; every item is released either way.
		if (active) {
			try {
				mediaItems.get(sequenceIndex).setShown(false);
				mediaItems.get(sequenceIndex).stop();
				
			} catch (Exception e) {
				TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), LogWriter.TYPE_AUDIT, logTag, "Exception stopping media in reqion exit at sequence: " + sequenceIndex + ". " + e.getMessage()));
			}
		}
		
		for (Media m : mediaItems) {
			try {
				m.release();
			} catch (Exception e) {
				TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), LogWriter.TYPE_AUDIT, logTag, "Exception cleaning up media in regionExit: " + e.getMessage()));
			}
		}

		if (mediaItems != null) {
			mediaItems.clear();
		}
		
		// Remove Region's View by removing the stub
		container.removeView(stub);
		// Make Region InActive
		active = false;

	}

	// This is the public exit callers use
	public void exit() {
		this.regionExit();
	}
	
	private void preloadNext() {
		this.preloadMedia(false);		
	}
	
	private void preloadMedia(boolean force) {
		try {
			if (active || force) {
				// Preload the next media item
				int nextSequence = sequenceIndex + 1;

				// Wraps to the start, e.g. 3 items at index 2 gives next 3, and 3+1 > 3 resets it
				// to 0.
				if (nextSequence + 1 > mediaItems.size())
					nextSequence = 0;
				
				if (mediaItems.get(nextSequence).isReady()) {
					mediaItems.get(nextSequence).pause();
				}
			}
		} catch (Exception e) {
			TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), LogWriter.TYPE_AUDIT, logTag, "Exception pre-loading media: " + e.getMessage()));
		}
	}
	
	private void startNextMedia() {

		// The current sequence index (revert to if things are done)
		int currentSequence = sequenceIndex;
		
		boolean started = false;
		int mediaCounter = 0;

		while (!started) {
			
			sequenceIndex++;
			
			// Validate the sequence we currently have
			if (sequenceIndex + 1 > mediaItems.size()) {
	
				sequenceIndex = 0;
	
				setComplete(true);
				
				if (layout.checkRegionsComplete()) {				
	
					sequenceIndex = currentSequence;
	
					this.active = false;
	
					return;
				}
			}

			// Try to start the next media in the sequence
			try {
				mediaItems.get(sequenceIndex).start();
				started = true;
			} catch (Exception e) {
				TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), LogWriter.TYPE_AUDIT, logTag, "Exception starting media: " + e.getMessage()));
			} finally {				
				// Counts successes too, but the loop ends on success, so this only limits failed
				// attempts.
				mediaCounter++;
			}
			
			// More attempts than there are media items
			if (mediaCounter > mediaItems.size()) {
				layout.checkRegionsComplete();
				return;
			}
		}
		
	}

	public void setComplete(Boolean complete) {
		this.complete = complete;
	}
	
	public Boolean getComplete() {
		return complete;
	}
	
	public Boolean getActive() {
		return this.active;
	}
	
	public void bringToFront()
	{
		// Bring the current media's view to the front
		if (active) {
			try {
				if (mediaItems.get(sequenceIndex).isPlayable()) {
					mediaItems.get(sequenceIndex).getView().bringToFront();
					container.requestLayout();
				}
			} catch (Exception e) {
				TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), LogWriter.TYPE_AUDIT, logTag, "Region - bringToFront: " + e.getMessage()));
			}
		}
		
	}
	
	private Player player;
	
	// This holds Regions' Media Views
	public FrameLayout container;
	// The top-level stub view per Region. The stub is added to or removed from the container
	// When a Region is shown or exited
	private ViewStub stub;

	Runnable showTask = new ControllerStopTask(this);
	Runnable hideTask = new ControllerResetTask(this);
	
	public Region(Player _player, FrameLayout _container) {
		this.player = _player;
		this.container = _container;

		// A fresh stub per region; show adds it to the container and regionExit removes it.
		stub = new ViewStub(player.getApplicationContext());
	}
}
