/*
 * Launches the player as the home screen does and checks what it starts next: the connect wizard
 * when no server address is stored, or XmdsService once one is. It also checks that MemoryReport
 * turns the shadowed memory figures into a ratio, and how the action bar follows touches and
 * refreshes in the default mode. systemUiChanged stands in for the device's answer to the player's
 * system UI flags, so each test step calls it before reading the bar.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.xmds.XmdsService;

/** The player started as the home screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensTheConnectWizardWithoutAServerAndCollectsWithOne() {
        // The launch intent is resolved from the manifest, so the first assertion pins the
        // launcher entry to Player.
        Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Player.class.getName(), home.getComponent().getClassName());

        // setup() creates, starts and resumes the activity; pause and stop end it before the next
        // launch.
        Robolectric.buildActivity(Player.class, home).setup().pause().stop();
        assertEquals(CmsConnectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // commit() writes at once, so the second launch already reads the address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverAddress", "http://127.0.0.1:9").commit();
        Robolectric.buildActivity(Player.class, home).setup().pause().stop();
        // The same launch now starts collecting instead of opening the wizard.
        assertEquals(XmdsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theMemoryReportGivesTheShareOfTheDeviceMemoryAvailable() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total with 1 GiB available gives 1/4 = 0.25, a quotient that is exact in binary,
        // so the tolerance can be zero.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        assertEquals(0.25, MemoryReport.getFullReport(app).availMemoryRatio, 0);
    }

    @Test
    public void inTheDefaultModeATouchShowsTheActionBarAndTheNextRefreshHidesIt() {
        // The controller is stopped at the end of the test, so no refresh of this player runs into
        // the next test.
        ActivityController<Player> controller = Library.startPlayer();
        Player player = controller.get();
        // The refresh after the action bar duration
        player.refreshRunnable.run();
        systemUiChanged(player);
        assertFalse(player.getActionBar().isShowing());

        // A single down event at 0,0 is enough, sent through the activity's own dispatch.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        systemUiChanged(player);
        assertTrue(player.getActionBar().isShowing());

        player.refreshRunnable.run();
        systemUiChanged(player);
        assertFalse(player.getActionBar().isShowing());
        controller.pause().stop();
    }

    /**
     * What a device of the player's SDK tells the window once it has applied the flags that the
     * player set. (Robolectric's SDK 35 adds the full screen flag of the window, which the
     * listener would take as hidden bars.)
     */
    private static void systemUiChanged(Player player) {
        // Idling first lets the flags the player posts reach the decor view before they are read
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = player.getWindow().getDecorView();
        decor.dispatchSystemUiVisibilityChanged(decor.getSystemUiVisibility());
        // The bar slides in or out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
