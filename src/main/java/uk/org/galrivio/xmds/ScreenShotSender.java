package uk.org.galrivio.xmds;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmdsclient.XmdsClient;
import uk.org.galrivio.xmdsclient.XmdsClientFactory;

public class ScreenShotSender implements Runnable {

	private Context context;
	private final String logTag = "ScreenShotDispatch";
	private Thread worker;
	private Bitmap screenShot;

	private TaskExecutor executor;
	
	
	/**
	 * Construct a sender for the given screen shot
	 * @param ctx The Application context
	 * @param screenShot The screen shot to send
	 */
	public ScreenShotSender(Context ctx, Bitmap screenShot) {
		this.context = ctx;
		this.screenShot = screenShot;
	}
	
	/**
	 * Worker Thread
	 */
    @Override
	public void run() {

		try {
			// Set the thread to the worker object
			setWorker(Thread.currentThread());

			// Check that screen shot submission is not paused
			if (Xibo.isInteractive()) {
                XmdsClient wc = XmdsClientFactory.create(context);

                // If we're using legacy mode then we don't do this at all
                if (wc.getVersion() != 3) {
                    ByteArrayOutputStream blob = new ByteArrayOutputStream();

                    // Resize the screen shot if configured to do so
                    if (XmdsSettings.getScreenShotMaxSize() != 0) {
                        // Resize the bitmap to the max shot size
                        int width = XmdsSettings.getScreenShotMaxSize();
                        int height = XmdsSettings.getScreenShotMaxSize();
                        // Check aspect ratio
                        if (this.screenShot.getWidth() > this.screenShot.getHeight()) {
                            // Adjust the height to maintain aspect ratio
                            // Width = XmdsSettings.getScreenShotMaxSize()
                            float ratio = (float) this.screenShot.getWidth() / (float) this.screenShot.getHeight();
                            height = (int) ((float) width / ratio);
                        } else {
                            // Adjust the width to maintain aspect ratio
                            // Height = XmdsSettings.getScreenShotMaxSize()
                            float ratio = (float) this.screenShot.getWidth() / (float) this.screenShot.getHeight();
                            width = (int) ((float) height * ratio);
                        }

                        // Change the size
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(this.screenShot, width, height, true);
                        // Write the blob
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, blob);
                        // Cleanup
                        resizedBitmap.recycle();
                    } else {
                        // Write the blob
                        this.screenShot.compress(Bitmap.CompressFormat.JPEG, 90, blob);
                    }

                    // Call XMDS
                    wc.submitScreenshot(blob.toByteArray());
                }

                // Clean up
                this.screenShot.recycle();
                this.screenShot = null;
			}
		} catch (Exception e) {
			// Log the error
			TaskExecutor.submitLog(new LogWriter(this.context, this.logTag + " - Run", e.getMessage()));
		}
	}
	
	/**
	 * Set a reference back to the task executor
	 * 
	 * @param executor
	 */
	public void setExecutor(TaskExecutor executor) {
		this.executor = executor;
	}
	
	/**
	 * Set the thread worker instance
	 * @param worker
	 */
	public void setWorker(Thread worker) {
		synchronized(executor) {
			this.worker = worker;
		}
	}
}
