package uk.org.galrivio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import uk.org.galrivio.database.InstallHistory;
import uk.org.galrivio.event.UpdateReadyEvent;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.RequiredFilesFetcher;
import uk.org.galrivio.xmds.StandInCms;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * An update that the content server announces with the required files (XMDS v3) is downloaded,
 * dispatched as an UpdateReadyEvent and installed by InstallService: refused without root or
 * system signing, recorded in the install history with su.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private UpdateReadyEvent announced;

    public void onEvent(UpdateReadyEvent ready) {
        announced = ready;
    }

    @After
    public void suOff() {
        Shell.SU.setAvailable(false);
    }

    @Test
    public void anAnnouncedUpdateIsInstalledAndRecorded() throws Exception {
        File folder = Files.createTempDirectory("cms").toFile();
        Files.write(new File(folder, "player-2.apk").toPath(), "APK".getBytes());
        StandInCms.start(context, folder, 3);
        // The player's start records the install; files are fetched while licensed or in the trial
        AppSettings.getInstallationId(context);
        // Room on the device's storage for the download
        ShadowStatFs.registerStats(context.getFilesDir(), 1000, 1000, 1000);

        new RequiredFilesFetcher(context).downloadRequiredFiles();
        StandInCms.await(() -> FileManager.getInstance(context).isFileAvailable(context, "player-2.apk"));
        EventBus.getDefault().register(this);
        new UpdateDispatcher(context).dispatch();
        assertNotNull(announced);

        // What DisplayManager does with the event
        Intent install = new Intent(context, InstallService.class).putExtra("apkLocation", announced.getName());
        Robolectric.buildIntentService(InstallService.class, install).create().handleIntent();
        assertTrue(XmdsSettings.getInstallServiceStatus(), XmdsSettings.getInstallServiceStatus().endsWith("SuperUser Mode not enabled, cannot continue."));
        assertFalse(InstallHistory.isInstalled(context, announced.getName()));

        // Only a test's own call turns su on
        Shell.SU.setAvailable(true);
        Robolectric.buildIntentService(InstallService.class, install).create().handleIntent();
        assertTrue(XmdsSettings.getInstallServiceStatus(), XmdsSettings.getInstallServiceStatus().endsWith("Installed player-2.apk"));
        assertTrue(InstallHistory.isInstalled(context, announced.getName()));
        new UpdateDispatcher(context).dispatch();
        assertEquals(context.getString(uk.org.galrivio.player.StringResourceIds.install_service_up_to_date), XmdsSettings.getInstallServiceStatus());
    }
}
