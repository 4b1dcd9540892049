package uk.org.galrivio.xmr;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Runs the XMR subscriber on a background thread, which connects to the
 * XMR queue and broadcasts the messages it receives.
 */
public class XmrSubscriberService extends Service {

	private String address = "";
    private String channel = "";
    private XmrSubscriberThread subscriberThread;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * START_NOT_STICKY means the service is not restarted after being killed. A null intent or
	 * missing extras is caught, and this start request is stopped.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {

		try {
			Bundle extras = intent.getExtras();

			if(extras == null) {
				throw new Exception("No extras, can't start");
			}

			// Start the background thread
			startSubscriber(extras.getString("XMR_ADDRESS"), extras.getString("XMR_CHANNEL"));
		} catch(Exception e) {
			Log.e("XmrSubscriberService", "Error starting. E = " + e.getMessage());
			stopSelf(startID);
		}
		
		return START_NOT_STICKY;
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		stopSubscriber();
		
		super.onDestroy();
	}

	/**
	 * Starts the subscriber on a background thread
	 * @param address
	 * @param channel
	 */
	private void startSubscriber(String address, String channel) {
		// Create a thread for the subscriber to connect to
		if(subscriberThread == null || !subscriberThread.isAlive() || !address.equals(this.address) || !channel.equals(this.channel)) {
			// Reached only when there is no live thread or the address or channel changed. The old
			// thread is fully stopped before the new one starts, so at most one subscriber is
			// connected. A null address throws here and is caught by onStartCommand.
			stopSubscriber();

			subscriberThread = new XmrSubscriberThread(getApplicationContext(), address, channel);
			subscriberThread.start();

			// Stored only after the new thread has started.
			this.address = address;
			this.channel = channel;
		}
	}

	/**
	 * Stops the Subscriber
	 */
	private void stopSubscriber() {
		try {
			if(subscriberThread != null) {
                // Closes the session before interrupting. join has no timeout, so this blocks the
                // caller until the thread exits.
                subscriberThread.closeSession();

				if(subscriberThread.isAlive()) {
				    try {
                        subscriberThread.interrupt();
					    subscriberThread.join();
                    } catch (InterruptedException e) {
				        // Nothing
                    }
				}
			}

			// Cleared even when the thread had already ended.
			subscriberThread = null;
		}
		catch(Exception e) {
			Log.e("XmrSubscriberService", "Exception stopping XMR: " + e.getClass() + "/" + e.getMessage());
		}
	}
}
