package uk.org.galrivio.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import java.nio.file.Files;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.StandInCms;
import uk.org.galrivio.xmds.TaskExecutor;

/**
 * Logs and stats are stored in SQLite and, when the upload clock is old enough, sent to the
 * content server with submitLog and submitStats and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        StandInCms.start(context, Files.createTempDirectory("cms").toFile());
    }

    @Test
    public void logsAreStoredPrunedAndUploaded() throws Exception {
        // A row older than the ten days that logs are kept
        ContentValues old = new ContentValues();
        old.put("dt", "2000-01-01 00:00:00");
        old.put("cat", "error");
        old.put("method", "UploadTest");
        old.put("message", "too old");
        DatabaseHelper.getInstance(context).getWritableDatabase().insert("log", null, old);

        // As in a fresh process, the upload clock stands an hour back
        LogCounter.setClock(LocalDateTime.now().minusHours(1));
        TaskExecutor.submitLog(new LogWriter(context, "UploadTest", "stored & sent"));

        String printed = StandInCms.printed("sent</message></trace></log>");
        assertTrue(printed, printed.contains("submitLog received: <log><trace date=\""));
        assertTrue(printed, printed.contains("category=\"error\"><method>UploadTest</method><message>stored &amp; sent</message></trace>"));
        assertFalse(printed, printed.contains("too old"));
        StandInCms.await(() -> LogCounter.countLogs(context) == 0);
        assertEquals(0, LogCounter.countLogs(context));
    }

    @Test
    @Config(qualifiers = "ar-rEG") // a locale that writes its own digits
    public void statsAreStoredAndUploaded() throws Exception {
        String printed = uploadStat("12");
        assertTrue(printed, printed.matches("(?s).*submitStats received: <log><stat type=\"media\" fromdt=\"[-0-9: ]+\" todt=\"[-0-9: ]+\" "
                + "layoutid=\"7\" scheduleid=\"3\" mediaid=\"12\" tag=\"null\"></stat></log>.*"));
        StandInCms.await(() -> StatCounter.countStats(context) == 0);
        assertEquals(0, StatCounter.countStats(context));
    }

    @Test
    public void aStatsMediaIdIsEscapedInTheUpload() throws Exception {
        String printed = uploadStat("news & weather");
        assertTrue(printed, printed.contains("mediaid=\"news &amp; weather\" tag=\"null\"></stat></log>"));
    }

    /**
     * Records one media stat of layout 7 and schedule 3; returns what the server printed of its
     * upload
     */
    private String uploadStat(String mediaId) throws Exception {
        // The player's start records the install; stats go up only while licensed or in the trial
        AppSettings.getInstallationId(context);
        StatCounter.setClock(LocalDateTime.now().minusHours(1));
        StatWriter stat = new StatWriter(context, 3, 7, mediaId);
        stat.markStart();
        stat.markEnd();
        TaskExecutor.submitDbWrite(stat);

        return StandInCms.printed("</stat></log>");
    }
}
