package uk.org.galrivio.player;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

/**
 * The player's Application for tests (robolectric.properties). A device creates the Application
 * once per process, but Robolectric creates one per test in the same class loader: the default
 * EventBus that the previous one installed is cleared first, so that each test's install runs.
 */
public class TestApplication extends Xibo {
    @Override
    public void onCreate() {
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
