/*
 * Application class that also keeps static state shared across the app. onCreate installs the
 * default EventBus, initialises Joda-Time and starts an ANR watchdog reporting to AnrListener.
 * setActive records when a screen became active; isActive is true only within five minutes of
 * that. markStartTime records the time later returned by getUptime.
 */
package uk.org.galrivio.player;

import android.app.Application;

import com.github.anrwatchdog.ANRWatchDog;

import java.util.Calendar;
import java.util.Date;

import net.danlew.android.joda.JodaTimeAndroid;

public class Xibo extends Application {

    private static Date activeSince = null;
    private static Date startTime = null;

    @Override
    public void onCreate() {
        de.greenrobot.event.EventBus.builder().installDefaultEventBus();

        JodaTimeAndroid.init(this);

        // Instantiate ANRWatchDog.
        new ANRWatchDog()
            .setANRListener(new AnrListener(this))
            .start();
        super.onCreate();
    }

    private static boolean interactive = true;

    /**
     * Mark whether the Player is the foreground Activity.
     * @param active
     */
    public static synchronized void setActive(boolean active) {
        if (active) {
            activeSince = new Date();
        } else {
            activeSince = null;
        }
    }

    public static synchronized boolean isActive() {
        // Active, and went active within the last 5 minutes.

        if (activeSince == null)
            return false;

        // Check to see if it was 5 minutes ago.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, -5);

        // Example: active since 10:00 and checked at 10:04, the cutoff is 09:59 so true; checked
        // at 10:06, the cutoff is 10:01 so false.
        return activeSince.after(cal.getTime());
    }

    public static synchronized Date getActiveSince() {
        return activeSince;
    }

    public static synchronized boolean isInteractive() {
        return interactive;
    }

    public static void setInteractive(boolean interactive) {
        Xibo.interactive = interactive;
    }

    public static void markStartTime() {
        Xibo.startTime = new Date();
    }

    public static org.joda.time.DateTime getUptime() {
        if (Xibo.startTime == null) {
            // Before markStartTime is called, a time one year in the past is returned.
            return new org.joda.time.DateTime().minusYears(1);
        } else {
            return new org.joda.time.DateTime(Xibo.startTime);
        }
    }
}
