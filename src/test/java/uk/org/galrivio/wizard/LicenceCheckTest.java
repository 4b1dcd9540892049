package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.player.ViewIds;
import uk.org.galrivio.xmds.StandInCms;

/**
 * The licence wizard stores the e-mail and checks: the licence service can't be reached, and the
 * content server's local check refuses. No licence is granted, and a fresh install is told that it
 * is still in its trial.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theCheckEndsRefused() throws Exception {
        StandInCms.start(context, Files.createTempDirectory("cms").toFile());
        LicenceCheckActivity activity = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();

        activity.urlField.setText("owner@example.com");
        activity.findViewById(ViewIds.wizard_licence_button).performClick();
        StandInCms.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return activity.checkTask == null;
        });

        assertEquals("owner@example.com", PreferenceManager.getDefaultSharedPreferences(context).getString("emailAddress", null));
        String printed = StandInCms.printed("licence check refused");
        assertTrue(printed, printed.contains("licence check refused: id=") && printed.contains("email=owner%40example.com"));
        assertFalse(context.getSharedPreferences("XIBO", Application.MODE_PRIVATE).getBoolean("LICENSED", true));
        // A fresh install is within its trial, whose text the refusal shows.
        assertEquals("Licence check failed. The display is still in its trial period.", String.valueOf(activity.urlField.getError()));
    }
}
