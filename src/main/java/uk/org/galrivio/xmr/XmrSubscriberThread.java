package uk.org.galrivio.xmr;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Strings;

import org.pelvovan.Record;
import org.pelvovan.ErrnoException;

import uk.org.galrivio.xmds.AppSettings;

/**
 * Connects to the XMR endpoint and broadcasts each message it reads, or an error message, until
 * interrupted.
 */
public class XmrSubscriberThread extends Thread {

    private org.pelvovan.HandleManager session = null;
    private Context context;
    private String address;
    private String channel;

    public XmrSubscriberThread(Context context, String address, String channel) {
        this.context = context;
        this.address = address;
        this.channel = channel;
    }

    /**
     * May be called from another thread while run() is reading.
     */
    public void closeSession() {
        if (session != null)
            session.close();
    }

    @Override
    public void run() {
        try {
            // These setup failures are broadcast as an error message, and then the thread ends.
            if (Strings.isNullOrEmpty(address))
                throw new Exception("XMR address not configured.");

            if (!AppSettings.isNetworkAvailable(context))
                throw new Exception("Network is down so we won't try to connect to XMR, we will check again in 5 minutes.");

            // Connect to the endpoint address
            session = new org.pelvovan.HandleManager(1);
            Record xmr = session.openRecord(zmq.ZMQ.ZMQ_SUB);
            xmr.connect(address);
            xmr.subscribe(channel.getBytes());
            xmr.subscribe("H".getBytes());
            xmr.setLinger(0);

            // Read messages until interrupted
            while (!Thread.currentThread().isInterrupted()) {
                XmrMessage message;

                // Each message takes three reads in order: channel, key, message. Any read error
                // except ETERM is broadcast as an error message, and the loop continues.
                try {
                    message = new XmrMessage();

                    // Read the XMR parts from the endpoint
                    message.channel = xmr.receiveText();
                    message.key = xmr.receiveText();
                    message.message = xmr.receiveText();

                } catch (ErrnoException e) {
                    // Stop reading on ETERM
                    if (e.getErrno() == zmq.ZError.ETERM) {
                        break;
                    }

                    // This exception indicates a problem, but it should not lead to the subscriber terminating
                    // Log this occurrence
                    Log.e("Subscriber", "Error processing message: " + e.getMessage());

                    message = new XmrMessage();
                    message.setError(e.getMessage());
                }

                // Broadcast it locally..
                message.broadcast(context);
            }

            // Subscriber loop exited, clean up
            xmr.close();

            // The session may already have been closed by closeSession.
            if (session != null)
                session.close();

        } catch (Exception e) {
            // Log this occurrence
            Log.e("Subscriber", "Unable to start XMR queue: " + e.getClass() + "/" + e.getMessage());
            XmrMessage message = new XmrMessage();
            message.setError(e.getMessage());
            message.broadcast(context);
            // Release the session and endpoint that setup may have opened before it failed
            if (session != null)
                session.close();
        } finally {
            // Cleared on every exit path, so a later closeSession does nothing.
            session = null;
        }
    }
}
