package uk.org.galrivio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.org.galrivio.player.ViewIds;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The start: Robolectric is the device. It creates the Application from the manifest and opens the
 * launcher activity as the home screen would, then runs the main looper, the services that get
 * started and the alarms that come due for the given number of seconds, and writes a picture of
 * the top window. Given a content server address and key, it types them into the connect wizard
 * and presses its connect button, as a user would. Settings given as name=value are provisioned
 * into the player's preferences before it opens, as a device's administrator would. Beside the
 * picture it writes the display's XMR channel and public key, which a content server holds for it.
 * Its media player plays every data source, as a device's decoder would.
 *
 * Usage: Start SECONDS PICTURE.png [SERVER_ADDRESS SERVER_KEY] [name=value ...]
 */
public class Start {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: Start SECONDS PICTURE.png [SERVER_ADDRESS SERVER_KEY] [name=value ...]");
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

        private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private int startId = 0;

        @Test
        public void run() throws Exception {
            List<String> args = new ArrayList<>();
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
            for (String arg : System.getProperty("start.args").split("\n")) {
                if (arg.matches("\\w+=.*")) {
                    String value = arg.substring(arg.indexOf('=') + 1);
                    if (value.equals("true") || value.equals("false")) {
                        settings.putBoolean(arg.substring(0, arg.indexOf('=')), Boolean.parseBoolean(value));
                    } else {
                        settings.putString(arg.substring(0, arg.indexOf('=')), value);
                    }
                } else {
                    args.add(arg);
                }
            }
            settings.commit();
            // A plain stand-in for the device's decoder: every data source plays for 10 s.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
            long seconds = Long.parseLong(args.get(0));
            File picture = new File(args.get(1));
            String address = args.size() > 3 ? args.get(2) : null;
            String key = args.size() > 3 ? args.get(3) : null;

            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
            long end = System.nanoTime() + seconds * 1_000_000_000L;
            boolean typed = false;
            String channel = null;
            File folder = picture.getAbsoluteFile().getParentFile();
            while (System.nanoTime() < end) {
                if (!XmdsSettings.getSettingsHash().equals(channel)) {
                    channel = XmdsSettings.getSettingsHash();
                    Files.write(new File(folder, "xmr-channel.txt").toPath(), channel.getBytes(StandardCharsets.US_ASCII));
                    Files.write(new File(folder, "xmr-public-key.txt").toPath(), AppSettings.getXmrPublicKeyString(app).getBytes(StandardCharsets.US_ASCII));
                }
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                    open(intent);
                }
                // A finished activity leaves the screen, and the one below it comes back.
                while (activities.size() > 1 && top().isFinishing()) {
                    activities.remove(activities.size() - 1).pause().stop().destroy();
                    activities.get(activities.size() - 1).restart().resume();
                }
                Activity top = top();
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
                // Once connected, the user skips the licence page that the wizard opens next.
                if (typed && top.findViewById(ViewIds.wizard_licence_skip) != null) {
                    top.findViewById(ViewIds.wizard_licence_skip).performClick();
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }

            Activity top = top();
            View window = top.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + picture.getAbsolutePath() + " showing " + top.getClass().getName());
        }

        /** Opens an activity over the one on screen, which is paused and stopped, as a device does. */
        private void open(Intent intent) throws ClassNotFoundException {
            if (!activities.isEmpty()) {
                activities.get(activities.size() - 1).pause().stop();
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activities.add(Robolectric.buildActivity(type, intent).setup());
        }

        private Activity top() {
            return activities.get(activities.size() - 1).get();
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
