/*
 * Before each test, Library writes a 16 by 9 PNG and layouts 1 and 2, which show it on a solid
 * colour, schedules layout 1 and starts the Player on it. Tests post events on the default
 * EventBus and idle the main looper so the player handles them, then read the main layout's
 * background colour to tell which layout shows. @After pauses and stops the activity that @Before
 * built.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.event.AssessScheduleEvent;
import uk.org.galrivio.event.LayoutChangeEvent;
import uk.org.galrivio.event.NothingToDownloadEvent;
import uk.org.galrivio.event.RevertToScheduleEvent;
import uk.org.galrivio.event.UpdateReadyEvent;
import uk.org.galrivio.workaround.CachedBitmap;
import uk.org.galrivio.xmds.StandInCms;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The player shows the layouts that the schedule names: layout 1 on a red background, layout 2 on
 * a blue one, each with an image. Its status dialog lists the schedule. An update that can't be
 * installed leaves it running.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayManagerTest {

    /**
     * ARGB values as ColorDrawable.getColor returns them: the layouts' #ff0000 and #0000ff with
     * full alpha.
     */
    private static final int RED = 0xffff0000;
    private static final int BLUE = 0xff0000ff;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Player> player;

    @Before
    public void startWithLayoutOneScheduled() throws Exception {
        Library.picture("picture.png", 16, 9);
        layout(1, "#ff0000");
        layout(2, "#0000ff");
        // The schedule's window covers any current time, so layout 1 shows as soon as the player
        // starts.
        Library.schedule(1);

        player = Library.startPlayer();
        assertEquals(RED, background());
    }

    @After
    public void stop() {
        player.pause().stop();
    }

    @Test
    public void aChangedScheduleShowsItsLayout() throws Exception {
        // This only rewrites schedule.xml; the player reacts once the event below is handled.
        Library.schedule(2);
        // As the schedule fetch announces a new schedule
        EventBus.getDefault().post(new AssessScheduleEvent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BLUE, background());
    }

    @Test
    public void anXmrLayoutChangeShowsUntilTheScheduleIsRestored() {
        // changeLayout to layout 2, then revertToSchedule
        EventBus.getDefault().post(new LayoutChangeEvent(2, 0, false, "replace"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BLUE, background());

        EventBus.getDefault().post(new RevertToScheduleEvent());
        shadowOf(Looper.getMainLooper()).idle();
        // The schedule still names layout 1, so reverting brings back red.
        assertEquals(RED, background());
    }

    @Test
    public void anXmrLayoutChangeThatNeedsADownloadShowsOnceTheCollectionEnds() {
        // Clears earlier service starts so the one read below is the start this event causes.
        shadowOf(app).clearStartedServices();
        // The third argument marks the layout as needing a download, so it isn't shown yet and
        // XmdsService is started for the collection.
        EventBus.getDefault().post(new LayoutChangeEvent(2, 0, true, "replace"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RED, background());
        assertEquals(XmdsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The collection found nothing left to download
        EventBus.getDefault().post(new NothingToDownloadEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BLUE, background());
    }

    @Test
    public void eachAssessmentArmsTheNextCheckAfresh() {
        // Past the first check, five minutes after the start
        DateTimeUtils.setCurrentMillisOffset(6 * 60 * 1000);
        // The finally block restores the system clock so later tests see real time even if the
        // assertion fails.
        try {
            EventBus.getDefault().post(new AssessScheduleEvent());
            // Six minutes on, the next check time is set past the moved now instead of being left
            // at the first check.
            assertTrue(player.get().displayManager.lastScheduleCheck.isAfter(LocalDateTime.now()));
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void aRegionWithZIndexZeroShowsAboveTheBackground() throws Exception {
        Library.picture("over.png", 8, 8);
        // Layout 3 has the 16-pixel picture as its background image and one zindex 0 region
        // showing the 8-pixel over.png.
        Library.write("3.xlf", "<layout width=\"160\" height=\"90\" background=\"picture.png\">"
                + "<region id=\"r\" width=\"160\" height=\"90\" top=\"0\" left=\"0\" zindex=\"0\">"
                + "<media id=\"m3\" type=\"image\" duration=\"10\"><options><uri>over.png</uri></options><raw/></media>"
                + "</region></layout>");
        Library.schedule(3);
        EventBus.getDefault().post(new AssessScheduleEvent());
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup main = player.get().findViewById(ViewIds.main_layout);
        List<ImageView> images = new ArrayList<>();
        // Images are decoded on their own thread, which then hands the picture to the main thread
        StandInCms.await(() -> {
            // Idled inside the poll, so each pass runs what the decoding thread has posted before
            // the ImageViews are counted.
            shadowOf(Looper.getMainLooper()).idle();
            images.clear();
            for (int i = 0; i < main.getChildCount(); i++) {
                if (main.getChildAt(i) instanceof ImageView) {
                    images.add((ImageView) main.getChildAt(i));
                }
            }
            return images.size() == 2;
        });
        // The region's ImageView comes second in child order, after the background's, and its
        // width of 8 shows it holds over.png rather than the 16-pixel picture.
        assertEquals(8, ((CachedBitmap) images.get(1).getDrawable()).getBitmapWidth());
    }

    @Test
    public void anUpdateThatCannotBeInstalledLeavesXmrAndTheWebServerRunning() throws Exception {
        // The path names update.apk, registered with the FileManager but never written.
        EventBus.getDefault().post(new UpdateReadyEvent(Library.file("update.apk").getPath()));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStoppedService());
        // openStream throws unless the local web server still answers for picture.png.
        new URL("http://" + XmdsSettings.getLocalHost() + ":" + XmdsSettings.getServerPort() + "/picture.png").openStream().close();
    }

    @Test
    public void theStatusDialogListsTheSchedule() {
        player.get().onOptionsItemSelected(new RoboMenuItem(ViewIds.status));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog status = ((DialogFragment) player.get().getFragmentManager().findFragmentByTag("InfoScreenDialog")).getDialog();

        String text = ((TextView) status.findViewById(ViewIds.infoscreen_text)).getText().toString();
        // Each entry is followed by a comma, a space and a newline; only layout 1 is scheduled and
        // valid.
        assertTrue(text, text.contains("Scheduled layouts: 1, \nValid layouts: 1, \n"));
        status.dismiss();
    }

    private int background() {
        return ((ColorDrawable) player.get().findViewById(ViewIds.main_layout).getBackground()).getColor();
    }

    private void layout(int id, String colour) throws Exception {
        // Each layout's media gets id m plus the layout number, and the file goes through Library
        // so the FileManager knows its name.
        Library.write(id + ".xlf", "<layout width=\"160\" height=\"90\" bgcolor=\"" + colour + "\">"
                + "<region id=\"r\" width=\"160\" height=\"90\" top=\"0\" left=\"0\">"
                + "<media id=\"m" + id + "\" type=\"image\" duration=\"10\"><options><uri>picture.png</uri></options><raw/></media>"
                + "</region></layout>");
    }
}
