package uk.org.galrivio.player;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import de.greenrobot.event.EventBus;
import fi.iki.elonen.SimpleWebServer;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.command.RunnableCommand;
import uk.org.galrivio.database.LogClearer;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.database.StatClearer;
import uk.org.galrivio.event.AssessScheduleEvent;
import uk.org.galrivio.event.BitmapLoader;
import uk.org.galrivio.event.ClearScreenShotRequestEvent;
import uk.org.galrivio.event.ClearStatsAndLogsEvent;
import uk.org.galrivio.event.CollectIntervalChangedEvent;
import uk.org.galrivio.event.CollectNowEvent;
import uk.org.galrivio.event.CommandEvent;
import uk.org.galrivio.event.DefaultLayoutEvent;
import uk.org.galrivio.event.DefaultMediaSwitchedEvent;
import uk.org.galrivio.event.HeartBeatEvent;
import uk.org.galrivio.event.LayoutChangeEvent;
import uk.org.galrivio.event.LayoutCompleteEvent;
import uk.org.galrivio.event.LayoutDownloadedEvent;
import uk.org.galrivio.event.NextScheduleCheckEvent;
import uk.org.galrivio.event.NothingToDownloadEvent;
import uk.org.galrivio.event.Playlist;
import uk.org.galrivio.event.RevertToScheduleEvent;
import uk.org.galrivio.event.ScreenShotIntervalChangedEvent;
import uk.org.galrivio.event.TakeScreenShotEvent;
import uk.org.galrivio.event.UpdateReadyEvent;
import uk.org.galrivio.event.XmrAddressChangedEvent;
import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ScreenShotSender;
import uk.org.galrivio.xmds.StatusUpdateTask;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmds.XmdsSettings;
import uk.org.galrivio.xmr.XmrSubscriberService;

/**
 * Drives the display of the Player: it has the schedule assessed, shows the layouts that the
 * Playlist names in turn in the main view, and acts on the bus events of the rest of the player
 * while started. It also runs the XMR subscriber and the local web server that serves the library.
 */
public class DisplayManager {

    private final String tag = "DisplayManager";

    private final Player player;
    private final FrameLayout container;
    private final ScheduleManager scheduleManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextLayoutTask = new StartNextLayoutRunnable(this);

    /**
     * The layouts of the last Playlist, shown in turn, and the overlays shown above them.
     */
    public ArrayList<LayoutInfo> schedule = new ArrayList<>();
    private ArrayList<LayoutInfo> overlaySchedule = new ArrayList<>();

    /**
     * The schedule summary of the last Playlist.
     */
    public String scheduleKey = "";

    /**
     * When the schedule is next assessed, as the last assessment set it.
     */
    public org.joda.time.LocalDateTime lastScheduleCheck = org.joda.time.LocalDateTime.now();

    /**
     * The layout changes asked for over XMR, until they are done or reverted.
     */
    private final ArrayList<LayoutChangeEvent> jobs = new ArrayList<>();

    /**
     * The default layout of the schedule, shown when none of the Playlist's layouts loads.
     */
    private LayoutInfo defaultItem;

    private Layout currentLayout;
    private final ArrayList<Layout> overlays = new ArrayList<>();
    private int sequence = -1;

    private SimpleWebServer webServer;

    public DisplayManager(Player player) {
        this.player = player;
        this.container = (FrameLayout) player.findViewById(ViewIds.main_layout);
        this.scheduleManager = new ScheduleManager(player);
    }

    /**
     * Starts the display: the bus, XMR, the web server, screen shots and the schedule.
     */
    public void start() throws Exception {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The splash layout and the files the media load by path are shipped as assets
        FileManager fileManager = FileManager.getInstance(player);
        for (String asset : player.getAssets().list("")) {
            fileManager.copyAsset(player, asset);
        }

        startXmr();
        startWebServer();

        if (XmdsSettings.getScreenShotRequestInterval() > 0) {
            ScreenShotReceiver.startScreenShots(player);
        }

        assessSchedule();
    }

    /**
     * Stops everything start began and clears the display. The schedule is forgotten, so the next
     * start shows it again from its first layout.
     */
    public void stop() throws Exception {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        handler.removeCallbacks(nextLayoutTask);

        if (currentLayout != null) {
            dispose(currentLayout);
            currentLayout = null;
        }
        showOverlays(new ArrayList<LayoutInfo>());

        schedule = new ArrayList<>();
        overlaySchedule = new ArrayList<>();
        sequence = -1;

        ScreenShotReceiver.cancelScreenShots(player);
        stopXmr();
        stopWebServer();
    }

    /**
     * Ends the current layout and shows the next one of the schedule. While the regions of the
     * current layout are still leaving, it tries again shortly.
     */
    public void startNextLayout() {
        if (currentLayout != null) {
            if (!currentLayout.isStopped()) {
                currentLayout.stop(false);
            }

            if (currentLayout.anyRegionVisible()) {
                handler.postDelayed(nextLayoutTask, 100);
                return;
            }

            currentLayout.release();
            currentLayout = null;
        }

        Layout next = null;
        for (int i = 0; i < schedule.size() && next == null; i++) {
            sequence = (sequence + 1) % schedule.size();
            next = loadLayout(schedule.get(sequence));
        }

        if (next == null && defaultItem != null) {
            next = loadLayout(defaultItem);
        }

        if (next == null) {
            // Nothing is playable: show the splash
            try {
                next = Layout.create(player, getScreenSize(), container);
            } catch (Exception e) {
                log(LogWriter.TYPE_ERROR, "Unable to show the splash layout. " + e.getMessage());
                return;
            }
        }

        currentLayout = next;
        next.start();
        AppSettings.setPlayerStatus(String.valueOf(next.getLayoutId()));

        // Keep the overlays above the new layout
        for (Layout overlay : overlays) {
            overlay.updateRegions();
        }
    }

    /**
     * The display size, or the screenDimensions setting ("top,left,width,height") when it is set.
     */
    public ImageBounds getScreenSize() {
        String dimensions = XmdsSettings.getScreenDimensions();
        if (!Strings.isNullOrEmpty(dimensions)) {
            try {
                String[] parts = dimensions.split(",");
                return new ImageBounds(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
            } catch (Exception e) {
                log(LogWriter.TYPE_AUDIT, "Invalid screen dimensions " + dimensions + ", using the full screen.");
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        player.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new ImageBounds(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    public void stopXmr() {
        player.stopService(new Intent(player, XmrSubscriberService.class));
    }

    public void stopWebServer() {
        if (webServer != null) {
            webServer.stop();
            webServer = null;
        }
    }

    private void startXmr() {
        if (XmdsSettings.isXmrActive()) {
            Intent intent = new Intent(player, XmrSubscriberService.class);
            intent.putExtra("XMR_ADDRESS", XmdsSettings.getXmrAddress());
            intent.putExtra("XMR_CHANNEL", XmdsSettings.getSettingsHash());
            player.startService(intent);
        }
    }

    /**
     * Serves the library folder at the local url, where web media load their files from.
     */
    private void startWebServer() {
        stopWebServer();
        try {
            webServer = new SimpleWebServer(XmdsSettings.getLocalHost(), XmdsSettings.getServerPort(),
                    new File(FileManager.getRootPath(player)), true);
            webServer.start();
        } catch (Exception e) {
            webServer = null;
            log(LogWriter.TYPE_ERROR, "Unable to start the web server. " + e.getMessage());
        }
    }

    private void assessSchedule() {
        scheduleManager.assessSchedule(schedule, overlaySchedule, jobs,
                (currentLayout == null) ? 0 : currentLayout.getLayoutId());
    }

    private void scheduleNextLayout() {
        handler.removeCallbacks(nextLayoutTask);
        handler.post(nextLayoutTask);
    }

    /**
     * Loads a layout, or gives null when it cannot be loaded or any of its regions cannot run.
     */
    private Layout loadLayout(LayoutInfo item) {
        Layout layout = new Layout(player, getScreenSize(), item, container);
        try {
            layout.load();
            if (layout.areRegionsReady()) {
                return layout;
            }
        } catch (Exception e) {
            log(LogWriter.TYPE_AUDIT, "Unable to load layout " + item.fileName + ". " + e.getMessage());
        }
        dispose(layout);
        return null;
    }

    private void dispose(Layout layout) {
        layout.stop(true);
        layout.release();
    }

    private void showOverlays(ArrayList<LayoutInfo> items) {
        for (Layout overlay : overlays) {
            dispose(overlay);
        }
        overlays.clear();

        for (LayoutInfo item : items) {
            Layout overlay = loadLayout(item);
            if (overlay != null) {
                overlay.start();
                overlays.add(overlay);
            }
        }
    }

    private void log(int type, String message) {
        TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), type, tag, message));
    }

    // Schedule

    /**
     * The schedule file, the library or the schedule-change alarm changed: assess the schedule.
     */
    public void onEventMainThread(AssessScheduleEvent assess) {
        assessSchedule();
    }

    /**
     * A collection found nothing left to download: the layout changes that waited for it can show,
     * and the schedule is assessed.
     */
    public void onEventMainThread(NothingToDownloadEvent nothing) {
        for (LayoutChangeEvent job : jobs) {
            job.downloadRequired = false;
        }
        assessSchedule();
    }

    /**
     * The schedule changed: play the new layouts from the first.
     */
    public void onEventMainThread(Playlist playlist) {
        schedule = playlist.active;
        overlaySchedule = playlist.pending;
        scheduleKey = playlist.label;
        sequence = -1;

        showOverlays(overlaySchedule);
        scheduleNextLayout();
    }

    public void onEvent(NextScheduleCheckEvent next) {
        lastScheduleCheck = next.getTime();
    }

    public void onEvent(DefaultLayoutEvent changed) {
        defaultItem = changed.item;
    }

    /**
     * Every region of a layout has completed: move on from it when it is the one showing. A layout
     * changed to over XMR counts as played.
     */
    public void onEventMainThread(LayoutCompleteEvent completed) {
        if (currentLayout == null || currentLayout.isStopped()
                || completed.getLayoutId() != currentLayout.getLayoutId()
                || !completed.getChangeId().equals(currentLayout.getScheduleItem().changeId)) {
            return;
        }

        for (LayoutChangeEvent job : jobs) {
            if (job.uuid.equals(completed.getChangeId())) {
                job.plays++;
                assessSchedule();
                break;
            }
        }

        scheduleNextLayout();
    }

    /**
     * The default layout moved on to its next media: see whether the schedule has more to show.
     */
    public void onEventMainThread(DefaultMediaSwitchedEvent switched) {
        assessSchedule();
    }

    /**
     * A layout file was downloaded again: stop showing the old copy.
     */
    public void onEventMainThread(LayoutDownloadedEvent downloaded) {
        if (currentLayout != null && currentLayout.getLayoutId() == downloaded.getLayoutId()) {
            scheduleNextLayout();
        }
    }

    // XMR instructions

    /**
     * Change to a layout. A change mode other than queue replaces the changes made before. A change
     * whose download is required starts a collection and shows once it has finished.
     */
    public void onEventMainThread(LayoutChangeEvent job) {
        if (!"queue".equals(job.changeMode)) {
            jobs.clear();
        }
        jobs.add(job);
        if (job.downloadRequired) {
            player.startService(new Intent(player.getApplicationContext(), XmdsService.class));
        }
        assessSchedule();
    }

    /**
     * Revert to the schedule.
     */
    public void onEventMainThread(RevertToScheduleEvent revert) {
        jobs.clear();
        assessSchedule();
    }

    /**
     * Run the command with this code.
     */
    public void onEvent(CommandEvent command) {
        try {
            TaskExecutor.submitCommand(new RunnableCommand(player.getApplicationContext(), XmdsSettings.findCommand(command.text)));
        } catch (NoSuchElementException e) {
            log(LogWriter.TYPE_ERROR, "Unable to run command with code: " + command.text + ". " + e.getMessage());
        }
    }

    /**
     * Clear the stored stats and logs.
     */
    public void onEvent(ClearStatsAndLogsEvent clear) {
        TaskExecutor.submit(new StatClearer(player.getApplicationContext()));
        TaskExecutor.submit(new LogClearer(player.getApplicationContext()));
    }

    /**
     * Collect from the content server now.
     */
    public void onEvent(CollectNowEvent collect) {
        player.startService(new Intent(player.getApplicationContext(), XmdsService.class));
    }

    /**
     * The XMR address changed.
     */
    public void onEvent(XmrAddressChangedEvent changed) {
        stopXmr();
        startXmr();
    }

    // Settings

    /**
     * The collection interval changed.
     */
    public void onEvent(CollectIntervalChangedEvent changed) {
        XmdsServiceReceiver.scheduleXmdsService(player.getApplicationContext());
    }

    /**
     * The screen shot interval changed; 0 turns the periodic screen shots off.
     */
    public void onEvent(ScreenShotIntervalChangedEvent changed) {
        if (changed.interval > 0) {
            ScreenShotReceiver.startScreenShots(player.getApplicationContext());
        } else {
            ScreenShotReceiver.cancelScreenShots(player.getApplicationContext());
        }
    }

    /**
     * The heart beat: report the layout showing.
     */
    public void onEvent(HeartBeatEvent heartBeat) {
        Layout layout = currentLayout;
        TaskExecutor.submitStatusUpdate(new StatusUpdateTask(player.getApplicationContext(),
                (layout == null) ? 0 : layout.getLayoutId()));
    }

    /**
     * An update is ready: hand the APK to the installer. XMR and the web server are stopped only
     * when the installer can go ahead (a system app, or su), as it checks itself.
     */
    public void onEventMainThread(UpdateReadyEvent update) {
        if (InstallService.canInstall(player)) {
            handler.post(new UpdateRunnable(this));
        }

        Intent install = new Intent(player.getApplicationContext(), InstallService.class);
        install.putExtra("apkLocation", update.getName());
        player.startService(install);
    }

    // Screen shots

    /**
     * Take a screen shot and send it, or ask the app set as the screen shot intent to take it.
     */
    public void onEventMainThread(TakeScreenShotEvent take) {
        String action = XmdsSettings.getScreenShotIntent();
        if (!Strings.isNullOrEmpty(action)) {
            player.sendBroadcast(new Intent(action));
            return;
        }

        try {
            View view = player.getWindow().getDecorView().getRootView();
            Bitmap screenShot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(screenShot));
            TaskExecutor.submitScreenShot(new ScreenShotSender(player.getApplicationContext(), screenShot));
        } catch (Exception e) {
            log(LogWriter.TYPE_ERROR, "Unable to take a screen shot. " + e.getMessage());
        }
    }

    /**
     * The requested screen shot is on its way: clear the request.
     */
    public void onEvent(ClearScreenShotRequestEvent clear) {
        XmdsSettings.clearScreenShotRequest(player.getApplicationContext());
    }

    /**
     * Another app sent a screen shot: send it on.
     */
    public void onEventBackgroundThread(BitmapLoader loader) {
        try {
            TaskExecutor.submitScreenShot(new ScreenShotSender(player.getApplicationContext(), loader.loadBitmap()));
        } catch (Exception e) {
            log(LogWriter.TYPE_ERROR, "Unable to read the screen shot " + loader.path + ". " + e.getMessage());
        }
    }
}
