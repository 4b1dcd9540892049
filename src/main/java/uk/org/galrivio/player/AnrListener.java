/*
 * Reports a main-thread stall found by the ANR watchdog: each detection becomes an "ANR" log entry
 * carrying the error message, handed to TaskExecutor with the application context taken from the
 * stored app.
 */
package uk.org.galrivio.player;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.xmds.TaskExecutor;

class AnrListener implements ANRWatchDog.ANRListener {
    private final Xibo app;

    AnrListener(Xibo app) {
        this.app = app;
    }

    /**
     * Called when the main thread stops responding.
     *
     * @param error The detected error
     */
    @Override
    public void onAppNotResponding(ANRError error) {
        TaskExecutor.submitLog(new LogWriter(app.getApplicationContext(), "ANR", "Application Not Responding detected. E = " + error.getMessage()));
    }
}
