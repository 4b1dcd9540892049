package uk.org.galrivio.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The test device's library, as a collection leaves it: files under the names that schedules and
 * layouts give them, recorded with the FileManager; and the player started on it.
 */
final class Library {

    private Library() {
    }

    static File file(String name) {
        Application app = RuntimeEnvironment.getApplication();
        FileManager.getInstance(app).putPath(name, name);
        return new File(app.getFilesDir(), name);
    }

    static void write(String name, String text) throws Exception {
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void picture(String name, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A schedule that shows the layout id.xlf all the time. */
    static void schedule(int id) throws Exception {
        write("schedule.xml", "<schedule><layout file=\"" + id + "\" fromdt=\"2000-01-01 00:00:00\""
                + " todt=\"2100-01-01 00:00:00\" priority=\"1\" scheduleid=\"" + id + "\"/></schedule>");
    }

    /**
     * Opens the player as the launcher does, with a server address set, and runs what it posts.
     * The settings are applied as the settings screen does: the player's own start applies only
     * the first settings of the process, which here are an earlier test's.
     */
    static ActivityController<Player> startPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        settings.edit().putString("serverAddress", "http://127.0.0.1:9").commit();
        XmdsSettings.load(settings, app, true);
        ActivityController<Player> player = Robolectric.buildActivity(Player.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }
}
