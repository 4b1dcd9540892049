package org.pelvovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import zmq.ZError;

/**
 * A subscriber record over the real engine (jeromq) reading from a jeromq publisher on 127.0.0.1.
 */
public class HandleManagerTest {

    private ZContext publisherContext;
    private ZMQ.Socket publisher;
    private String address;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Before
    public void bindPublisher() {
        publisherContext = new ZContext();
        publisher = publisherContext.createSocket(SocketType.PUB);
        address = "tcp://127.0.0.1:" + publisher.bindToRandomPort("tcp://127.0.0.1");
    }

    @After
    public void close() {
        executor.shutdownNow();
        publisherContext.close();
    }

    private Record subscribe(HandleManager manager, String channel) {
        Record record = manager.openRecord(2);
        record.connect(address);
        record.setBytes(channel.getBytes());
        record.setRowLimit(0);
        return record;
    }

    @Test(timeout = 20000)
    public void readsEachPartOfAPublishedMessageOnItsChannel() throws Exception {
        try (HandleManager manager = new HandleManager(1)) {
            Record record = subscribe(manager, "display1");
            CountDownLatch read = new CountDownLatch(1);

            // A subscription joins late, so publish until the three parts have been read.
            executor.submit(() -> {
                while (!read.await(100, TimeUnit.MILLISECONDS)) {
                    publisher.sendMore("other");
                    publisher.sendMore("k0");
                    publisher.send("not for us");
                    publisher.sendMore("display1");
                    publisher.sendMore("key");
                    publisher.send("{\"action\":\"collectNow\"}");
                }
                return null;
            });

            String[] parts = { record.getText(), record.getText(), record.getText() };
            read.countDown();

            assertArrayEquals(new String[] { "display1", "key", "{\"action\":\"collectNow\"}" }, parts);
        }
    }

    @Test(timeout = 20000)
    public void closeAllEndsABlockedReadWithEterm() throws Exception {
        HandleManager manager = new HandleManager(1);
        Record record = subscribe(manager, "display1");
        Future<Integer> reader = executor.submit(() -> {
            try {
                record.getText();
                return 0;
            } catch (ErrnoException e) {
                return e.getErrno();
            }
        });
        Thread.sleep(300);

        manager.closeAll();

        assertEquals(ZError.ETERM, (int) reader.get());
    }
}
