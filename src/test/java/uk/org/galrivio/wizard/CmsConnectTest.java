package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.player.ViewIds;
import uk.org.galrivio.xmds.StandInCms;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The connect wizard refuses an empty address, leaves the connecting flag as it was after an
 * unreachable one and shows the server's refusal of a wrong key; given the content server's address
 * and key, it stores them, registers the display and goes on to the licence page.
 */
@RunWith(RobolectricTestRunner.class)
public class CmsConnectTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theWizardStoresTheServerAndRegisters() throws Exception {
        StandInCms.start(context, Files.createTempDirectory("cms").toFile());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The address StandInCms.start just stored is kept here, because the next line removes it
        // so the wizard starts with no server set.
        String address = prefs.getString("serverAddress", null);
        prefs.edit().remove("serverAddress").remove("serverKey").commit();
        // Reloads the settings so XmdsSettings no longer holds the removed address and key before
        // the wizard is built.
        XmdsSettings.load(prefs, context, true);
        CmsConnectActivity wizard = Robolectric.buildActivity(CmsConnectActivity.class).setup().get();

        connect(wizard, "", "KEY");
        assertEquals("This field is required", wizard.urlField.getError().toString());
        // The empty address is caught before any task is created, so connectTask is still null
        // after the wait.
        assertNull(wizard.connectTask);

        // Nothing is expected to listen on loopback port 1, so this attempt fails on the network
        // rather than with an answer from a server.
        connect(wizard, "http://127.0.0.1:1", "KEY");
        assertFalse(XmdsSettings.getConnectingFlag());

        connect(wizard, address, "WRONG");
        assertEquals("CMS error: Server key incorrect", wizard.urlField.getError().toString());
        assertEquals("CMS error: Server key incorrect", wizard.errorText.getText().toString());

        connect(wizard, address, "KEY");
        assertEquals(address, prefs.getString("serverAddress", null));
        assertEquals("KEY", prefs.getString("serverKey", null));
        assertTrue(StandInCms.printed("registerDisplay: ").contains("(display-1) ready"));
        assertTrue(((TextView) wizard.successView).getText().toString().startsWith("Registered - config checked at"));

        // Advances the main looper's clock by 1.5 s so anything posted with a delay up to that
        // runs before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(LicenceCheckActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }

    /**
     * Waits at most StandInCms.await's ten seconds, idling the main looper on each poll so results
     * posted back to the main thread are delivered. If the time runs out it returns without
     * failing, and the caller's assertions report the problem.
     */
    private static void connect(CmsConnectActivity wizard, String address, String key) throws InterruptedException {
        wizard.urlField.setText(address);
        wizard.keyField.setText(key);
        wizard.findViewById(ViewIds.wizard_cms_connect_button).performClick();
        StandInCms.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return wizard.connectTask == null;
        });
    }
}
