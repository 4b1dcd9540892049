/*
 * Stores a 30-second start delay, delivers the boot broadcast by idling the main looper, then
 * reads the alarm the receiver set from the shadow AlarmManager and fires it by hand. The upgrade
 * broadcast follows in the same test, and getNextStartedActivity removes each start it returns, so
 * every assertion sees only the start the step before it caused.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The system's boot broadcast reaches the manifest's receiver, which starts the player once the
 * set delay has passed; an upgrade of the app restarts it at once.
 */
@RunWith(RobolectricTestRunner.class)
public class StartOnBootTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void thePlayerStartsAfterTheDelay() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The delay is a string of seconds: 30 here becomes the 30000 ms added to the trigger time
        // below.
        prefs.edit().putString("startOnBootDelay", "30").commit();
        XmdsSettings.load(prefs, app, true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts reach receivers on the main looper, so nothing runs until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm start = alarms.peekNextScheduledAlarm();
        // Robolectric's clock doesn't move on its own, so now plus 30000 ms equals the time the
        // alarm was set for.
        assertEquals(SystemClock.elapsedRealtime() + 30000, start.triggerAtTime);
        // The boot broadcast alone starts no activity; only the alarm does.
        assertNull(shadowOf(app).getNextStartedActivity());

        alarms.fireAlarm(start);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Player.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        // No alarm is fired here, so this start comes straight from the upgrade broadcast.
        assertEquals(Player.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
