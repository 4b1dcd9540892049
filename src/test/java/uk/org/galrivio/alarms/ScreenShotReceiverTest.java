/*
 * Exercises both screen shot routes: the player's own alarm, fired by hand, and a PNG broadcast to
 * ExternalScreenShotReceiver. The Sent shadow records every Bitmap given to a ScreenShotSender
 * constructor. Sent.next() takes them in order, waiting until each has been recycled by its
 * sender. instrumentedPackages lets the xmds package be shadowed, so Sent can take over the
 * constructor.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.ScreenShotSender;
import uk.org.galrivio.xmds.StandInCms;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The screen shot alarm that the running player arms has the window captured, and a picture that
 * the screen shot app sends back is read; each reaches ScreenShotSender, which sends nothing under
 * XMDS version 3 and lets the picture go.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "uk.org.galrivio.xmds", shadows = ScreenShotReceiverTest.Sent.class)
public class ScreenShotReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenShotsReachTheSender() throws Exception {
        StandInCms.start(app, Files.createTempDirectory("cms").toFile(), 3);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The interval is stored as the string "5" and read as minutes, as the assertion below
        // expects 5*60*1000 = 300000 ms.
        prefs.edit().putString("screenShotRequestInterval", "5").commit();
        // The settings are reloaded before the Player is built, so the new interval is in force
        // when the player arms the alarm.
        XmdsSettings.load(prefs, app, true);
        ActivityController<Player> player = Robolectric.buildActivity(Player.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Every alarm aimed at ScreenShotReceiver is checked and fired; other alarms are left
        // alone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (ScreenShotReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                assertEquals(5 * 60 * 1000, alarm.interval);
                alarms.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        View window = player.get().getWindow().getDecorView();
        Bitmap shot = Sent.next();
        // The window capture must have exactly the decor view's size.
        assertEquals(window.getWidth() + "x" + window.getHeight(), shot.getWidth() + "x" + shot.getHeight());

        File picture = new File(app.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 32x18 picture, whose size cannot be mistaken for the window capture.
            Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The image/png type and the file URI in EXTRA_STREAM are what ExternalScreenShotReceiver
        // reads.
        Intent sent = new Intent(app, ExternalScreenShotReceiver.class).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        app.sendBroadcast(sent);
        shadowOf(Looper.getMainLooper()).idle();
        shot = Sent.next();
        assertEquals("32x18", shot.getWidth() + "x" + shot.getHeight());
        player.pause().stop();
    }

    /** Keeps each picture handed to a ScreenShotSender, which is built as written */
    @Implements(ScreenShotSender.class)
    public static class Sent {
        /**
         * A copy-on-write list, so the constructor and next() can use it together.
         */
        private static final List<Bitmap> shots = new CopyOnWriteArrayList<>();

        @RealObject
        private ScreenShotSender sender;

        @Implementation
        protected void __constructor__(Context context, Bitmap screenShot) {
            shots.add(screenShot);
            // Then runs the real constructor with the same arguments, so the sender works as
            // written.
            Shadow.invokeConstructor(ScreenShotSender.class, sender, ClassParameter.from(Context.class, context), ClassParameter.from(Bitmap.class, screenShot));
        }

        /** The next picture, once its sender has run */
        static Bitmap next() throws InterruptedException {
            // Pictures are taken oldest first. Each one counts as handled once its sender has
            // recycled it, and remove(0) makes the following call look at the next.
            StandInCms.await(() -> !shots.isEmpty() && shots.get(0).isRecycled());
            assertTrue(shots.get(0).isRecycled());
            return shots.remove(0);
        }
    }
}
