/*
 * Drives a real subscriber thread against a jeromq PUB socket bound to a random free port on the
 * loopback address. It reads what the subscriber broadcast through Robolectric's shadow of the
 * application, which records each sent Intent. The publisher keeps sending until that record is
 * not empty; then closeSession and a bounded join must leave the thread dead. Only the first
 * recorded broadcast is checked.
 */
package uk.org.galrivio.xmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * The XMR subscriber over jeromq reads a three-part message from a
 * jeromq publisher on 127.0.0.1 and broadcasts it.
 */
@RunWith(RobolectricTestRunner.class)
public class XmrSubscriberThreadTest {

    @Test(timeout = 30000)
    public void broadcastsEachPublishedMessageUntilTheSessionCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ZContext publisherContext = new ZContext()) {
            ZMQ.Socket publisher = publisherContext.createSocket(SocketType.PUB);
            int port = publisher.bindToRandomPort("tcp://127.0.0.1");
            XmrSubscriberThread subscriber = new XmrSubscriberThread(app, "tcp://127.0.0.1:" + port, "display1");
            subscriber.start();

            // A subscription joins late, so publish until the first message is broadcast.
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            while (broadcasts.isEmpty()) {
                publisher.sendMore("display1");
                publisher.sendMore("key");
                publisher.send("{\"action\":\"collectNow\"}");
                Thread.sleep(100);
                broadcasts = shadowOf(app).getBroadcastIntents();
            }
            // The session is closed only after a broadcast has been seen, so the isAlive assertion
            // checks that closeSession ends the thread; join waits at most 10 seconds, inside the
            // 30-second test timeout.
            subscriber.closeSession();
            subscriber.join(10000);

            assertFalse(subscriber.isAlive());
            XmrMessage message = broadcasts.get(0).getParcelableExtra("XMR_MESSAGE");
            assertEquals("[SUCCESS]display1/key/{\"action\":\"collectNow\"}", message.toString());
        }
    }
}
