package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.StandInCms;

/**
 * The heart beat that the running player arms reports the current layout as its status through
 * the XMDS client, whose version 3 has no status call and logs the refusal, and is armed again.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aHeartBeatReportsTheStatus() throws Exception {
        StandInCms.start(app, Files.createTempDirectory("cms").toFile(), 3);
        ActivityController<Player> player = Robolectric.buildActivity(Player.class).setup();
        // Runs the work that setup posted to the main looper before the alarms are read.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(heartBeat(alarms));
        shadowOf(Looper.getMainLooper()).idle();
        // The dispatch's log entry may come after the idle, so this waits until its tag has at
        // least one entry.
        StandInCms.await(() -> !ShadowLog.getLogsForTag("LayoutStatusUpdateDispatch - Run").isEmpty());
        assertEquals("Not available in v3", ShadowLog.getLogsForTag("LayoutStatusUpdateDispatch - Run").get(0).msg);
        // After firing, an alarm aimed at HeartBeatReceiver must still be scheduled.
        assertNotNull(heartBeat(alarms));
        player.pause().stop();
    }

    /**
     * Returns the first scheduled alarm whose saved intent names HeartBeatReceiver, or null when
     * there is none.
     */
    private static ShadowAlarmManager.ScheduledAlarm heartBeat(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (HeartBeatReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
