/*
 * Checks two filters in TaskExecutor: a LogWriter with an empty message never reaches logcat, and
 * a StatWriter submitted while statsEnabled is false never reaches the stat table. The setting is
 * changed by writing the preference and reloading XmdsSettings before each submit, so each stat is
 * judged against the setting in force when it was submitted.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.database.StatCounter;
import uk.org.galrivio.database.StatWriter;

/**
 * TaskExecutor drops what should not be queued: logs without a message, and stats while stats
 * are off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskExecutorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void emptyLogsAndStatsWhileOffAreDropped() throws Exception {
        // An error log is echoed to logcat only once it has passed the empty-message check.
        TaskExecutor.submitLog(new LogWriter(context, "emptyLog", ""));
        TaskExecutor.submitLog(new LogWriter(context, "fullLog", "failed"));
        assertTrue(ShadowLog.getLogsForTag("emptyLog").isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("fullLog").size());

        // No upload is due, so the stat rows stay in the table.
        StatCounter.setClock(LocalDateTime.now());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Counted before either submit, so the expected total is exactly one row more, whatever
        // rows earlier tests left.
        long before = StatCounter.countStats(context);

        prefs.edit().putBoolean("statsEnabled", false).commit();
        XmdsSettings.load(prefs, context, true);
        TaskExecutor.submitDbWrite(stat(1));

        prefs.edit().putBoolean("statsEnabled", true).commit();
        XmdsSettings.load(prefs, context, true);
        TaskExecutor.submitDbWrite(stat(2));

        // Waits up to 5 s for the first new row, then 200 ms more, so a second row, had the stat
        // sent while stats were off been written, would also be counted.
        long until = System.currentTimeMillis() + 5000;
        while (StatCounter.countStats(context) == before && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(before + 1, StatCounter.countStats(context));
    }

    /**
     * markStart and markEnd are called back to back, so each stat is closed before it is
     * submitted; the layout ids 1 and 2 tell the two apart.
     */
    private StatWriter stat(int layoutId) {
        StatWriter stat = new StatWriter(context, 0, layoutId, "media");
        stat.markStart();
        stat.markEnd();
        return stat;
    }
}
