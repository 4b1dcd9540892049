/*
 * Checks that the generated id constants reach the intended resources: a formatted string, a
 * boolean, the connect form's views, and the default settings of the preferences XML. The plain
 * Application in @Config keeps the player's own start-up out of these checks.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The code reaches its resources only by number: aapt must give back the numbers of the id
 * classes, and the settings must be stored as XmdsSettings reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void resourcesAnswerToTheCodesNumbers() {
        // The expected text pins both the id and the string's placeholder, which the argument
        // fills.
        assertEquals("CMS error: refused",
                context.getString(StringResourceIds.status_register_error, "refused"));
        assertTrue(context.getResources().getBoolean(PreferenceIds.prefs_cms_address_enabled));

        View form = LayoutInflater.from(context).inflate(LayoutIds.activity_cms_connect, null);
        assertTrue(form.findViewById(ViewIds.wizard_cms_url) instanceof EditText);
        assertTrue(form.findViewById(ViewIds.wizard_server_key) instanceof EditText);
        assertTrue(form.findViewById(ViewIds.showKeyCheckBox) instanceof CheckBox);
        assertTrue(form.findViewById(ViewIds.wizard_cms_success_message) instanceof TextView);
        // The progress view must start hidden in the layout itself.
        assertEquals(View.GONE, form.findViewById(ViewIds.login_progress).getVisibility());
    }

    @Test
    public void defaultSettingsAreStoredAsXmdsSettingsReadsThem() {
        // With readAgain false, defaults are written only if they have not been applied yet, which
        // holds for the fresh preferences each test gets.
        PreferenceManager.setDefaultValues(context, XmlResourceIds.preferences, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // List settings store numbers as strings, so they are parsed; a missing key gives "" and
        // parseInt throws.
        assertEquals(300, Integer.parseInt(prefs.getString("collectInterval", "")));
        assertEquals(1, Integer.parseInt(prefs.getString("actionBarMode", "")));
        assertEquals("DEMAND", prefs.getString("webViewPluginState", ""));
        assertTrue(prefs.getBoolean("startOnBoot", false));
        // The null fallback tells a stored empty address apart from a missing key.
        assertEquals("", prefs.getString("serverAddress", null));
    }
}
