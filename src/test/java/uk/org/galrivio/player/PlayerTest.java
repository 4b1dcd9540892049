package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.xmds.XmdsService;

/** The player started as the home screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensTheConnectWizardWithoutAServerAndCollectsWithOne() {
        Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Player.class.getName(), home.getComponent().getClassName());

        Robolectric.buildActivity(Player.class, home).setup().pause().stop();
        assertEquals(CmsConnectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverAddress", "http://127.0.0.1:9").commit();
        Robolectric.buildActivity(Player.class, home).setup().pause().stop();
        assertEquals(XmdsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
