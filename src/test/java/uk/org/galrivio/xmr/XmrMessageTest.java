/*
 * Each test seals a JSON XMR message with XmrPublisher, sets its channel, key and message fields
 * on an XmrMessage and broadcasts it, then idles the main looper so the receiver runs before
 * anything is checked. A Recorder registered on the default EventBus in setUp collects what is
 * posted, so the first test compares event classes in posting order. The second test reads error
 * rows from the log table instead, since the dropped messages post no event. The display's public
 * key comes from AppSettings, so messages sealed with it can be opened by the display.
 */
package uk.org.galrivio.xmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.util.Base64;

import de.greenrobot.event.EventBus;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.database.DatabaseHelper;
import uk.org.galrivio.database.LogClearer;
import uk.org.galrivio.database.LogCounter;
import uk.org.galrivio.event.ClearScreenShotRequestEvent;
import uk.org.galrivio.event.ClearStatsAndLogsEvent;
import uk.org.galrivio.event.CollectNowEvent;
import uk.org.galrivio.event.CommandEvent;
import uk.org.galrivio.event.LayoutChangeEvent;
import uk.org.galrivio.event.RevertToScheduleEvent;
import uk.org.galrivio.event.TakeScreenShotEvent;
import uk.org.galrivio.xmds.AppSettings;
import xmrserver.XmrPublisher;

/**
 * XMR messages sealed for the display's own key (AppSettings) and broadcast as the subscriber does,
 * to the XmrMessageReceiver in the manifest, which hands them to XmrMessage.process.
 */
@RunWith(RobolectricTestRunner.class)
public class XmrMessageTest {

    /** Records every event posted on the default bus. */
    public static class Recorder {
        /**
         * Kept in posting order, so indexes 0 and 5 below are the layout change and the command.
         */
        public final List<Object> events = new ArrayList<>();

        /**
         * Taking Object makes EventBus deliver every event type to this one method.
         */
        public void onEvent(Object event) {
            events.add(event);
        }
    }

    private Application app;
    private PublicKey displayKey;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(recorder);
        // No log upload to a content server while the test reads the log table.
        LogCounter.setClock(LocalDateTime.now());
        // The key string is Base64 of the key's X.509 encoding, decoded here into an RSA
        // PublicKey.
        byte[] encoded = Base64.decode(AppSettings.getXmrPublicKeyString(app), Base64.DEFAULT);
        displayKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    private void broadcast(String action, long createdSecondsAgo, String fields, PublicKey sealedFor) throws Exception {
        // The Z pattern writes the zone as +hhmm; createdSecondsAgo shifts the time back, so 3600
        // makes a message an hour old, far past its 60-second ttl.
        String createdDt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                .format(new Date(System.currentTimeMillis() - createdSecondsAgo * 1000));
        // fields is spliced in after ttl, so it must start with a comma when it is not empty.
        String json = "{\"action\":\"" + action + "\",\"createdDt\":\"" + createdDt + "\",\"ttl\":60" + fields + "}";
        String[] sealed = XmrPublisher.seal(json, sealedFor);
        XmrMessage message = new XmrMessage();
        message.channel = "display1";
        message.key = sealed[0];
        message.message = sealed[1];
        message.broadcast(app);
        // broadcast only sends the intent; idling the main looper delivers it to the receiver, so
        // its events are in recorder once this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsTheEventOfEachAction() throws Exception {
        broadcast("changeLayout", 0, ",\"layoutId\":12,\"duration\":30,\"downloadRequired\":true,\"changeMode\":\"replace\"", displayKey);
        broadcast("collectNow", 0, "", displayKey);
        broadcast("revertToSchedule", 0, "", displayKey);
        broadcast("screenShot", 0, "", displayKey);
        broadcast("commandAction", 0, ",\"commandCode\":\"reboot\"", displayKey);
        broadcast("clearStatsAndLogs", 0, "", displayKey);

        List<Class<?>> kinds = new ArrayList<>();
        for (Object event : recorder.events) {
            kinds.add(event.getClass());
        }
        // Seven events for six messages: screenShot posts TakeScreenShotEvent and then
        // ClearScreenShotRequestEvent, which puts commandAction's event at index 5.
        assertEquals(Arrays.asList(LayoutChangeEvent.class, CollectNowEvent.class, RevertToScheduleEvent.class, TakeScreenShotEvent.class, ClearScreenShotRequestEvent.class, CommandEvent.class, ClearStatsAndLogsEvent.class), kinds);
        LayoutChangeEvent job = (LayoutChangeEvent) recorder.events.get(0);
        // The layoutId, duration, downloadRequired and changeMode sent in the changeLayout JSON
        // must reach the event's fields unchanged.
        assertEquals(Arrays.asList(12, 30, true, "replace"), Arrays.asList(job.layoutId, job.duration, job.downloadRequired, job.changeMode));
        assertEquals("reboot", ((CommandEvent) recorder.events.get(5)).text);
    }

    /**
     * The 20 s timeout bounds the loop below, which waits for two log rows with no limit of its
     * own.
     */
    @Test(timeout = 20000)
    public void dropsAnExpiredMessageAndRefusesOneSealedForAnotherKeyWithAnErrorLogged() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        new LogClearer(app).run();
        // Created 3600 s ago with a 60 s ttl, so it has expired when processed.
        broadcast("collectNow", 3600, "", displayKey);
        // Sealed for a freshly generated key, so the display's own private key cannot open it.
        broadcast("collectNow", 0, "", generator.generateKeyPair().getPublic());

        assertTrue(recorder.events.isEmpty());
        // LogWriter stores the entries on the database pool.
        List<String> logged = new ArrayList<>();
        // Queries again every 50 ms until two Subscriber rows exist; ordering by _id puts the
        // expired message's row first.
        while (logged.size() < 2) {
            Thread.sleep(50);
            logged.clear();
            try (Cursor rows = DatabaseHelper.getInstance(app).getReadableDatabase().query("log",
                    new String[] {"cat", "message"}, "method = ?", new String[] {"Subscriber"}, null, null, "_id")) {
                while (rows.moveToNext()) {
                    logged.add(rows.getString(0) + " " + rows.getString(1));
                }
            }
        }
        assertTrue(logged.get(0), logged.get(0).startsWith("error Unable to open message: java.lang.Exception/Message Expired at "));
        assertTrue(logged.get(1), logged.get(1).startsWith("error Unable to open message: javax.crypto."));
    }
}
