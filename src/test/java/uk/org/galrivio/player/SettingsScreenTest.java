/*
 * Opens SettingsActivity before each test, after XmdsSettings has loaded the same default
 * preferences, and finds its PreferenceFragment under the activity's content view. Rows are driven
 * as a user would, through click(), which finds the row in the fragment's list and then runs the
 * main looper. One test picks a new collect interval from the list dialog and checks the alarm,
 * then the stored value and XmdsSettings once the screen stops. The other follows an image pick
 * through an activity result, then the su check, and reads the splash setting after the screen
 * stops.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import uk.org.galrivio.xmds.StandInCms;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The settings screen saves what the user changes, and XmdsSettings reads it once the screen
 * closes; the splash replacement row stores a picked image as the splash, and the su check still
 * answers once the picker has gone.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<SettingsActivity> screen;
    private PreferenceFragment settings;

    @Before
    public void open() {
        XmdsSettings.load(prefs, app, true);
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The settings fragment is the one placed in the activity's content view.
        settings = (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void aChangedSettingIsSavedAndApplied() {
        // findIndexOfValue finds the entry whose stored value is "600", whatever the order of its
        // labels.
        ListPreference interval = (ListPreference) settings.findPreference("collectInterval");
        click(interval);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, interval.findIndexOfValue("600"), 0);
        // Idling lets the preference change listener run before the alarm is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The licence check follows the new interval at once
        assertEquals(600000, shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().interval);

        // 600 s is 600000 ms; the saved string and XmdsSettings are checked only after stop.
        screen.pause().stop();
        assertEquals("600", prefs.getString("collectInterval", null));
        assertEquals(600000, XmdsSettings.getCollectIntervalMs());
    }

    @Test
    public void aPickedImageIsStoredAsTheSplash() throws Exception {
        File picked = new File(app.getCacheDir(), "lobby.png");
        Files.write(picked.toPath(), new byte[] { 1, 2, 3 });

        click(settings.findPreference("splashScreenReplacement"));
        // The started intent is kept so that the result can be routed back to the same request.
        Intent pick = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker covers the screen until the image comes back
        screen.pause().stop().restart();
        shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        screen.resume();
        // The picked file is copied into the player's storage under its own name.
        assertTrue(FileManager.getFile(app, "lobby.png").exists());

        // The screen still answers once it is back
        Preference su = settings.findPreference("checkSu");
        click(su);
        // The su check answers asynchronously, so the looper is idled on each poll until the
        // summary leaves its description text.
        StandInCms.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !app.getString(StringResourceIds.prefs_check_su_desc).equals(su.getSummary());
        });
        // Shell.SU is not made available in this test, so the summary reports su as unavailable.
        assertEquals(app.getString(StringResourceIds.pref_su_not_available), su.getSummary());

        screen.pause().stop();
        assertEquals("lobby.png", XmdsSettings.getSplashScreenReplacement());
    }

    /**
     * Rows are matched by identity and clicked at their list position; a row not in the list is
     * not clicked.
     */
    private void click(Preference row) {
        ListView rows = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) == row) {
                rows.performItemClick(null, i, 0);
            }
        }
        // Idling runs the click's handlers and shows any dialog before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
