package uk.org.galrivio.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Environment;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import uk.org.galrivio.xmds.AppSettings;

/**
 * The player's Application for tests (robolectric.properties). A device creates the Application
 * once per process, but Robolectric creates one per test in the same class loader: the default
 * EventBus that the previous one installed is cleared, under EventBus's lock until the install, so
 * that each test's install runs, and so are AppSettings' copies of the preferences that
 * Robolectric empties between tests.
 * Robolectric reports no storage, no memory and no state of the external storage: the device
 * gets the host's, and its external storage is mounted.
 */
public class TestApplication extends Xibo {
    @Override
    public void onCreate() {
        try {
            // AppSettings keeps what it read from the "XIBO" preferences, which Robolectric empties
            // between tests: the licence state and type, install date, ids and XMDS version are
            // forgotten with them.
            for (String name : new String[] { "installationId", "macAddress", "installDate", "licensed" }) {
                Field cached = AppSettings.class.getDeclaredField(name);
                cached.setAccessible(true);
                cached.set(null, null);
            }
            for (String name : new String[] { "licenceMode", "xmdsVersion" }) {
                Field cached = AppSettings.class.getDeclaredField(name);
                cached.setAccessible(true);
                cached.setInt(null, 0);
            }
            Field licenceType = AppSettings.class.getDeclaredField("licenceType");
            licenceType.setAccessible(true);
            licenceType.set(null, "");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // No player of a previous test is running in this one
        setActive(false);
        File files = getFilesDir();
        ShadowStatFs.registerStats(files, blocks(files.getTotalSpace()), blocks(files.getFreeSpace()), blocks(files.getUsableSpace()));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = Runtime.getRuntime().maxMemory();
        memory.availMem = memory.totalMem - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setMemoryInfo(memory);
        for (File external : getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageState(external, Environment.MEDIA_MOUNTED);
        }
        // Threads of the previous test may still ask for the default EventBus: holding its lock from
        // the clearing through the install leaves them no moment to create one in between
        synchronized (EventBus.class) {
            try {
                Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
                defaultInstance.setAccessible(true);
                defaultInstance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }
}
