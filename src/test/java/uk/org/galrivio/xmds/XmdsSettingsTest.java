/*
 * Each test writes the default shared preferences, calls XmdsSettings.load with them and reads the
 * static getters back. The server-key test registers the test object on the default EventBus only
 * around the loads whose posts it counts, and onEvent increments tokens. The window test fixes
 * Joda time at 23:00 and restores the system clock in a finally block, so later tests see real
 * time.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.NoSuchElementException;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.event.ClearStatsAndLogsEvent;

/**
 * XmdsSettings.load reads each setting under its key, falls back to its default, and tells the
 * bus when the CMS relationship changes; update and download windows may cross midnight.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmdsSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * JUnit builds a new instance for each test method, so this starts at zero in every test.
     */
    private int tokens = 0;

    /**
     * EventBus finds this method by its onEvent name and parameter type, so only
     * ClearStatsAndLogsEvent posts reach it.
     */
    public void onEvent(ClearStatsAndLogsEvent token) {
        tokens++;
    }

    @Test
    public void loadReadsStoredValuesUnderTheirKeysAndDefaultsTheRest() {
        // Numbers are stored as strings, the form load reads them in; collectInterval is in
        // seconds.
        prefs.edit().putString("actionBarDisplayDuration", "12").putString("maxLogAge", "3")
                .putBoolean("installWithAdb", true).putString("collectInterval", "10").commit();
        XmdsSettings.load(prefs, context, true);

        assertEquals(12, XmdsSettings.getActionBarDisplayDuration());
        assertEquals(3, XmdsSettings.getLogRetentionDays());
        assertTrue(XmdsSettings.useAdb());
        // Seconds become milliseconds, raised to the 30 s minimum.
        assertEquals(30000, XmdsSettings.getCollectIntervalMs());
        // Unset keys give load's defaults, not the fields' initial values.
        assertEquals(640, XmdsSettings.getScreenShotMaxSize());
        assertEquals(XmdsSettings.MODE_SHOW, XmdsSettings.getActionBarMode());
        // With no commands stored, a command's code is not found (as schedules and XMR may name one)
        assertThrows(NoSuchElementException.class, () -> XmdsSettings.findCommand("reboot"));
    }

    @Test
    public void aChangedServerKeyPostsTokenAndAnUnchangedOneDoesNot() {
        prefs.edit().putString("serverKey", "first").commit();
        // Loaded before registering, so the change to "first" is not counted.
        XmdsSettings.load(prefs, context, true);

        EventBus.getDefault().register(this);
        try {
            prefs.edit().putString("serverKey", "second").commit();
            XmdsSettings.load(prefs, context, true);
            // A second load with the same key must post nothing, so exactly one token is expected.
            XmdsSettings.load(prefs, context, true);
        } finally {
            EventBus.getDefault().unregister(this);
        }

        assertEquals(1, tokens);
        assertEquals("second", XmdsSettings.getServerKey());
        assertTrue(XmdsSettings.isRefreshNeeded());
    }

    @Test
    public void windowsCrossingMidnightAreOpenInTheEvening() {
        prefs.edit().putString("updateStartWindow", "22:00").putString("updateEndWindow", "06:00")
                .putString("downloadStartWindow", "22:00").putString("downloadEndWindow", "06:00").commit();
        XmdsSettings.load(prefs, context, true);

        // 23:00 local time lies after the 22:00 start of both windows and before their 06:00 end
        // the next morning.
        DateTimeUtils.setCurrentMillisFixed(new LocalDateTime(2024, 3, 1, 23, 0).toDateTime().getMillis());
        try {
            assertTrue(XmdsSettings.isInUpgradeWindow());
            assertTrue(XmdsSettings.isInDownloadWindow(context));
        } finally {
            // Runs even when an assertion fails, so the fixed time never leaks into other tests.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
