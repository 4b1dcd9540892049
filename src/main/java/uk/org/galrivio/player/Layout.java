package uk.org.galrivio.player;

import android.graphics.Color;
import android.widget.FrameLayout;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.database.StatWriter;
import uk.org.galrivio.event.LayoutCompleteEvent;
import uk.org.galrivio.media.ImageMedia;
import uk.org.galrivio.media.MediaOptions;
import uk.org.galrivio.media.TextMedia;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.StatusUpdateTask;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * A layout built from an XLF file. load parses it into regions that are scaled and centred on the
 * display, start shows them and stop ends them. release disposes them and nulls the region list,
 * after which the layout cannot be started or checked again.
 */
public class Layout {

    public final String tag = "Layout";

    // Layout Configuration Variables
    protected Player player;
    protected FrameLayout container;
    public ImageBounds display;

    protected String bgColor;
    protected String background;
    protected int width;
    protected int height;
    protected int offsetY;
    protected int offsetX;
    protected int zIndex;

    protected ArrayList<Region> regions;
    private int layoutId;
    private String fileName;
    private StatWriter statTracker;
    private LayoutInfo scheduleItem;

    // Does this layout have a background that needs to be scaled
    public double scale = 1;

    // Last modified time of the XLF
    public long lastModified = 0;

    // Has this layout Loaded
    private boolean loaded = false;

    // Has this layout been stopped
    private boolean stopped = false;

    /**
     * New layout class
     * @param player
     */
    public Layout(Player player, ImageBounds display, LayoutInfo scheduleItem, FrameLayout container)
    {
        // Setup a regions array to keep track of our regions
        regions = new ArrayList<Region>();
        this.player = player;
        this.display = display;
        this.layoutId = scheduleItem.layoutId;
        this.fileName = scheduleItem.fileName;
        this.scheduleItem = scheduleItem;
        this.container = container;
    }

    public int getLayoutId()
    {
        return layoutId;
    }

    public int getScheduleId()
    {
        return this.scheduleItem.scheduleId;
    }

    public LayoutInfo getScheduleItem() {
        return scheduleItem;
    }

    /**
     * Parses the XLF and creates the objects for this layout
     * @throws Exception
     */
    public void load() throws Exception {
        try {
            lastModified = FileManager.getFile(player, fileName).lastModified();

            // Open the layout file and read it
            FileInputStream xmlLayout = FileManager.getInstance(player).openFile(player, fileName);

            // Setup the XML Parser
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            // Do not resolve external entities from the layout file
            try
            {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException ignored)
            {
                // The parser does not support these features
            }

            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            Document document;
            try {
                document = documentBuilder.parse(new InputSource(xmlLayout));
            } finally {
                xmlLayout.close();
            }

            Element baseElement = document.getDocumentElement();

            // Width and height must be integers. A missing or non-numeric value throws, and the
            // load fails.
            width = Integer.parseInt(baseElement.getAttribute("width"));
            height = Integer.parseInt(baseElement.getAttribute("height"));
            bgColor = baseElement.getAttribute("bgcolor");
            background = baseElement.getAttribute("background");

            try
            {
                // getAttribute returns "" for a missing attribute, so parseInt throws and the
                // layout zIndex falls back to -1. The background region uses this value, so by
                // default it sorts beneath regions with non-negative indices.
                zIndex = Integer.parseInt(baseElement.getAttribute("zindex"));
            }
            catch (Exception e)
            {
                zIndex = -1;
            }

            // Calculate layout scale
            scale = Math.min((double) display.getWidth() / width, (double) display.getHeight() / height);
            // A zero scale, which comes from a zero display dimension, would collapse every
            // region, so the layout is drawn unscaled instead.
            scale = (scale == 0) ? 1 : scale;

            // Must run after scale is set. It replaces width and height with their scaled values
            // and computes the offsets used by the background and the regions.
            centerLayout();

            // Determine the bgColor
            if (bgColor.equals(""))
                bgColor = "#000000";

            // If this is the default layout, manipulate the bgImage
            boolean defaultLayout = fileName.equals("0.xlf");

            if (defaultLayout) {
                loadDefaultBackground();
            }

            // Does the layout have background image
            if (!background.equals(""))
            {
                // Added before the XLF regions, so the stable sort keeps the background first when
                // zIndex values are equal.
                addBackgroundRegion();
            }

            // Parse the Regions
            NodeList regionNodeList = document.getElementsByTagName("region");

            // Throw an Exception if the XLF has no Regions
            if (regionNodeList.getLength() == 0)
                throw new Exception("Unable to create Layout without any Regions");

            int regionCount = 0;

            // regionCount is declared outside the loop because its final value, the number of
            // region nodes, is passed on to the notice region.
            for (regionCount = 0; regionCount < regionNodeList.getLength(); regionCount++) {
                Node regionNode = regionNodeList.item(regionCount);

                if (regionNode instanceof Element){
                    Element e = (Element)regionNode;

                    // Scale width, height, top and left
                    int scaledWidth = (int)Math.floor(Double.parseDouble(e.getAttribute("width")) * scale);
                    int scaledHeight = (int)Math.floor(Double.parseDouble(e.getAttribute("height")) * scale);
                    int scaledTop = (int)Math.floor(Double.parseDouble(e.getAttribute("top")) * scale);
                    int scaledLeft = (int)Math.floor(Double.parseDouble(e.getAttribute("left")) * scale);

                    int actualWidth = (int)Math.floor(Double.parseDouble(e.getAttribute("width")));
                    int actualHeight = (int)Math.floor(Double.parseDouble(e.getAttribute("height")));

                    if (scaledWidth == 0) {
                        scaledWidth = 10;
                        actualWidth = 10;
                    }

                    if (scaledHeight == 0) {
                        scaledHeight = 10;
                        actualHeight = 10;
                    }

                    // Region zIndex
                    int _zIndex = 0;
                    try
                    {
                        _zIndex = Integer.parseInt(e.getAttribute("zindex"));
                    }
                    catch (Exception ex)
                    {
                        // A region without a numeric zindex takes its 1-based position in the
                        // document.
                        _zIndex = regionCount + 1;
                    }

                    // Create a Region object for this element
                    Region r = new Region(player, container);

                    // Load the regions media from the XML
                    r.loadMediaFromXml(this,
                            e.getAttribute("id"),
                            scaledWidth,
                            scaledHeight,
                            scaledTop + offsetY,
                            scaledLeft + offsetX,
                            _zIndex,
                            e.getElementsByTagName("media"),
                            e.getElementsByTagName("options"),
                            actualWidth,
                            actualHeight);

                    regions.add(r);
                }
            }

            // The licence-mode value is matched as it stands. The notice region is added before
            // sorting, so it takes part in the zIndex ordering.
            if (defaultLayout && AppSettings.getLicenceMode(player) == 3) {
                // Add an extra region with some text in it
                addNoticeRegion(regionCount + 1);
            }

            // Sort the regions into zindex order
            Collections.sort(regions, new RegionOrderComparator(this));

            // Create a Stat Tracker
            statTracker = new StatWriter(player.getApplicationContext(), getScheduleId(), layoutId);

            // Mark the layout as loaded
            loaded = true;
        } catch (Exception e)
        {   // Log and rethrow
            // The original error goes only to the log. Callers see the generic "Unable to create
            // layout" message.
            TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), tag, "Construct Layout " + getLayoutId() + ". E = " + e.getMessage()));

            // Remove any entry we might have in the file manager
            FileManager.getInstance(player).removeEntry(fileName);

            // Keeps areRegionsReady false for a layout whose load failed part way, even if some
            // regions are already in the list.
            loaded = false;

            throw new Exception("Unable to create layout");
        }
    }

    /**
     * Centre the layout being rendered
     */
    private void centerLayout() {
        // Centre our co-ordinates within the display
        int xMovement = 0;
        int yMovement = 0;

        // Example: 1024x768 at scale 1.40625 becomes 1440x1080. On a 1920x1080 display this gives
        // xMovement 240 and yMovement 0.
        width = (int)(width * scale);
        height = (int)(height * scale);

        try
        {
            // Horizontal difference between the display and the layout
            int displayWidth = display.getWidth();
            int layoutWidth = width;
            int xDifference = Math.abs(displayWidth - layoutWidth);

            // Vertical difference between the display and the layout
            int displayHeight = display.getHeight();
            int layoutHeight = height;
            int difference = Math.abs(displayHeight - layoutHeight);
            yMovement = (difference != 0) ? difference / 2 : 0;

            xMovement = (xDifference != 0) ? xDifference / 2 : 0;
        }
        catch (Exception e)
        {
            // Leave the layout uncentred
        }

        // offsetY is added to the top and offsetX to the left of each region
        offsetY = yMovement + display.top;
        offsetX = display.left + xMovement;
    }

    /**
     * Add in a background image if the layout specifies one
     */
    public void addBackgroundRegion() {
        // Add a region to the layout to contain the background image
        Region backgroundRegion = new Region(player, container);

        // Configure the background region so that it covers the entire layout
        backgroundRegion.configure(this, "background", width, height, offsetY, offsetX, zIndex);

        // Configure a media node to contain the file for the background
        MediaOptions options = new MediaOptions();
        options.put("uri", background);
        options.put("scaleType", "stretch");

        ImageMedia media = new ImageMedia(player, container);
        media.setup(backgroundRegion, "background", "image", width, height, offsetY, offsetX, zIndex, 5, options);

        backgroundRegion.addMedia(media);
        regions.add(backgroundRegion);
    }

    /**
     * Add a notice region to the layout
     * @param regionCount
     */
    private void addNoticeRegion(int regionCount) {
        // Add a region to the layout to contain a warning message for the unlicenced layout
        Region warningRegion = new Region(player, container);
        // The notice strip is 100 high and ends at the layout's vertical middle. For example,
        // height 1080 gives top 440.
        warningRegion.configure(this, "notice", width, 100, (height/2) - 100, 0, 1);

        MediaOptions options = new MediaOptions();
        options.put("scaleFactor", scale + "");
        options.put("originalWidth", width + "");
        options.put("originalHeight", height + "");

        // Confige a media node for the text
        String warningText = "<div style='text-align: center; font-size: 50px; color: #FFF'>This client is not licenced. Please contact your provider for instructions.</div>";
        options.put("text", warningText);

        // Configure a text media for the warning
        TextMedia media = new TextMedia(player, container);

        media.setup(warningRegion, "notice", "text", width, 100, (height/2) - 100, regionCount, 1, 30, options);

        warningRegion.addMedia(media);
        regions.add(warningRegion);
    }

    /**
     * Are our regions ready?
     * @return Boolean
     */
    public Boolean areRegionsReady()  {
        // Not ready until load has succeeded. Every region is asked, and a single region that
        // cannot run makes the layout not ready.
        if (!loaded) return false;

        boolean ready = true;
        for (Region r : regions) {
            ready = !r.canRun() ? false : ready;
        }

        return ready;
    }

    /**
     * Start this layout
     */
    public void start() {

        // Mark the Layout as started
        if (statTracker != null)
            statTracker.markStart();

        stopped = false;

        // Set current view and count the ui elements
        childCount = container.getChildCount();

        // Set the background to be correct
        if (!bgColor.equals("")) {
            int color;
            // Color.parseColor accepts only #RRGGBB, #AARRGGBB or a colour name, and throws
            // otherwise; black is then used and the error logged. A four-character code has each
            // digit doubled, so "#FFF" becomes "#FFFFFF".
            try
            {
                // Extend a short colour code
                if (bgColor.length() == 4)
                    bgColor = bgColor.replaceAll("([0-9A-Fa-f])", "$1$1");

                color = Color.parseColor(bgColor);
            }
            catch (Exception ex)
            {
                color = Color.BLACK;
                TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), "start", ex.getMessage()));
            }

            container.setBackgroundColor(color);
        }

        // Iterate through the regions and start each one
        for (Region r : regions) {
            r.show();
        }

        // Send a message to say we've started the layout
        if (XmdsSettings.isCurrentLayoutReportingEnabled())
            TaskExecutor.submitStatusUpdate(new StatusUpdateTask(player.getApplicationContext(), layoutId));
    }

    /**
     * Stops the layout
     */
    public void stop(boolean transition)
    {

        // Mark the Layout as stopped
        if (statTracker != null)
            statTracker.markEnd();

        // Set before the regions are ended, so isStopped reports true even if a region throws.
        stopped = true;

        // Iterate through the view and stop it
        for (Region r : regions) {
            try
            {
                // A region that fails here is logged and exited at once, and the loop carries on
                // with the remaining regions.
                r.transitionIn(transition);
            }
            catch (Exception ex)
            {
                // Log the error and stop the region quickly instead
                TaskExecutor.submitLog(new LogWriter(
                        player.getApplicationContext(), LogWriter.TYPE_AUDIT, tag,
                        "Exception stopping region: " + r.regionName + ". " + ex.getMessage()));

                r.exit();
            }
        }
    }

    public int childCount = 0;

    public void release() {
        // Get rid of views, media nodes, timers and other such things

        // Iterate through the view and get rid of it
        for (Region r : regions) {
            try
            {
                r.dispose();
            }
            catch (Exception ex)
            {
                // Log the error and allow other regions to dispose
                TaskExecutor.submitLog(new LogWriter(
                        player.getApplicationContext(), LogWriter.TYPE_AUDIT, tag,
                        "Exception stopping region: " + r.regionName + ". " + ex.getMessage()));
            }
        }

        // The stat tracker is handed off for upload only after every region has been disposed.
        if (statTracker != null) {
            // Submit the stat tracker to be uploaded
            TaskExecutor.submitDbWrite(statTracker);
        }

        // Null all variables
        regions.clear();
        // Any later call that iterates regions throws NullPointerException.
        regions = null;

        player = null;
        display = null;
        fileName = null;
        bgColor = null;
        background = null;
    }

    // Create a splash layout object
    public static Layout create(Player player, ImageBounds display, FrameLayout container) throws Exception {
        // The splash layout loads immediately, so a parse failure surfaces from create as an
        // exception.
        Layout splash = new Layout(player, display, LayoutInfo.createSplash(), container);
        splash.load();
        return splash;
    }

    // Checks to see whether all regions have completed at least once
    // Also checks whether this layout is an overlay
    // Returns TRUE if all regions are complete and the layout is not an overlay
    public Boolean checkRegionsComplete()
    {
        // Do we need to check regions?
        boolean regionsDone = true;

        // Work out if any regions are not complete yet
        for (Region r : regions) {
            // Every region is checked, not just up to the first incomplete one. The event is
            // posted on each call while all regions are complete, even for an overlay.
            regionsDone = !r.getComplete() ? false : regionsDone;
        }

        // If all regions are complete
        if (regionsDone) {
            // Raise an event
            de.greenrobot.event.EventBus.getDefault().post(new LayoutCompleteEvent(layoutId, scheduleItem));
        }

        // An overlay never counts as complete
        return scheduleItem.overlay || !regionsDone ? false : true;
    }

    /**
     * An empty setting keeps the background taken from the XLF.
     */
    private void loadDefaultBackground() {
        // If we are the default layout
        // Populate the background from the XMDS settings
        if (!XmdsSettings.getSplashScreenReplacement().equals(""))
            background = XmdsSettings.getSplashScreenReplacement();
    }

    @Override
    public String toString()
    {
        return "Layout: " + layoutId;
    }

    public boolean anyRegionVisible() {
        boolean visible = false;
        for (Region r : regions) {
            // True if at least one region is active. False when there are no regions.
            visible = r.getActive() ? true : visible;
        }
        return visible;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void updateRegions() {
        for (Region r : regions) {
            r.bringToFront();
        }
    }
}
