package uk.org.galrivio.player;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

import uk.org.galrivio.xmds.AppSettings;

/**
 * The player's Application for tests (robolectric.properties). A device creates the Application
 * once per process, but Robolectric creates one per test in the same class loader: the default
 * EventBus that the previous one installed is cleared first, so that each test's install runs, and
 * so are AppSettings' copies of the preferences that Robolectric empties between tests.
 */
public class TestApplication extends Xibo {
    @Override
    public void onCreate() {
        try {
            Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
            defaultInstance.setAccessible(true);
            defaultInstance.set(null, null);

            // AppSettings keeps what it read from the "XIBO" preferences, which Robolectric empties
            // between tests: the licence state, install date and ids are forgotten with them.
            for (String name : new String[] { "installationId", "macAddress", "installDate", "licensed" }) {
                Field cached = AppSettings.class.getDeclaredField(name);
                cached.setAccessible(true);
                cached.set(null, null);
            }
            Field licenceMode = AppSettings.class.getDeclaredField("licenceMode");
            licenceMode.setAccessible(true);
            licenceMode.setInt(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
