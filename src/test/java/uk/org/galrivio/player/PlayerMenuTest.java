/*
 * start() stores the settings password, loads the settings, builds the Player and fills a RoboMenu
 * from its options menu; select() checks that an item is visible, picks it and idles the main
 * looper. Started activities are only recorded, so open() pops the next one, checks its class and
 * builds that screen from the same intent; dialogs are looked up in the fragment manager by tag.
 * getNextStartedActivity removes what it returns, so each check sees the next start in order.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowStatFs;

import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The options menu of the player: each item opens its screen with its views; with a password set,
 * the password dialog asks first and a wrong password opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Player player;
    private Menu menu;

    @Test
    public void eachItemOpensItsScreen() {
        // An empty password means items open without the password dialog.
        start("");

        select(ViewIds.settings);
        // The settings screen puts its PreferenceFragment in android.R.id.content.
        PreferenceFragment settings = (PreferenceFragment) open(SettingsActivity.class).getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(settings.findPreference("serverAddress"));
        assertTrue(settings.getView().findViewById(android.R.id.list).isShown());

        select(ViewIds.connectWizard);
        assertTrue(open(CmsConnectActivity.class).findViewById(ViewIds.wizard_cms_url).isShown());
        select(ViewIds.licence_check);
        assertTrue(open(LicenceCheckActivity.class).findViewById(ViewIds.wizard_licence_button).isShown());
        select(ViewIds.system_menu);
        // The system menu item starts the platform's settings action rather than a player screen.
        assertEquals("android.settings.SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        select(ViewIds.status);
        assertTrue(text(dialog("InfoScreenDialog"), ViewIds.infoscreen_text).startsWith(app.getString(StringResourceIds.status_general_information)));
        // Closes the status dialog before the about item is picked.
        dialog("InfoScreenDialog").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        select(ViewIds.about);
        assertEquals("Galrivio Player 1.0 R1", text(dialog("AboutScreenDialog"), ViewIds.aboutscreen_dialog_header));

        select(ViewIds.hide_nav);
        // Masking with the flag tests only the hide-navigation bit of the visibility.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, player.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void theStatusDialogShowsTheShareOfStorageUsed() {
        // A quarter of the storage's blocks free
        ShadowStatFs.registerStats(app.getFilesDir(), 100, 25, 25);
        start("");

        select(ViewIds.status);
        String status = text(dialog("InfoScreenDialog"), ViewIds.infoscreen_text);
        // With 100 blocks, 25 free and 25 available, used storage is (100 - 25) / 100 = 75.0%.
        assertTrue(status, status.contains("Internal Storage. 75.0%"));
    }

    @Test
    public void aSetPasswordIsAskedFirst() {
        start("1234");

        select(ViewIds.settings);
        // Picking settings with a password set only shows the dialog; no activity starts yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        password("123");
        // The wrong password starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Picking the item again brings the dialog back for the right password.
        select(ViewIds.settings);
        password("1234");
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private void start(String password) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settingsPassword", password).commit();
        XmdsSettings.load(PreferenceManager.getDefaultSharedPreferences(app), app, true);
        // setup() runs the activity through create, start and resume.
        player = Robolectric.buildActivity(Player.class).setup().get();
        // With no content server set, the connect wizard opens above the player
        assertEquals(CmsConnectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu = new RoboMenu(player);
        // True from onCreateOptionsMenu means the menu is to be shown.
        assertTrue(player.onCreateOptionsMenu(menu));
    }

    private void select(int id) {
        assertTrue(menu.findItem(id).isVisible());
        player.onOptionsItemSelected(menu.findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity open(Class<? extends Activity> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent so the screen gets whatever it carried.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) player.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void password(String typed) {
        AlertDialog dialog = dialog("SettingsPasswordDialog");
        ((EditText) dialog.findViewById(ViewIds.settings_password)).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so any start the click posts has happened before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
