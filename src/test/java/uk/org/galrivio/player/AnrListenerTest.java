package uk.org.galrivio.player;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The watchdog that the Application starts logs an ANR when the main thread stops taking its
 * messages for five seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AnrListenerTest {

    @Test
    public void aStuckMainThreadIsLoggedAsAnAnr() throws Exception {
        // This test runs on the main thread and holds it while waiting
        long until = System.currentTimeMillis() + 20000;
        while (ShadowLog.getLogsForTag("ANR").isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertTrue(ShadowLog.getLogsForTag("ANR").get(0).msg.startsWith("Application Not Responding detected. E = Application Not Responding for at least 5000 ms"));
    }
}
