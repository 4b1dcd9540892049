package uk.org.galrivio.xmds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import uk.org.galrivio.player.FileManager;

@RunWith(RobolectricTestRunner.class)
public class XmdsServiceTest {
    /**
     * (?s) lets .* cross line breaks in the printed output; the group must repeat at least once,
     * so an empty files list, or any file without complete="1", fails the match.
     */
    private static final String INVENTORY = "(?s).*mediaInventory received: <files[^>]*>(<file [^>]*complete=\"1\"[^>]*/>)+</files>.*";

    @Test
    public void collectsTheScheduleAndItsFilesAndReportsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInCms.start(context, new File("stubs/cms/content"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("logLevel", "audit").commit();
        // As the player starts: the hardware key from the installation, the settings loaded
        XmdsSettings.setHardwareKey(context, AppSettings.getInstallationId(context));
        XmdsSettings.load(PreferenceManager.getDefaultSharedPreferences(context), context, true);

        Robolectric.buildService(XmdsService.class).create().get().onHandleIntent(new Intent(context, XmdsService.class));
        // Both conditions are read again on every poll; if ten seconds pass the wait just ends,
        // and the assertions at the end repeat the same checks with the printed text as their
        // message.
        StandInCms.await(() -> StandInCms.printed().matches(INVENTORY) && StandInCms.printed().contains("submitLog received: <log><trace"));

        assertTrue(AppSettings.getSessionFlag());
        FileManager library = FileManager.getInstance(context);
        assertTrue(FileManager.getFile(context, "schedule.xml").isFile());
        assertTrue(library.isFileAvailable(context, "1.xlf") && library.isFileAvailable(context, "picture.png"));
        assertTrue(FileManager.getFile(context, "1_r2_m2.html").isFile());
        String printed = StandInCms.printed();
        assertTrue(printed, printed.matches(INVENTORY) && printed.contains("submitLog received: <log><trace"));
    }

    @Test
    public void theCleanUpOfAMostlyEmptyStorageTakesOnlyOldFilesOffTheList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        XmdsSettings.load(PreferenceManager.getDefaultSharedPreferences(context), context, true);
        // 5 of 100 blocks used
        ShadowStatFs.registerStats(context.getFilesDir(), 100, 95, 95);
        File fresh = new File(context.getFilesDir(), "fresh.png");
        File old = new File(context.getFilesDir(), "old.png");
        assertTrue(fresh.createNewFile() && old.createNewFile());
        // Eight days old
        assertTrue(old.setLastModified(System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L));

        // The empty list names no file to keep, yet the freshly created file stays, so removal
        // here depends on age and not on the list alone.
        FileManager.cleanStaleFiles(context, new ArrayList<>());
        assertTrue(fresh.exists());
        assertFalse(old.exists());
    }
}
