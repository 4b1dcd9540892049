package uk.org.galrivio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import uk.org.galrivio.player.ViewIds;

/**
 * The start: Robolectric is the device. It creates the Application from the manifest and opens the
 * launcher activity as the home screen would, then runs the main looper, the services that get
 * started and the alarms that come due for the given number of seconds, and writes a picture of
 * the top window. Given a content server address and key, it types them into the connect wizard
 * and presses its connect button, as a user would.
 *
 * Usage: Start SECONDS PICTURE.png [SERVER_ADDRESS SERVER_KEY]
 */
public class Start {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: Start SECONDS PICTURE.png [SERVER_ADDRESS SERVER_KEY]");
            System.exit(2);
        }
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public static class Device {

        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private int startId = 0;

        @Test
        public void run() throws Exception {
            String[] args = System.getProperty("start.args").split("\n");
            long seconds = Long.parseLong(args[0]);
            File picture = new File(args[1]);
            String address = args.length > 3 ? args[2] : null;
            String key = args.length > 3 ? args[3] : null;

            Application app = RuntimeEnvironment.getApplication();
            Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity top = open(home);

            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
            long end = System.nanoTime() + seconds * 1_000_000_000L;
            boolean typed = false;
            while (System.nanoTime() < end) {
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                    top = open(intent);
                }
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    startService(intent);
                }
                while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                    ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
                    if (stopped != null) {
                        stopped.destroy();
                    }
                }
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    boolean elapsed = alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
                    long now = elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
                    if (alarm.triggerAtTime <= now) {
                        alarms.fireAlarm(alarm);
                    }
                }
                if (address != null && !typed && top.findViewById(ViewIds.wizard_cms_connect_button) != null) {
                    ((TextView) top.findViewById(ViewIds.wizard_cms_url)).setText(address);
                    ((TextView) top.findViewById(ViewIds.wizard_server_key)).setText(key);
                    top.findViewById(ViewIds.wizard_cms_connect_button).performClick();
                    typed = true;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }

            View window = top.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + picture.getAbsolutePath() + " showing " + top.getClass().getName());
        }

        private Activity open(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        }

        private void startService(Intent intent) throws ClassNotFoundException {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
