package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import cms.ContentServer;

/**
 * Starts the content-server stand-in (stubs/cms) on a free port of 127.0.0.1 with a content
 * folder, sets the display to it as the settings screen would, and keeps what the stand-in prints.
 */
public final class StandInCms {
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
    }

    private StandInCms() {
    }

    public static void start(Context context, File folder) throws Exception {
        start(context, folder, 4);
    }

    /** The stand-in speaking XMDS versions 3 to the newest given */
    public static void start(Context context, File folder, int newest) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        synchronized (printed) {
            printed.reset();
        }
        ContentServer.main(new String[] { String.valueOf(port), folder.getPath(), "KEY", String.valueOf(newest) });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("serverAddress", "http://127.0.0.1:" + port).putString("serverKey", "KEY")
                .putString("hardwareKey", "display-1").commit();
        XmdsSettings.load(prefs, context, true);
    }

    /** What the stand-in printed since it started, once it holds the text or ten seconds passed */
    public static String printed(String text) throws InterruptedException {
        await(() -> printed().contains(text));
        return printed();
    }

    static String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    /** Waits up to ten seconds for the condition */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
    }
}
