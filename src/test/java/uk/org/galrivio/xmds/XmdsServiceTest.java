package uk.org.galrivio.xmds;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.org.galrivio.player.FileManager;

@RunWith(RobolectricTestRunner.class)
public class XmdsServiceTest {
    private static final String INVENTORY = "(?s).*mediaInventory received: <files [^>]*>(<file [^>]*complete=\"1\"[^>]*/>)+</files>.*";

    @Test
    public void collectsTheScheduleAndItsFilesAndReportsBack() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Context context = FileDownloadTaskTest.startServer(new File("stubs/cms/content"));
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("logLevel", "audit").commit();
            // A device reads the installation once per process, Robolectric runs every test in one
            for (String name : new String[] {"installationId", "installDate"}) {
                Field field = AppSettings.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            // As the player starts: the hardware key from the installation, the settings loaded
            XmdsSettings.setHardwareKey(context, AppSettings.getInstallationId(context));
            XmdsSettings.load(PreferenceManager.getDefaultSharedPreferences(context), context, true);

            Robolectric.buildService(XmdsService.class).create().get().onHandleIntent(new Intent(context, XmdsService.class));
            for (int i = 0; i < 300 && !(printed.toString().matches(INVENTORY) && printed.toString().contains("submitLog received: <log><trace")); i++) {
                Thread.sleep(100);
            }

            assertTrue(AppSettings.getSessionFlag());
            FileManager library = FileManager.getInstance(context);
            assertTrue(FileManager.getFile(context, "schedule.xml").isFile());
            assertTrue(library.isFileAvailable(context, "1.xlf") && library.isFileAvailable(context, "picture.png"));
            assertTrue(FileManager.getFile(context, "1_r2_m2.html").isFile());
            assertTrue(printed.toString(), printed.toString().matches(INVENTORY) && printed.toString().contains("submitLog received: <log><trace"));
        } finally {
            System.setOut(out);
            out.print(printed);
        }
    }
}
